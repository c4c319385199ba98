package com.draletia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.draletia.R;
import com.draletia.bean.Friend;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FaceCache;
import com.draletia.util.FileDownloader;
import com.draletia.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Cursor adapter that binds faces of users found in a user search.
 * Faces missing from the cache are loaded asynchronously on a separate
 * thread and then cached.
 */
public class SearchResultsCursorAdapter extends SimpleCursorAdapter {
	private Context mContext;
	private Bitmap mDefaultFaceMale;

	public SearchResultsCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.mContext = context;
		this.mDefaultFaceMale = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.default_face_male);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Add a tag to allow for easy retrieval
		// of the friend when pressed
		Friend tag = new Friend();
		// Id and user id both come from the user_id column, so they always match.
		tag.setId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
		tag.setUserId(tag.getId());
		tag.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow("first")));
		tag.setLastName(cursor.getString(cursor.getColumnIndexOrThrow("last")));
		view.setTag(tag);

		// The tag is set before the parent binds, so it is already present once the row is bound.
		super.bindView(view, context, cursor);
	}

	@Override
	public void setViewImage(ImageView v, String value) {

		// See if the face exists in the cache
		Bitmap face = FaceCache.getCachedFace(mContext,
				StringUtil.extractCacheKey(value), null,
				FaceCache.FACE_GRID_SIZE);
		if (face != null) {
			// Grab the face from the cache
			v.setImageBitmap(face);
		} else {
			// Temporarily set male default
			v.setImageBitmap(this.mDefaultFaceMale);

			// Set the tag and start the download
			v.setTag(value);

			// Fetch the face on a different thread
			new LoadFaceTask(v, value).execute();
		}
	}

	private class LoadFaceTask extends AsyncTask<Void, Void, FileInputStream> {

		private ImageView imageView;
		private String imageUrl;

		public LoadFaceTask(ImageView imageView, String imageUrl) {
			this.imageView = imageView;
			this.imageUrl = imageUrl;
		}

		@Override
		protected FileInputStream doInBackground(Void... params) {
			return FileDownloader.loadImageFile(mContext,
					StringUtil.extractCacheKey(imageUrl) + DraletiaConstants.FILE_EXT_IMAGE, imageUrl);
		}

		@Override
		protected void onPostExecute(FileInputStream imageStream) {
			// A null stream means nothing is decoded or cached, and the view keeps the default
			// face.
			if (imageStream != null) {
				try {
					Bitmap face = BitmapFactory.decodeStream(imageStream);
					// The cache key here has ".jpg" appended, the same name used for the
					// downloaded file.
					FaceCache.cacheFace(face, StringUtil
							.extractCacheKey(imageUrl)
							+ DraletiaConstants.FILE_EXT_IMAGE, FaceCache.FACE_GRID_SIZE);

					// Only apply the face if the view is still tagged with
					// this URL, since the view may have been reused meanwhile
					if (face != null && imageUrl.equals(imageView.getTag())) {
						imageView.setImageBitmap(face);
					}
				} catch (Throwable e) {
					// On failure the stream is closed here, then the error is rethrown, so the
					// close below is never reached twice.
					if (imageStream != null) {
						try {
							imageStream.close();
						} catch (IOException closeException) {
							closeException.printStackTrace();
						}
					}
					throw e;
				}
			}
			if (imageStream != null) {
				try {
					imageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(imageStream);
		}
	}
}
