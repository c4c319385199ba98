/*
 * Turns each alarm broadcast into the broadcast named by HomeChainingRefreshService's action
 * string. The alarm therefore takes the same route as a refresh a screen asks for.
 */
package com.draletia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draletia.service.HomeChainingRefreshService;

/**
 * Receiver for the repeating refresh alarm: asks for the home refresh the way the screens do
 */
public class OnAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The incoming intent and its extras are ignored.
		context.sendBroadcast(new Intent(HomeChainingRefreshService.ACTION_REFRESH_STRING));
	}
}
