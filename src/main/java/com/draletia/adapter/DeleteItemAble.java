/*
 * Lets list adapters drop one item, by position, from their backing data.
 */
package com.draletia.adapter;

public interface DeleteItemAble {

	/**
	 * Deletes the item at the specified position
	 * 
	 * @param position
	 *            The position of the item to delete
	 */
	public void deleteItemAt(int position);
}
