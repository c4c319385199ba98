/*
 * Shows the user's friends as a face grid, lets them search for people by typing, and shows
 * pending friend requests in a footer grid. Typing a non-empty query switches to a loading view
 * and starts a SearchFriendsTask. The result comes back only as a SEARCH_COMPLETE broadcast to
 * SubmitComplete, which is registered between onResume and onPause. It either rebuilds the friends
 * grid or loads the stored search results into the list. showView sets all four content views on
 * each call and leaves one of them visible. Background refresh is asked of FriendsRefreshService
 * by broadcast, and onBackgroundRefreshComplete reloads both grids.
 */
package com.draletia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.FriendRequestImageAdapter;
import com.draletia.adapter.FriendsImageAdapter;
import com.draletia.adapter.SearchResultsCursorAdapter;
import com.draletia.bean.FaceViewable;
import com.draletia.bean.Friend;
import com.draletia.service.FriendsRefreshService;
import com.draletia.task.SearchFriendsTask;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FaceCache;
import com.draletia.util.FaceGridLongClickListener;

public class FriendsViewer extends RefreshableActivity {
	
	public static final String TAG = "FriendsViewer";
	public static final String KEY_QUERY = "query";
	
	public static final int ACTIVITY_REQUEST_CODE = 2;
	public static final int ACTIVITY_ACTION_DELETE_FRIEND = 3;
	
	private DraletiaDbAdapter mDbAdapter;
	private EditText mSearchInput;
	private GridView mFriendsGrid;
	private GridView mPendingFriendsGrid;
	private ListView mSearchResultsList;
	private TextView mLoadingMessage;
	private TextView mEmptyMessage;
	private View mEmptyLayout;
	private View mSearchingLayout;
	private BroadcastReceiver mSubmitReceiver;
	/**
	 * These three fields are copied from the clicked search-result row before that person is
	 * opened.
	 */
	private String mSelectedPersonFirstName;
	private String mSelectedPersonLastName;
	private String mSelectedPersonUserId;
	/**
	 * Cursor behind the current search-result list, kept so it can be closed when a newer search
	 * replaces it or when the activity is destroyed.
	 */
	private Cursor mSearchResultsCursor;
	/**
	 * Created in onCreate before checkForPendingFriendRequests, which reads isEmpty on it to
	 * decide whether the footer is inflated.
	 */
	private FriendRequestImageAdapter mFriendRequestAdapter;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		mDbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
		
		setTheme(R.style.Theme_NoTitleBarLight);
		
		// The layout must be set before initializeViews, because every findViewById there needs
		// the inflated views.
		super.setContentView(R.layout.friends_viewer);
		
		mFriendRequestAdapter = new FriendRequestImageAdapter(getApplicationContext(), 
				FaceCache.FACE_GRID_SIZE, 
				getGridViewLayoutParams());
		
		initializeViews();
		
		checkForPendingFriendRequests();
		
