/*
 * Lists face messages as image tiles, with a strong border for unread messages from other users
 * and a lighter one for messages with new responses. refreshData copies every row of
 * getMessagesCursor into a FaceMessage through populateFaceMessage. That method reads the status
 * columns plus read state and recipient names. getView shows a cached face or a gender default and
 * starts LoadFaceTask, which downloads the image under the message id and swaps it in only while
 * the view's tag still holds that message.
 */
package com.draletia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draletia.R;
import com.draletia.bean.FaceMessage;
import com.draletia.bean.FaceStatus;
import com.draletia.util.DateUtil;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FaceCache;
import com.draletia.util.FileDownloader;

import java.util.ArrayList;
import java.util.List;

public class MessagesImageAdapter extends RefreshableBaseAdapter implements DeleteItemAble {

	private Context mContext;

	private int mImageSize;

	private List<FaceMessage> mMessageList;

	private ViewGroup.LayoutParams mLayoutParams;

	private Bitmap mDefaultFaceMale;

	private Bitmap mDefaultFaceFemale;

	private DraletiaDbAdapter mDbAdapter;

	/**
	 * Compared as a string with each message's user id to tell received messages from sent ones;
	 * getView calls toString on it, so it must not be null.
	 */
	private Long mCurrentUserId;

	public MessagesImageAdapter(Context c, int imageSize, ViewGroup.LayoutParams lp, Long currentUserId) {
		mContext = c;
		mImageSize = imageSize;
		mLayoutParams = lp;
		mCurrentUserId = currentUserId;
		mDefaultFaceMale = BitmapFactory.decodeResource(c.getResources(),
				R.drawable.default_face_male);
		mDefaultFaceFemale = BitmapFactory.decodeResource(c.getResources(),
				R.drawable.default_face_female);
		mDbAdapter = DraletiaDbAdapter.getInstance(c.getApplicationContext());
		// Runs after every field is set, because refreshData and a subclass's getMessagesCursor
		// may rely on them.
		refreshData();
	}

	@Override
	public void refreshData() {
		mMessageList = new ArrayList<FaceMessage>();
		Cursor messageCursor = getMessagesCursor(mDbAdapter);
		int length = messageCursor.getCount();
		for (int i=0; i<length; i++) {
			messageCursor.moveToPosition(i);
			mMessageList.add(populateFaceMessage(messageCursor));
		}
		notifyDataSetChanged();
		messageCursor.close();
	}

	protected Cursor getMessagesCursor(DraletiaDbAdapter dbAdapter) {
		return dbAdapter.fetchAllMessages();
	}

	/**
	 * Creates a FaceMessage from a Cursor. 
	 */
	public static FaceMessage populateFaceMessage(Cursor messageCursor) {
		FaceMessage message = new FaceMessage();
		// The status_id column serves as the message id, and getItemId parses it as a long.
		String statusId = messageCursor.getString(messageCursor
				.getColumnIndexOrThrow("status_id"));
		message.setId(statusId);
		message.setFirstName(messageCursor.getString(messageCursor
				.getColumnIndexOrThrow("first")));
		message.setLastName(messageCursor.getString(messageCursor.getColumnIndexOrThrow("last")));
		message.setGender(messageCursor.getString(messageCursor
				.getColumnIndexOrThrow("gender")));
		message.setImageURL(messageCursor
				.getString(messageCursor
						.getColumnIndexOrThrow("image_url")));
		message.setDateCreated(DateUtil.convertLongToStringDate(messageCursor
				.getLong(messageCursor
						.getColumnIndexOrThrow("date_created"))));
		message.setAudioURL(messageCursor
				.getString(messageCursor
						.getColumnIndexOrThrow("audio_url")));
		message.setCaption(messageCursor.getString(messageCursor
				.getColumnIndexOrThrow("caption")));
		message.setUserId(messageCursor.getString(messageCursor
				.getColumnIndexOrThrow("user_id")));
		message.setHasNewResponses(messageCursor
				.getInt(messageCursor
						.getColumnIndexOrThrow("has_new_responses")) == 1);
		message.setType(messageCursor.getString(messageCursor
				.getColumnIndexOrThrow("type")));
		message.setPublicResponses(messageCursor
				.getInt(messageCursor
						.getColumnIndexOrThrow("allow_public_responses")) == 1);
		message.setQuickURL(messageCursor
				.getString(messageCursor
						.getColumnIndexOrThrow("quick_url")));
		// has_read and the recipient name columns are read only for messages, not in
		// populateFaceStatus.
		message.setRead(messageCursor
				.getInt(messageCursor
						.getColumnIndexOrThrow("has_read")) == 1);
		
		message.setRecipientFirstName(messageCursor
				.getString(messageCursor
						.getColumnIndexOrThrow("recipient_first_name")));
		message.setRecipientLastName(messageCursor
				.getString(messageCursor
						.getColumnIndexOrThrow("recipient_last_name")));
		return message;
	}

