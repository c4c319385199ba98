/*
 * Routes a refresh broadcast to the service whose ACTION_REFRESH_STRING equals the intent's
 * action. onReceive asks matchActionString for a class, which walks the list from
 * registeredRefreshServices, and then starts that service with a copy of the broadcast intent.
 * Actions with no match are only logged.
 */
package com.draletia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draletia.service.FirstTimeHomeChainingRefreshService;
import com.draletia.service.FriendsRefreshService;
import com.draletia.service.HisFacesChainingRefreshService;
import com.draletia.service.HisFriendsRefreshService;
import com.draletia.service.HisPublicFacesChainingRefreshService;
import com.draletia.service.HisPublicStatusRefreshService;
import com.draletia.service.HisStatusRefreshService;
import com.draletia.service.HomeChainingRefreshService;
import com.draletia.service.MessagesRefreshService;
import com.draletia.service.MyStatusRefreshService;
import com.draletia.service.PublicStatusRefreshService;
import com.draletia.service.RefreshService;
import com.draletia.service.StatusRefreshService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Broadcast receiver which handles relaying Refresh intents with registered app Refresh services.
 */
public class RefreshReceiver extends BroadcastReceiver {
	
	public static final String TAG = RefreshReceiver.class.getSimpleName();
	
	/**
	 * @return List of currently registered Refresh services
	 */
	private List<Class<? extends RefreshService>> registeredRefreshServices() {
		// A new list is built on each call. Order matters, because the first service whose string
		// matches wins and a later class with the same string is never reached.
		List<Class<? extends RefreshService>> list = new ArrayList<Class<? extends RefreshService>>();
		list.add(StatusRefreshService.class);
		list.add(MyStatusRefreshService.class);
		list.add(HisStatusRefreshService.class);
		list.add(PublicStatusRefreshService.class);
		list.add(FriendsRefreshService.class);
		list.add(HisFriendsRefreshService.class);
		list.add(HomeChainingRefreshService.class);
		list.add(HisPublicFacesChainingRefreshService.class);
		list.add(HisPublicStatusRefreshService.class);
		list.add(HisFacesChainingRefreshService.class);
		list.add(FirstTimeHomeChainingRefreshService.class);
		list.add(MessagesRefreshService.class);

		return list;
	}
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String actionStr = intent.getAction();
		Class<? extends RefreshService> refreshService = matchActionString(actionStr);
		if (refreshService != null) {
			// Copying keeps the action, data and extras, and setClass turns it into an explicit
			// intent aimed at the matched service.
			Intent startService = new Intent(intent);
			startService.setClass(context, refreshService);
			context.startService(startService);
		} else {
			Log.d(TAG, "No service mapped to Refresh intent: " + actionStr);
		}
	}
	
	/**
	 * Finds a specific service class to handle a given Refresh intent.
	 * @param intentAction action of the received Refresh intent
	 * @return the matching service class, or null if none matches
	 */
	private Class<? extends RefreshService> matchActionString(String intentAction) {
		List<Class<? extends RefreshService>> services = registeredRefreshServices();
		for (Class<? extends RefreshService> service : services) {
			boolean matches;
			try {
				// Each candidate is instantiated through its public no-argument constructor before
				// its field is read, so a class lacking one fails here even if its constant
				// exists.
				Object serviceInstance = service.newInstance();
				// getField sees only public fields, including inherited ones, and reading through
				// the instance also works for a static constant.
				Field actionStringConstant = service.getField("ACTION_REFRESH_STRING");
				String classRefreshString = (String)actionStringConstant.get(serviceInstance);
				// A null action throws here on the first service, and the catch below turns that
				// into a RuntimeException.
				matches = intentAction.equals(classRefreshString);
			} catch (Exception e) {
				// Any failure, such as a missing field, aborts the whole broadcast instead of
				// moving on to the next service.
				throw new RuntimeException("Error accessing field for service: " + service.getCanonicalName());
			}
			if (matches) {
				return service;
			}
		}
		return null;
	}

}
