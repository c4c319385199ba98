/*
 * Shows the user's messages as a grid and swaps in an empty layout when there are none. The grid
 * is rebuilt from the database on every resume and again, with a layout animation, whenever a
 * messages background refresh completes. Tapping a face opens MessageFaceViewer at that position,
 * and the compose button opens PostMessage.
 */
package com.draletia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.MessagesImageAdapter;
import com.draletia.service.MessagesRefreshService;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FaceCache;
import com.draletia.util.FaceGridLongClickListener;

public class MessagesViewer extends RefreshableActivity {
	
	private GridView mGridView;
	private DraletiaDbAdapter mDbAdapter;
	private View mEmptyLayout;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The database adapter is kept for the activity's lifetime and queried for the logged-in
		// user on each grid rebuild.
		mDbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
		// The theme must be set before setContentView so the inflated views use it.
		setTheme(R.style.Theme_NoTitleBarLight);
        setContentView(R.layout.messages_viewer);
        
        mGridView = (GridView) findViewById(R.id.messages_grid);

		mGridView.setOnItemLongClickListener(new FaceGridLongClickListener(this));
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent showFace = new Intent(getApplicationContext(), MessageFaceViewer.class);
				// The tapped position tells MessageFaceViewer which message to open first.
				showFace.putExtra(DraletiaConstants.POSITION_KEY, position);
				startActivity(showFace);
			}
        });
        
        mEmptyLayout = findViewById(R.id.empty_layout);
        
        View composeButton = findViewById(R.id.compose_button);
		composeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent startPostMsg = new Intent(getApplicationContext(), PostMessage.class);
				startActivity(startPostMsg);
			}
		});
        
		super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
		super.onResume();
    	// Rebuilds without animation so that returning to the screen does not replay the layout
    	// animation.
    	refreshAndDisplayGrid(false);
    }

	@Override
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent(MessagesRefreshService.ACTION_REFRESH_STRING));
	}

	@Override
	public void onBackgroundRefreshComplete() {
		// Data changed in the background, so the grid is rebuilt and animated.
		refreshAndDisplayGrid(true);
	}
	
	private void refreshAndDisplayGrid(boolean doLayoutAnimation) {
		// A fresh adapter is built from the database each time, so its count reflects the latest
		// messages.
		MessagesImageAdapter messagesAdapter = new MessagesImageAdapter(getApplicationContext(), FaceCache.FACE_GRID_SIZE, getGridViewLayoutParams(), mDbAdapter.checkIsLogin());
		// With zero messages the old adapter is left on the hidden grid and only the empty layout
		// is shown.
		if (messagesAdapter.getCount() > 0) {
			mGridView.setAdapter(messagesAdapter);
	    	if (doLayoutAnimation) {
	    		mGridView.startLayoutAnimation();
	    	}
			showGridView(true);
		} else {
			showGridView(false);
		}
	}
	
	private void showGridView(boolean showGrid) {
		// Exactly one of the empty layout and the grid is visible at any time.
		mEmptyLayout.setVisibility(showGrid ? View.GONE : View.VISIBLE);
		mGridView.setVisibility(!showGrid ? View.GONE : View.VISIBLE);
	}


}