		super.onCreate(savedInstanceState);
	}
	
	private void initializeViews() {
		mSearchingLayout = super.findViewById(R.id.loading_layout);
		mLoadingMessage = (TextView) super.findViewById(R.id.loading_message);
		mEmptyMessage = (TextView) super.findViewById(R.id.empty_message);
		mEmptyLayout = super.findViewById(R.id.empty_layout);
		mSearchResultsList = (ListView) super.findViewById(R.id.search_results_list);
		mSearchResultsList.setOnItemLongClickListener(new FaceGridLongClickListener(this));
		mSearchResultsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row children are read by position: 1 first name, 2 last name, 3 user id, 4 face
				// path, so these indexes must match the child order of the search_results_row
				// layout.
				LinearLayout row = (LinearLayout) view;
				TextView facePathView = (TextView) row.getChildAt(4);
				TextView hiddenUserId = (TextView) row.getChildAt(3);
				TextView firstNameView = (TextView) row.getChildAt(1);
				TextView lastNameView = (TextView) row.getChildAt(2);
				
				mSelectedPersonFirstName = firstNameView.getText().toString();
				mSelectedPersonLastName = lastNameView.getText().toString();
				mSelectedPersonUserId = hiddenUserId.getText().toString();
				
				// A Friend carrying only the user id and names stands in for the clicked person.
				FaceViewable clickedPerson = new Friend();
				clickedPerson.setUserId(mSelectedPersonUserId);
				clickedPerson.setFirstName(mSelectedPersonFirstName);
				clickedPerson.setLastName(mSelectedPersonLastName);
				
				openDraletia(clickedPerson);
			}
		});
		
		mSearchInput = (EditText) super.findViewById(R.id.search_field);
		mSearchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable text) {
				// Each change that leaves the text non-empty, even one character, starts its own
				// search. Clearing the text drops the stored results and detaches the list adapter
				// before the grid comes back.
				if (text.length() > 0) {
					showView(ViewType.SEARCHING);
					executeTextSearch(text.toString());
				} else {
					emptySearchResults();
					refreshFriendsGrid();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			private void emptySearchResults() {
				mDbAdapter.clearSearchResults();
				mSearchResultsList.setAdapter(null);
			}
		});
		
		mFriendsGrid = (GridView) super.findViewById(R.id.gridview);
		mFriendsGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Depends on each grid cell's tag holding its Friend.
				Friend clickedFriend = (Friend) view.getTag();
				
				Intent friendFaces = new Intent(getApplicationContext(),
						HisFacesViewer.class);
				friendFaces.putExtra(HisFacesViewer.TARGET_USER_ID, clickedFriend.getUserId());
				friendFaces.putExtra(HisFacesViewer.TARGET_FIRST_NAME, clickedFriend.getFirstName());
				friendFaces.putExtra(HisFacesViewer.TARGET_LAST_NAME, clickedFriend.getLastName());
				friendFaces.putExtra(HisFacesViewer.TARGET_HIM_OR_HER, clickedFriend.getHimOrHer());
				// Started for a result so onActivityResult can pass a global refresh on to this
				// activity's caller.
				FriendsViewer.this.startActivityForResult(friendFaces, ACTIVITY_REQUEST_CODE);
			}
		});
		mFriendsGrid.setOnItemLongClickListener(new FaceGridLongClickListener(this));
		
		refreshFriendsGrid();
		refreshFriendRequestsGrid();
	}
	
	private void checkForPendingFriendRequests() {
		// The footer stub is inflated only when requests exist at creation. Otherwise
		// mPendingFriendsGrid stays null for this activity's life, and refreshFriendRequestsGrid
		// does nothing.
		if (!mFriendRequestAdapter.isEmpty()) {
			ViewStub stub = (ViewStub) super.findViewById(R.id.stub_footer);
			stub.inflate();
			
			mPendingFriendsGrid = (GridView) super.findViewById(R.id.pending_friends_grid);
			mPendingFriendsGrid.setAdapter(mFriendRequestAdapter);
			mPendingFriendsGrid.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent showFriendRequest = new Intent(getApplicationContext(),
							FriendRequestViewer.class);
					// The grid position tells FriendRequestViewer which request to open.
					showFriendRequest.putExtra(DraletiaConstants.POSITION_KEY, position);
					startActivityForResult(showFriendRequest, REQUEST_CODE_GLOBAL_REFRESH);
				}
			});
		}
	}
	
	private void refreshFriendsGrid() {
		// A fresh adapter is built on each refresh. With zero friends the empty message is shown
		// instead of an empty grid.
		FriendsImageAdapter adapter = new FriendsImageAdapter(getApplicationContext(), 
				FaceCache.FACE_GRID_SIZE);
		if (adapter.getCount() > 0) {
			mFriendsGrid.setAdapter(adapter);
			showView(ViewType.GRID);
			mFriendsGrid.startLayoutAnimation();
		} else {
			showView(ViewType.EMPTY);
		}
	}
	
	private void executeTextSearch(String query) {
		// Runs asynchronously. Its outcome reaches this activity only through the SEARCH_COMPLETE
		// broadcast.
		new SearchFriendsTask(getApplicationContext(), query).execute();
	}
	
	/**
	 * Binds the rows now stored as search results to a new list adapter and swaps it in. It
	 * returns the row count so the receiver can choose between SEARCH_RESULTS and NO_MATCHES.
	 */
	private Integer updateSearchResultsAdapter() {
		Cursor searchResultsCursor = mDbAdapter.fetchSearchResults();
        
        // The latest face path is bound twice: once to the face image and once to the face_path
        // text in the row.
        String[] from = new String[] {DraletiaDbAdapter.KEY_LATEST_FACE_PATH,
				DraletiaDbAdapter.KEY_FIRST_NAME, DraletiaDbAdapter.KEY_LAST_NAME, DraletiaDbAdapter.KEY_USER_ID,
				DraletiaDbAdapter.KEY_LATEST_FACE_PATH}; 
		int[] to = new int[] { R.id.latest_face, R.id.first_name,	R.id.last_name, R.id.user_id, R.id.face_path};
		SimpleCursorAdapter searchResultsAdapter = new SearchResultsCursorAdapter(getApplicationContext(),
				R.layout.search_results_row, searchResultsCursor, from, to);
		mSearchResultsList.setAdapter(searchResultsAdapter);
		// The replaced search's cursor is closed here, the last one at destroy.
		if (mSearchResultsCursor != null)
			mSearchResultsCursor.close();
		mSearchResultsCursor = searchResultsCursor;

		return searchResultsAdapter.getCount();
	}
	
	/**
	 * Registering here and unregistering in onPause means search completions that arrive while the
	 * activity is paused are not handled.
	 */
	public void onResume() {
		IntentFilter submitComplete = new IntentFilter(SearchFriendsTask.SEARCH_COMPLETE);
		mSubmitReceiver = new SubmitComplete();
		registerReceiver(mSubmitReceiver, submitComplete);
	    super.onResume();
	}

	protected void onPause() {
	    unregisterReceiver(mSubmitReceiver);
	    super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSearchResultsCursor != null)
			mSearchResultsCursor.close();
	}
	
	private class SubmitComplete extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A missing success extra counts as failure, because the default is false. Failure
        	// shows a toast with the broadcast's message.
        	if (intent.getBooleanExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, false)) {
    			// If the query was cleared while the search ran, the results are ignored and the
    			// grid is rebuilt. For example, the user types "a" and deletes it before the
    			// broadcast arrives.
    			if (mSearchInput.getText().length() == 0) {
    				refreshFriendsGrid();
    			} else {
    				int numMatches = updateSearchResultsAdapter();
    				if (numMatches > 0) {
    					showView(ViewType.SEARCH_RESULTS);
    				} else {
    					showView(ViewType.NO_MATCHES);
    				}
    			}
        	} else {
				String errorStr = intent.getStringExtra(DraletiaConstants.EXTRA_MESSAGE_KEY);
				Toast.makeText(context, "Unexpected exception: " + errorStr, Toast.LENGTH_LONG).show();
        	}
        }
    }

	@Override
	public void onBackgroundRefreshComplete() {
		refreshFriendsGrid();
		refreshFriendRequestsGrid();
	}
	
	@Override
	public void startBackgroundRefresh() {
		// Completion comes back through onBackgroundRefreshComplete, which reloads both grids.
		sendBroadcast(new Intent(FriendsRefreshService.ACTION_REFRESH_STRING));
	}
	
	/**
	 * Only acts if the footer was inflated. When the last request is gone, the footer slides out
	 * and is hidden. The GONE check keeps the animation from replaying on later refreshes.
	 */
	private void refreshFriendRequestsGrid() {
		if (mPendingFriendsGrid != null) {
			mFriendRequestAdapter.refreshData();
			if (mFriendRequestAdapter.getCount() == 0) {
				mPendingFriendsGrid.setAdapter(null);			
				View footer = super.findViewById(R.id.footer);
				if (footer.getVisibility() != View.GONE) {
					footer.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out));
					footer.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * The screen states that showView switches between.
	 */
	private enum ViewType {
		SEARCHING, EMPTY, GRID, SEARCH_RESULTS, NO_MATCHES;
	}
	
	private void showView(ViewType type) {
		switch(type) {
		case SEARCHING:
			mFriendsGrid.setVisibility(View.GONE);
			mEmptyLayout.setVisibility(View.GONE);
			mSearchResultsList.setVisibility(View.GONE);
			mLoadingMessage.setText(R.string.searching_people);
			mSearchingLayout.setVisibility(View.VISIBLE);
			break;
		case SEARCH_RESULTS:
			mFriendsGrid.setVisibility(View.GONE);
			mEmptyLayout.setVisibility(View.GONE);
			mSearchingLayout.setVisibility(View.GONE);
			mSearchResultsList.setVisibility(View.VISIBLE);
			break;
		case NO_MATCHES:
			mSearchResultsList.setVisibility(View.GONE);
			mSearchingLayout.setVisibility(View.GONE);
			mFriendsGrid.setVisibility(View.GONE);
			// The empty message uses a lighter grey for no matches and a darker grey for having no
			// friends.
			mEmptyMessage.setTextColor(0xff707070);
			mEmptyMessage.setText(R.string.no_matches_message);
			mEmptyLayout.setVisibility(View.VISIBLE);
			break;
		case GRID:
			mEmptyLayout.setVisibility(View.GONE);
			mSearchResultsList.setVisibility(View.GONE);
			mSearchingLayout.setVisibility(View.GONE);
			mFriendsGrid.setVisibility(View.VISIBLE);
			break;
		case EMPTY:
			mSearchResultsList.setVisibility(View.GONE);
			mSearchingLayout.setVisibility(View.GONE);
			mFriendsGrid.setVisibility(View.GONE);
			mEmptyMessage.setTextColor(0xff303030);
			mEmptyMessage.setText(R.string.friends_empty);
			mEmptyLayout.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child finishing with REQUEST_CODE_GLOBAL_REFRESH is passed on as this activity's own
		// result, so the caller can refresh too.
		if (resultCode == REQUEST_CODE_GLOBAL_REFRESH) {
			setResult(REQUEST_CODE_GLOBAL_REFRESH);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
