/*
 * Stand-in (stubs/): a small working replacement for the outside WakefulIntentService, which no
 * registry serves. An IntentService that holds a partial wake lock while doWakefulWork runs.
 */
package com.commonsware.android.syssvc.alarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

	public WakefulIntentService(String name) {
		super(name);
	}

	public abstract void doWakefulWork(Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// Locks only while the intent is handled, unlike the library, which takes a static lock
		// before the service starts.
		lock.acquire();
		try {
			doWakefulWork(intent);
		} finally {
			lock.release();
		}
	}
}
