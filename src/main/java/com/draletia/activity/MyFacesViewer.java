/*
 * Shows the logged-in user's faces in a grid. Tapping a face opens it in a single-face viewer, and
 * a long press goes to a FaceGridLongClickListener. onCreate reads the current user id from the db
 * adapter and builds the views before handing off to RefreshableActivity. That base class's
 * refresh button and broadcast receivers drive startBackgroundRefresh and
 * onBackgroundRefreshComplete. A refresh broadcasts a request carrying the user id, and its
 * completion rebuilds the grid adapter and switches between the grid and the empty message. A
 * global-refresh result from the child viewer is passed on to this activity's own caller.
 */
package com.draletia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.MyFacesImageAdapter;
import com.draletia.service.MyStatusRefreshService;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FaceCache;
import com.draletia.util.FaceGridLongClickListener;

public class MyFacesViewer extends RefreshableActivity {
	
	public static final String TARGET_HIM_OR_HER = "targetHimOrHer"; 
	public static final String TARGET_FIRST_NAME = "targetFirstName"; 
	public static final String TARGET_LAST_NAME = "targetLastName"; 
	public static final String TARGET_USER_ID = "targetId";
	
	private GridView mGridView;

	private DraletiaDbAdapter mDbAdapter;
	private Long mCurrentUserId;

	private TextView mEmptyMessage;

	public static final int ACTIVITY_FACE_VIEWER = 1;
	
	public static final String TAG = "MyFacesViewer";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mDbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
		mCurrentUserId = mDbAdapter.checkIsLogin();
		this.setTheme(R.style.Theme_NoTitleBarLight);
		setContentView(R.layout.my_faces_viewer);
		initializeViews();
		// super.onCreate comes after setContentView because RefreshableActivity.onCreate finds the
		// header progress icon and refresh button with findViewById, which needs the layout in
		// place.
		super.onCreate(savedInstanceState);
	}
	
	private void initializeViews() {
		mEmptyMessage = (TextView) findViewById(R.id.empty_message);
		mGridView = (GridView) findViewById(R.id.my_faces_grid);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent showFace = new Intent(getApplicationContext(), MyFaceViewer.class);
		        showFace.putExtra(DraletiaConstants.POSITION_KEY, position);
		        // The tapped grid position is the only extra. The viewer is started for a result
		        // so onActivityResult can see its result code.
		        startActivityForResult(showFace, ACTIVITY_FACE_VIEWER);
			}
		});
		mGridView.setOnItemLongClickListener(new FaceGridLongClickListener(this));
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Forwarding a global-refresh result with setResult passes it on to whoever started this
		// activity. The super call then also starts a background refresh here, because
		// RefreshableActivity checks the same result code.
		if (resultCode == REQUEST_CODE_GLOBAL_REFRESH) {
			setResult(resultCode);
		}
		super.onActivityResult(reqCode, resultCode, data);
	}

	private void refreshDataViewFromDb(final boolean doLayoutAnim) {
    	updateAndDisplayGrid(doLayoutAnim);
    }
    
    private void updateAndDisplayGrid(final boolean doAnim) {
        // A fresh adapter is built on every refresh instead of updating the old one, and its count
        // alone decides whether the grid or the empty message is shown.
        BaseAdapter gridAdapter = new MyFacesImageAdapter(getApplicationContext(), FaceCache.FACE_GRID_SIZE, getGridViewLayoutParams());
        if (gridAdapter.getCount() > 0) {
        	mEmptyMessage.setVisibility(View.GONE);
            mGridView.setAdapter(gridAdapter);
            mGridView.setVisibility(View.VISIBLE);
            if (doAnim) {
            	mGridView.startLayoutAnimation();
            }
        } else {
        	showEmptyView();
        }
    }

	private void showEmptyView() {
		mGridView.setVisibility(View.GONE);
		
		TextView emptyMessage = (TextView) findViewById(R.id.empty_message);
		emptyMessage.setText(R.string.my_faces_empty);
		
		mEmptyMessage.setVisibility(View.VISIBLE);
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	// Once showEmptyView has hidden the grid, resuming no longer rebuilds it. Only a completed
    	// background refresh can bring the grid back.
    	if (mGridView.getVisibility() == View.VISIBLE) {
    		// only refresh on resume if there are results to show
    		refreshDataViewFromDb(false);
    	}
    }

	@Override
	public void onBackgroundRefreshComplete() {
		// The layout animation runs only after a background refresh, never on a resume.
		refreshDataViewFromDb(true);
	}

	@Override
	public void startBackgroundRefresh() {
		Intent refreshFaces = new Intent();
		// The user id was read once in onCreate and travels as a Long extra under TARGET_USER_ID.
		refreshFaces.putExtra(TARGET_USER_ID, mCurrentUserId);
		refreshFaces.setAction(MyStatusRefreshService.ACTION_REFRESH_STRING);
		sendBroadcast(refreshFaces);
	}

}
