/*
 * Provides image views for all pending friend requests, copying every row of the friend-request
 * query into FriendRequest beans on each refreshData. getView only reads faces already in the face
 * cache at the configured size and starts no download, so a request whose face is not cached shows
 * no image. Each view's tag is set to the request it displays.
 */
package com.draletia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draletia.bean.FriendRequest;
import com.draletia.util.DateUtil;
import com.draletia.util.FaceCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used for populating the image faces for a friend request.
 * 
 */
public class FriendRequestImageAdapter extends RefreshableBaseAdapter implements
		DeleteItemAble {

	private Context mContext;
	/**
	 * Rebuilt by refreshData; deleteItemAt removes from it directly.
	 */
	private List<FriendRequest> mFriendRequestList;
	private ViewGroup.LayoutParams mLayoutParams;
	private int mImageSize;
	private DraletiaDbAdapter mDbAdapter;

	/**
	 * Instantiates a new FriendRequestImageAdapter for the specified context
	 * 
	 * @param c
	 *            The context
	 */
	public FriendRequestImageAdapter(Context c, int imageSize,
			ViewGroup.LayoutParams layoutParams) {
		this.mContext = c;
		this.mImageSize = imageSize;
		this.mLayoutParams = layoutParams;
		this.mDbAdapter = DraletiaDbAdapter.getInstance(c.getApplicationContext());

		// Loads the list at construction so the adapter is usable immediately.
		refreshData();
	}

	@Override
	public void refreshData() {
		mFriendRequestList = new ArrayList<FriendRequest>();

		Cursor requestCursor = mDbAdapter.fetchAllFriendRequests();
		int length = requestCursor.getCount();
		// Rows are copied in cursor order and the cursor is closed after the loop, so only the
		// list outlives this method.
		for (int i = 0; i < length; i++) {
			requestCursor.moveToPosition(i);

			FriendRequest fr = new FriendRequest();
			fr
					.setId(requestCursor
							.getString(requestCursor
									.getColumnIndexOrThrow("request_id")));
			fr
					.setFirstName(requestCursor
							.getString(requestCursor
									.getColumnIndexOrThrow("first")));
			fr
					.setLastName(requestCursor
							.getString(requestCursor
									.getColumnIndexOrThrow("last")));
			fr
					.setDateCreated(DateUtil
							.convertLongToStringDate(requestCursor
									.getLong(requestCursor
											.getColumnIndexOrThrow("date_created"))));
			fr
					.setAudioURL(requestCursor
							.getString(requestCursor
									.getColumnIndexOrThrow("audio_url")));
			fr
					.setCaption(requestCursor
							.getString(requestCursor
									.getColumnIndexOrThrow("caption")));
			mFriendRequestList.add(fr);
		}

		requestCursor.close();
	}

	@Override
	public void deleteItemAt(int position) {
		// Removes from the list only; no change notification is sent from here.
		mFriendRequestList.remove(position);
	}

	@Override
	public int getCount() {
		return mFriendRequestList.size();
	}

	@Override
	public FriendRequest getItem(int position) {
		return mFriendRequestList.get(position);
	}

	@Override
	public long getItemId(int position) {
		FriendRequest fr = mFriendRequestList.get(position);
		// The string id is parsed as a long; a non-numeric id throws NumberFormatException.
		return Long.valueOf(fr.getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = null;

		// create the view
		if (convertView == null) {
			imageView = new ImageView(mContext.getApplicationContext());
			imageView.setLayoutParams(mLayoutParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Padding and the gray background are set only when a view is created; every request
			// shares them, so reused views need no reset.
			imageView.setPadding(1, 1, 1, 1);
			imageView.setBackgroundColor(0xffd0d0d0);

		} else {
			imageView = (ImageView) convertView;
		}

		FriendRequest fr = mFriendRequestList.get(position);
		imageView.setTag(fr);
		Bitmap face = FaceCache.getCachedFace(mContext, fr.getImageFileName(),
				null, mImageSize);
		// A null bitmap from the cache clears any image left by a previous row.
		imageView.setImageBitmap(face);
		return imageView;
	}
}
