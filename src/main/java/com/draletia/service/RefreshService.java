package com.draletia.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.commonsware.android.syssvc.alarm.WakefulIntentService;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FileDownloader;

/**
 * Runs the refresh work of a subclass while holding a wake lock. Broadcasts
 * when the refresh starts and on completion broadcasts whether it was
 * successful, then cleans up old downloaded files.
 */
public abstract class RefreshService extends WakefulIntentService {

    protected String mActionStr;

    /**
     * Static, and reassigned at the start of each doWakefulWork, so every subclass shares the
     * latest instance.
     */
    protected static NotificationManager mNotificationManager;

    protected static DraletiaDbAdapter mDbAdapter;

    public RefreshService(String tag, String action) {
        super(tag);
        // In this class the action is used only in the start and end log lines.
        mActionStr = action;
    }

    @Override
    public void doWakefulWork(Intent intent) {
        mDbAdapter = DraletiaDbAdapter.getInstance(this);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Log.d(getClass().getSimpleName(), "Starting Draletia refresh: "
                + mActionStr);

        // Let listeners know a refresh has started
        Intent startedIntent = new Intent(
                DraletiaConstants.DATA_REFRESH_STARTED);
        // Sent before doRefreshWork runs, so listeners see the start even when the refresh fails.
        sendBroadcast(startedIntent);

        boolean success = doRefreshWork(this, intent);

        Intent completeIntent = new Intent(
                DraletiaConstants.DATA_REFRESH_COMPLETE);
        // Listeners read the "success" extra to learn what doRefreshWork returned.
        completeIntent.putExtra(DraletiaConstants.EXTRA_SUCCESS_KEY,
                success);

        sendBroadcast(completeIntent);

        // Runs after the completion broadcast, whether or not the refresh succeeded.
        FileDownloader.cleanOldFiles(this);

        Log.d(getClass().getSimpleName(), "Ending Draletia refresh: "
                + mActionStr);
    }

    /**
     * Performs the work of the concrete subclasses
     * 
     * @param ctx
     *            context
     * @param intent
     *            intent
     * @return true if refresh was successful, false otherwise
     */
    public abstract boolean doRefreshWork(Context ctx, Intent intent);
}
