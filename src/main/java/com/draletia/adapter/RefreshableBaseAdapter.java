/*
 * Base list adapter that adds an abstract refreshData hook for subclasses.
 */
package com.draletia.adapter;

import android.widget.BaseAdapter;

public abstract class RefreshableBaseAdapter extends BaseAdapter {
	public abstract void refreshData();
}
