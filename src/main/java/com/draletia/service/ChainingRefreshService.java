/*
 * Runs a list of refresh services one after another on the same context and intent; subclasses
 * choose the list on each call through refreshServiceArray.
 */
package com.draletia.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class ChainingRefreshService extends RefreshService {

	public ChainingRefreshService(final String name, final String action) {
		super(name, action);
	}
	
	public abstract RefreshService[] refreshServiceArray(final Intent intent);

	@Override
	public boolean doRefreshWork(final Context ctx, final Intent intent) {
		// Stays true when the chain is null or empty, so an empty chain counts as success.
		boolean returnValue = true;
		final RefreshService[] serviceArray = refreshServiceArray(intent);
		if (serviceArray == null || serviceArray.length == 0) {
			Log.d(getClass().getSimpleName(), "Empty service chain passed");
		} else {
			for (final RefreshService service : serviceArray) {
				// Overwritten on each pass, so the value returned is the last service's result,
				// and an earlier false is only logged.
				returnValue = service.doRefreshWork(ctx, intent);
				if (!returnValue) {
					Log.d(service.getClass().getSimpleName(),
							"Chained service returned false");
				}
			}
		}
		return returnValue;
	}	

}
