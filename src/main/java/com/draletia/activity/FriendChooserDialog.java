package com.draletia.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.FriendChooserCursorAdapter;
import com.draletia.bean.Friend;

/**
 * Dialog that supports choosing a known friend.
 *
 */
public class FriendChooserDialog extends BaseActivity
{

	// PROPERTIES (alphabetical)
	private DraletiaDbAdapter mDbAdapter;
	private ListView mFriendsList;

	// OPERATIONS (alphabetical)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.friend_chooser_dialog);
		setTitle(R.string.friend_chooser_dialog_title);
		
		// Initialize the database adapter.
		mDbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
		
		// Initialize the friends list.
		mFriendsList = (ListView) findViewById(R.id.friend_list);
		mFriendsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Expects each row's tag to be a Friend, or the cast fails. The friend goes back
				// under "clickedFriend" with RESULT_OK.
				Friend clickedFriend = (Friend) view.getTag();
				Intent passBack = new Intent();
				passBack.putExtra(PostMessage.EXTRA_KEY_CLICKED_FRIEND, clickedFriend);
				setResult(Activity.RESULT_OK, passBack);
				finish();
			}
		});

		// Initialize the list of friends with the initial friends.
		Integer friendsCount = loadFriendsList();

		// With no friends the dialog finishes without a selection, so the caller gets the default
		// canceled result. super.onCreate still runs.
		if (friendsCount == 0)
		{
			mFriendsList.setVisibility(View.GONE);
			// TODO: customize no friends message
			TODO_TOAST("You don't have any friends yet!");
			finish();
		}

		super.onCreate(savedInstanceState);
	}

	private Integer loadFriendsList()
	{
		// Get all of the friends currently in the database.
		Cursor friendsCursor = mDbAdapter.fetchAllFriends();
		startManagingCursor(friendsCursor);

		// Create an array to specify the cursor columns to bind.
		String[] from = new String[] { DraletiaDbAdapter.KEY_IMAGE_URL, DraletiaDbAdapter.KEY_FIRST_NAME,
				DraletiaDbAdapter.KEY_LAST_NAME, DraletiaDbAdapter.KEY_USER_ID, DraletiaDbAdapter.KEY_IMAGE_URL,
				DraletiaDbAdapter.KEY_GENDER };

		// Create an array to specify the row views the columns are bound to.
		int[] to = new int[] { R.id.latest_face, R.id.first_name, R.id.last_name, R.id.user_id, R.id.face_path,
				R.id.gender };

		// Now create an array adapter and set it to display using our row.
		SimpleCursorAdapter friendsAdapter = new FriendChooserCursorAdapter(getApplicationContext(),
				R.layout.friend_chooser_row, friendsCursor, from, to);

		mFriendsList.setAdapter(friendsAdapter);
		
		// Return the number of friends loaded.
		return friendsAdapter.getCount();
	}
}
