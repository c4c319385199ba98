package com.draletia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.MessagesImageAdapter;
import com.draletia.util.FaceGridLongClickListener;

public class MessagesViewer extends RefreshableActivity {
	
	private GridView mGridView;
	private DraletiaDbAdapter mDbAdapter;
	private View mEmptyLayout;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		mDbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
		setTheme(R.style.Theme_NoTitleBarLight);
        setContentView(R.layout.messages_viewer);
        
        mGridView = (GridView) findViewById(R.id.messages_grid);

		mGridView.setOnItemLongClickListener(new FaceGridLongClickListener(this));
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent showFace = new Intent(getApplicationContext(), MessageFaceViewer.class);
				showFace.putExtra("pos", position);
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
    	refreshAndDisplayGrid(false);
    }

	@Override
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent("com.draletia.action.ACTION_REFRESH_MESSAGES"));
	}

	@Override
	public void onBackgroundRefreshComplete() {
		refreshAndDisplayGrid(true);
	}
	
	private void refreshAndDisplayGrid(boolean doLayoutAnimation) {
		MessagesImageAdapter baseAdapter = new MessagesImageAdapter(getApplicationContext(), 1, getGridViewLayoutParams(), mDbAdapter.checkIsLogin());
		if (baseAdapter.getCount() > 0) {
			mGridView.setAdapter(baseAdapter);
	    	if (doLayoutAnimation) {
	    		mGridView.startLayoutAnimation();
	    	}
			showGridView(true);
		} else {
			showGridView(false);
		}
	}
	
	private void showGridView(boolean b) {
		mEmptyLayout.setVisibility(b ? View.GONE : View.VISIBLE);
		mGridView.setVisibility(!b ? View.GONE : View.VISIBLE);
	}


}