	public void deleteItemAt(int position) {
		mMessageList.remove(position);
		notifyDataSetInvalidated();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMessageList.size();
	}

	/**
	 * Returns the FaceMessage typed as its FaceStatus supertype.
	 */
	@Override
	public FaceStatus getItem(int position) {
		return mMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		FaceMessage message = mMessageList.get(position);
		return Long.valueOf(message.getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FaceMessage message = mMessageList.get(position);
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext.getApplicationContext());
			imageView.setLayoutParams(mLayoutParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = (ImageView) convertView;
		}
		// The order of checks decides the border. An unread message from another user that also
		// has new responses gets 0xffad00ff, while an unread message the current user sent that
		// has new responses gets 0xffdc92ff.
		if (!message.isRead() && !message.getUserId().equals(mCurrentUserId.toString())) {
			//hunt for unread messages you receive
			imageView.setPadding(4, 4, 4, 4);
			imageView.setBackgroundColor(0xffad00ff);
		} else if (message.isHasNewResponses()) {
			//hunt for messages with new responses
			imageView.setPadding(4, 4, 4, 4);
			imageView.setBackgroundColor(0xffdc92ff);
		} else {
			//all other messages get default background
			imageView.setPadding(1, 1, 1, 1);
			imageView.setBackgroundColor(0xffd0d0d0);
		}
		// A null result means no face is cached yet for this message's image file.
		Bitmap initialFace = FaceCache.getCachedFace(mContext,
				message.getImageFileName(), null, mImageSize);
		if (initialFace == null) {
			if (message.getGender().equals("m")) {
				initialFace = mDefaultFaceMale;
			} else {
				initialFace = mDefaultFaceFemale;
			}
			// A task is started on each bind without a cached face, so a recycled view may have
			// several tasks in flight, and the tag check below picks out the one that still
			// applies.
			new LoadFaceTask(imageView, message).execute();
		}
		// Do not resize the default face here
		imageView.setImageBitmap(initialFace);
		// onPostExecute runs on the main thread after getView returns, so the task compares
		// against this tag.
		imageView.setTag(message);
		return imageView;
	}

	private class LoadFaceTask extends AsyncTask<Void, Void, Boolean> {

		private FaceMessage mMessage;
		private ImageView imageView;

		public LoadFaceTask(ImageView imageView, FaceMessage message) {
			this.imageView = imageView;
			mMessage = message;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The cache key is the message id plus the image extension, with no prefix.
			String drawableKey = mMessage.getId() + DraletiaConstants.FILE_EXT_IMAGE;
			return (FileDownloader.loadImageFile(mContext, drawableKey,
					mMessage.getImageURL()) != null);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// doInBackground never returns null, so unboxing the result here cannot throw.
			if (result) {
				// verify that this task is still relevant
				if (mMessage.equals(imageView.getTag())) {
					// The face is read again through FaceCache at mImageSize instead of being
					// decoded from the downloaded file directly.
					Bitmap face = FaceCache.getCachedFace(mContext,
							mMessage.getImageFileName(), null, mImageSize);
					if (face != null) {
						imageView.setImageBitmap(face);
					}
				}
			}
			super.onPostExecute(result);
		}
	}

}
