package com.draletia.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Receiver for on boot so that recurring refreshes are started immediately afterwards
 *
 */
public class OnBootReceiver extends BroadcastReceiver {
	/**
	 * 1000 × 60 × 30 = 1,800,000 ms.
	 */
	private static final long PERIOD = 1000*60*30; // 30 mins in millis
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		rescheduleRefreshAlarm(context);
	}
	
	/**
	 * Force re-scheduling refresh
	 * @param context
	 */
	public static void rescheduleRefreshAlarm(Context context) {
        // The PendingIntent built from the same intent and request code 0 matches any earlier one.
        // Cancelling first replaces the old alarm instead of adding a second.
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, OnAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0); 
        mgr.cancel(pendingIntent);
        // The first refresh fires one PERIOD from now. ELAPSED_REALTIME does not wake the device,
        // so while it sleeps a due alarm waits until it wakes.
        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+PERIOD, PERIOD, pendingIntent);
	}
}
