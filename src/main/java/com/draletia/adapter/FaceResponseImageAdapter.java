/*
 * Supplies one image view per response to a single face status, copying the responses from the
 * database into an in-memory list. refreshData rebuilds that list from a fresh cursor. getView
 * draws each response from the face cache, or from a gender-based default face while a
 * LoadFaceTask downloads the real image. Each view's tag holds the response it currently shows,
 * which lets a finished task tell whether the view has since been reused for another row.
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
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;
import com.draletia.util.DateUtil;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FaceCache;
import com.draletia.util.FileDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used for populating the image face responses on a myfaces row.
 * 
 */
public class FaceResponseImageAdapter extends RefreshableBaseAdapter implements
		DeleteItemAble {

	private Context mContext;
	/**
	 * Replaced wholesale by refreshData and shrunk by deleteItemAt; adapter positions index this
	 * list.
	 */
	private List<FaceResponse> mResponseList;
	private FaceStatus mFaceStatus;
	private ViewGroup.LayoutParams mLayoutParams;
	private int mImageSize;
	private DraletiaDbAdapter mDbAdapter;
	/**
	 * Decoded once per adapter and shared by every view still waiting for its download.
	 */
	private Bitmap mDefaultFaceMale;
	private Bitmap mDefaultFaceFemale;

	/**
	 * Instantiates new adapter for the specified context
	 * 
	 * @param ctx
	 *            The context
	 */
	public FaceResponseImageAdapter(Context ctx, FaceStatus faceStatus,
			int imageSize, ViewGroup.LayoutParams layoutParams) {
		this.mContext = ctx;
		this.mImageSize = imageSize;
		this.mFaceStatus = faceStatus;
		this.mLayoutParams = layoutParams;

		this.mDefaultFaceMale = BitmapFactory.decodeResource(ctx
				.getResources(), R.drawable.default_face_male);
		this.mDefaultFaceFemale = BitmapFactory.decodeResource(ctx
				.getResources(), R.drawable.default_face_female);

		this.mDbAdapter = DraletiaDbAdapter.getInstance(ctx
				.getApplicationContext());

		// Runs from the constructor, so mFaceStatus and mDbAdapter must already be set, and
		// getCount is valid at once.
		refreshData();
	}

	@Override
	public void refreshData() {
		// A new list is built instead of clearing the old one; refreshData sends no change
		// notification itself.
		mResponseList = new ArrayList<FaceResponse>();

		// loads all responses for the specified faceStatus
		String statusId = mFaceStatus.getId();
		Cursor faceResponseCursor = getResponsesCursor(mDbAdapter, statusId);

		int length = faceResponseCursor.getCount();
		// Row i of the cursor becomes list position i; the cursor is closed once copied, so only
		// the beans outlive this method.
		for (int i = 0; i < length; i++) {
			faceResponseCursor.moveToPosition(i);
			FaceResponse response = populateFaceResponse(faceResponseCursor);
			mResponseList.add(response);
		}
		faceResponseCursor.close();
	}

	/**
	 * Handles integrating a faceResponseCursor into a FaceResponse object
	 * 
	 * @param faceResponseCursor
	 * @return The FaceResponse for the cursor's current row
	 */
	private FaceResponse populateFaceResponse(
			Cursor faceResponseCursor) {
		FaceResponse response = new FaceResponse();
		response
				.setId(faceResponseCursor
						.getString(faceResponseCursor
								.getColumnIndexOrThrow("response_id")));
		// Status id and owner come from mFaceStatus, not the row, so every response here shares
		// them.
		response.setStatusId(mFaceStatus.getId());
		response.setStatusUserId(mFaceStatus.getUserId());
		response
				.setFirstName(faceResponseCursor
						.getString(faceResponseCursor
								.getColumnIndexOrThrow("first")));
		response
				.setLastName(faceResponseCursor
						.getString(faceResponseCursor
								.getColumnIndexOrThrow("last")));
		response
				.setGender(faceResponseCursor
						.getString(faceResponseCursor
								.getColumnIndexOrThrow("gender")));
		response
				.setImageURL(faceResponseCursor
						.getString(faceResponseCursor
								.getColumnIndexOrThrow("image_url")));
		response
				.setDateCreated(DateUtil
						.convertLongToStringDate(faceResponseCursor
								.getLong(faceResponseCursor
										.getColumnIndexOrThrow("date_created"))));
		response
				.setAudioURL(faceResponseCursor
						.getString(faceResponseCursor
								.getColumnIndexOrThrow("audio_url")));
		response
				.setCaption(faceResponseCursor
						.getString(faceResponseCursor
								.getColumnIndexOrThrow("caption")));
		response
				.setUserId(faceResponseCursor
						.getString(faceResponseCursor
								.getColumnIndexOrThrow("user_id")));

		// Only a stored 1 marks the response new; 0 or any other value reads as not new.
		response
				.setNew(faceResponseCursor
						.getInt(faceResponseCursor
								.getColumnIndexOrThrow("is_new")) == 1);

		response
				.setQuickURL(faceResponseCursor
						.getString(faceResponseCursor
								.getColumnIndexOrThrow("quick_url")));
		return response;
	}

	/**
	 * Loads the image responses for a specified faceStatus. Subclasses may
	 * override this.
	 * 
	 * @param dbAdapter
	 *            The Db adapter
	 * @return A cursor of face responses for the specified status
	 */
	protected Cursor getResponsesCursor(DraletiaDbAdapter dbAdapter,
			String statusId) {
		// Subclasses may change the query but keep the mapping in populateFaceResponse, so their
		// cursor needs the same column names.
		return dbAdapter.fetchFaceResponses(statusId);
	}

	@Override
	public void deleteItemAt(int position) {
		mResponseList.remove(position);
		// Redraws the attached views without the removed item; an out-of-range position makes
		// List.remove throw IndexOutOfBoundsException.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mResponseList.size();
	}

	@Override
	public FaceResponse getItem(int position) {
		return mResponseList.get(position);
	}

	@Override
	public long getItemId(int position) {
		FaceResponse response = mResponseList.get(position);
		// Ids are kept as strings and parsed here; a non-numeric id throws NumberFormatException.
		return Long.valueOf(response.getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = null;
		FaceResponse response = mResponseList.get(position);

		// create the view
		if (convertView == null) {
			imageView = new ImageView(mContext.getApplicationContext());
			imageView.setLayoutParams(mLayoutParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = (ImageView) convertView;
		}

		// Set on reused views too, which may have shown another response.
		if (response.isNew()) {
			// highlighted border for new responses
			imageView.setPadding(4, 4, 4, 4);
			imageView.setBackgroundColor(0xffdc92ff);
		} else {
			// light gray border
			imageView.setPadding(1, 1, 1, 1);
			imageView.setBackgroundColor(0xffd0d0d0);
		}

		Bitmap initialFace = FaceCache.getCachedFace(mContext, response
				.getImageFileName(), null, mImageSize);

		if (initialFace == null) {
			// Any gender value other than "m" gets the female default.
			if (response.getGender().equals("m")) {
				initialFace = this.mDefaultFaceMale;
			} else {
				initialFace = this.mDefaultFaceFemale;
			}
			// The tag is set below, after execute, but onPostExecute runs later on the main
			// thread, so it always sees the tag this getView sets.
			new LoadFaceTask(imageView, response).execute();
		}

		imageView.setImageBitmap(initialFace);
		// Rebinding the view to another row replaces this tag, so a late download for this
		// response leaves that row's image alone.
		imageView.setTag(response);
		return imageView;
	}

	/**
	 * Handles loading the image of a particular face asynchronously.
	 * 
	 */
	private class LoadFaceTask extends AsyncTask<Void, Void, Boolean> {

		private ImageView imageView;
		private FaceResponse response;

		public LoadFaceTask(ImageView imageView, FaceResponse response) {
			this.imageView = imageView;
			this.response = response;
		}

		@Override
		protected Boolean doInBackground(Void... inputs) {
			// Success only means the downloader returned non-null for the file named from the
			// response id; the bitmap is read back through FaceCache afterwards.
			return FileDownloader.loadImageFile(mContext,
					DraletiaConstants.FACE_RESPONSE_PREFIX + response.getId() + DraletiaConstants.FILE_EXT_IMAGE, response.getImageURL()) != null;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			// only replace the image if they are still on this same FaceResponse object
			if (success && response.equals(this.imageView.getTag())) {
				Bitmap face = FaceCache.getCachedFace(mContext, response
						.getImageFileName(), null, mImageSize);
				// If the cache still cannot produce a bitmap, the default face stays.
				if (face != null) {
					this.imageView.setImageBitmap(face);
				}
			}

			super.onPostExecute(success);
		}
	}
}
