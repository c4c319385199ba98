package com.draletia.bean;

import java.io.Serializable;

public interface Fileable extends Serializable {
	/**
	 * @return name of the local file
	 */
	public String getImageFileName();
}
