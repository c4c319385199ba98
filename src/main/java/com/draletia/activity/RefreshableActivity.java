/*
 * Base for screens that refresh their data in the background: subclasses define how a refresh
 * starts and what happens when it finishes. While the screen is resumed, two broadcast receivers
 * listen for refresh-started and refresh-complete and show or hide the header progress icon. A
 * successful completion calls onBackgroundRefreshComplete, and a failed one shows an error toast.
 * The header refresh button and certain child results (global refresh, face flagged, face deleted)
 * also start a refresh.
 */
package com.draletia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.task.DeleteFaceTask;
import com.draletia.util.DraletiaConstants;

public abstract class RefreshableActivity extends BaseActivity {

	private DataRefreshCompleteReceiver mDataRefreshCompleteRcvr;
	private DataRefreshStartedReceiver mDataRefreshStartedRcvr;
	
	private View mProgressIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Subclasses must call setContentView before super.onCreate. Otherwise both lookups return
		// null, no refresh listener is attached, and the progress icon updates are skipped by
		// their null check.
		mProgressIcon = findViewById(R.id.header_progress_icon);
		mHeaderButtonRefresh = findViewById(R.id.refresh_button);
		if (mHeaderButtonRefresh != null) {
			mHeaderButtonRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startBackgroundRefresh();
				}
			});
		}
		super.onCreate(savedInstanceState);
	}
	
	private void updateProgressIconVisibility(boolean progressing) {
		if (mProgressIcon != null) {
			mProgressIcon.setVisibility(progressing ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onPause() {
		// The receivers exist only between onResume and onPause, so refresh broadcasts sent while
		// paused are not delivered to this activity.
		unregisterReceiver(mDataRefreshCompleteRcvr);
		unregisterReceiver(mDataRefreshStartedRcvr);
		super.onPause();
	}

	@Override
	protected void onResume() {
		IntentFilter dataRefreshCompleteFilter = new IntentFilter(DraletiaConstants.DATA_REFRESH_COMPLETE);
        // New receiver instances are created on every resume, each paired with the unregister
        // calls in onPause.
        mDataRefreshCompleteRcvr = new DataRefreshCompleteReceiver();
        registerReceiver(mDataRefreshCompleteRcvr, dataRefreshCompleteFilter);
        
        IntentFilter dataRefreshStartedFilter = new IntentFilter(DraletiaConstants.DATA_REFRESH_STARTED);
        mDataRefreshStartedRcvr = new DataRefreshStartedReceiver();
        registerReceiver(mDataRefreshStartedRcvr, dataRefreshStartedFilter);
        super.onResume();
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Either the request code or the result code may carry the global-refresh value. Flagging
		// or deleting a face in a child activity also triggers a refresh.
		if (reqCode == REQUEST_CODE_GLOBAL_REFRESH || resultCode == REQUEST_CODE_GLOBAL_REFRESH
					|| resultCode == FlagFaceDialog.RESULT_CODE_FACE_FLAGGED
					|| resultCode == DeleteFaceTask.RESULT_CODE_FACE_DELETED) {
			startBackgroundRefresh();
		}
		super.onActivityResult(reqCode, resultCode, data);
	}
	
	public class DataRefreshCompleteReceiver extends BroadcastReceiver {
        public void onReceive(Context ctx, Intent intent) {
        	updateProgressIconVisibility(false);
            // A missing success extra counts as failure and shows the error toast.
            boolean success = intent.getBooleanExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, false);
            if (success) {
            	onBackgroundRefreshComplete();
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_get_latest, Toast.LENGTH_LONG).show();
            }
        }
    }
	
	public class DataRefreshStartedReceiver extends BroadcastReceiver {
        public void onReceive(Context ctx, Intent intent) {
        	updateProgressIconVisibility(true);
        }
	}
	
	public static final int REQUEST_CODE_GLOBAL_REFRESH = 234238532;

	public abstract void onBackgroundRefreshComplete();
	public abstract void startBackgroundRefresh();
}
