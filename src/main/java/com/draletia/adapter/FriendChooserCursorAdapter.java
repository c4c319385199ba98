/*
 * Binds friend rows from a cursor into list views, tagging each row view with a Friend built from
 * the row. Image columns come from the face cache, or from the male default while a LoadFaceTask
 * downloads, caches and conditionally swaps in the real face.
 */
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
import com.draletia.util.FaceCache;
import com.draletia.util.FileDownloader;
import com.draletia.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Custom ListAdapter for populating the Friends selection list. A custom
 * adapter is necessary so that the Friend can be loaded into the tag and so
 * default faces can be set while they are first loading.
 * 
 */
public class FriendChooserCursorAdapter extends SimpleCursorAdapter {

	private Context mContext;
	private Bitmap mDefaultFaceMale;

	public FriendChooserCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.mContext = context;
		this.mDefaultFaceMale = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.default_face_male);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// add the friend to the view as a tag
		Friend tag = new Friend();
		tag.setUserId(cursor.getString(cursor
				.getColumnIndexOrThrow("user_id")));
		tag.setImageURL(cursor.getString(cursor
				.getColumnIndexOrThrow("image_url")));
		tag.setFirstName(cursor.getString(cursor
				.getColumnIndexOrThrow("first")));
		tag.setLastName(cursor.getString(cursor
				.getColumnIndexOrThrow("last")));
		tag.setGender(cursor.getString(cursor
				.getColumnIndexOrThrow("gender")));
		view.setTag(tag);

		// The Friend tag is set first; super.bindView then fills the mapped columns and calls
		// setViewImage for ImageView targets.
		super.bindView(view, context, cursor);
	}

	@Override
	public void setViewImage(ImageView v, String value) {

		// The value is the image URL from the cursor; StringUtil.extractCacheKey turns it into the
		// key used both for this lookup and for the downloaded file.
		Bitmap face = FaceCache.getCachedFace(mContext, StringUtil
				.extractCacheKey(value), null, FaceCache.FACE_GRID_SIZE);

		if (face != null) {
			v.setImageBitmap(face);
		} else {
			// Every friend gets the male default while loading, whatever the gender.
			v.setImageBitmap(this.mDefaultFaceMale);
			// The URL tag lets the finished task check that this ImageView has not been rebound to
			// another row.
			v.setTag(value);
			new LoadFaceTask(v, value).execute();
		}
	}

	/**
	 * Handles loading the image of a particular face asynchronously.
	 * 
	 */
	private class LoadFaceTask extends AsyncTask<Void, Void, FileInputStream> {

		private ImageView imageView;
		private String imageUrl;

		public LoadFaceTask(ImageView imageView, String imageUrl) {
			this.imageView = imageView;
			this.imageUrl = imageUrl;
		}

		@Override
		protected FileInputStream doInBackground(Void... inputs) {
			return FileDownloader.loadImageFile(mContext, StringUtil
					.extractCacheKey(this.imageUrl), this.imageUrl);
		}

		@Override
		protected void onPostExecute(FileInputStream input) {
			try {
				if (input != null) {
					Bitmap face = BitmapFactory.decodeStream(input);
					// Cached under the same key and grid size that setViewImage looks up, so later
					// binds hit the cache.
					FaceCache.cacheFace(face, StringUtil
							.extractCacheKey(this.imageUrl), FaceCache.FACE_GRID_SIZE);

					if (face != null
							&& this.imageUrl.equals(this.imageView.getTag())) {
						this.imageView.setImageBitmap(face);
					}
				}
			} finally {
				// Closed in finally so the stream is released even if decoding or caching throws.
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			super.onPostExecute(input);
		}
	}
}
