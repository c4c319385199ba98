/*
 * Shows face statuses as image tiles and singles out the logged-in user's first status in cursor
 * order that was created within the last week. refreshData rebuilds mStatusList from
 * getStatusesCursor, which subclasses override, and records that status and its position for
 * getRecentStatus and getRecentStatusIdx. getView adds a highlight border when a status has new
 * responses and shows a cached face or a gender default. When nothing is cached it hands loading
 * to LoadFaceStatusTask. The default bitmaps are the large ones only for the face-viewer size.
 */
package com.draletia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draletia.R;
import com.draletia.bean.FaceStatus;
import com.draletia.task.LoadFaceStatusTask;
import com.draletia.util.DateUtil;
import com.draletia.util.FaceCache;

import java.util.ArrayList;
import java.util.List;

public class HomeFacesImageAdapter extends RefreshableBaseAdapter implements DeleteItemAble {
    
	/**
	 * 7*24*60*60*1000 is 604,800,000, which still fits in an int, so the multiplication does not
	 * overflow before it is widened to long.
	 */
	private static final long WEEK_IN_MILLIS = 7*24*60*60*1000;
	
    private Context mContext;

    private int mImageSize;

    private List<FaceStatus> mStatusList;

    private ViewGroup.LayoutParams mLayoutParams;

    private Bitmap mDefaultFaceMale;

    private Bitmap mDefaultFaceFemale;

    private DraletiaDbAdapter mDbAdapter;
    
    private Long mLoggedInUserId;
    
    /**
     * -1 together with a null mRecentStatus means no recent status was found, and refreshData
     * resets both before every scan.
     */
    private int mRecentStatusIdx = -1;
    
    private FaceStatus mRecentStatus;
    
    public HomeFacesImageAdapter(Context c, int imageSize, ViewGroup.LayoutParams lp, Long loggedInUserId) {
        mContext = c;
        mImageSize = imageSize;
        mLayoutParams = lp;
        if (mImageSize == FaceCache.FACE_VIEWER_SIZE) {
            mDefaultFaceMale = BitmapFactory.decodeResource(c.getResources(), R.drawable.default_face_male_large);
            mDefaultFaceFemale = BitmapFactory.decodeResource(c.getResources(), R.drawable.default_face_female_large);
        } else {
            mDefaultFaceMale = BitmapFactory.decodeResource(c.getResources(), R.drawable.default_face_male);
            mDefaultFaceFemale = BitmapFactory.decodeResource(c.getResources(), R.drawable.default_face_female);
        }
        mDbAdapter = DraletiaDbAdapter.getInstance(c.getApplicationContext());
        // A null id turns off the recent-status search, because the match condition checks this id
        // first.
        mLoggedInUserId = loggedInUserId;
        // Must stay after the fields above are set, since refreshData reads mDbAdapter and
        // mLoggedInUserId.
        refreshData();
    }

    @Override
    public void refreshData() {
        mStatusList = new ArrayList<FaceStatus>();
        mRecentStatus = null;
        mRecentStatusIdx = -1;
        Cursor statusCursor = getStatusesCursor(mDbAdapter);
        int length = statusCursor.getCount();
        for (int i = 0; i < length; i++) {
            statusCursor.moveToPosition(i);
            FaceStatus newStatus = populateFaceStatus(statusCursor);
            // Only the first match in cursor order is kept; each refresh looks for it again.
            if (mRecentStatus == null && mLoggedInUserId != null && newStatus.getUserId().equals(mLoggedInUserId.toString())
            		&& newerThanTime(newStatus, WEEK_IN_MILLIS)) {
            	//remember the logged-in user's first status from the last week
            	mRecentStatus = newStatus;
            	// Every row is appended in cursor order, so this index is also the status's
            	// position in mStatusList.
            	mRecentStatusIdx = i;
            	// Both branches add the status, so the list always mirrors the cursor, and only
            	// the recorded recent fields differ.
            	mStatusList.add(newStatus);
            } else {
            	mStatusList.add(newStatus);
            }
        }
        notifyDataSetChanged();
        statusCursor.close();
    }
    
    private boolean newerThanTime(FaceStatus status, long maxAge) {
		// The creation date goes from long to string in populateFaceStatus and is parsed back
		// here. For example, a status created 3 days ago has an age of 259,200,000, which is under
		// 604,800,000, so the method returns true.
		long statusTime = DateUtil.convertStringDateToLong(status.getDateCreated());
		long age = System.currentTimeMillis() - statusTime;
		// A creation time in the future gives a negative age and also counts as newer.
		return age < maxAge;
	}

    protected Cursor getStatusesCursor(DraletiaDbAdapter dbAdapter) {
        return dbAdapter.fetchAllStatuses();
    }
    
    public FaceStatus getRecentStatus() {
    	return mRecentStatus;
    }
    
    public int getRecentStatusIdx() {
    	return mRecentStatusIdx;
    }

    /**
     * Creates a FaceStatus from a Cursor.
     */
    public static FaceStatus populateFaceStatus(Cursor statusCursor) {
        FaceStatus faceStatus = new FaceStatus();
        // getItemId later parses this id as a long, so it must be numeric.
        String statusId = statusCursor.getString(statusCursor.getColumnIndexOrThrow("status_id"));
        faceStatus.setId(statusId);
        faceStatus.setFirstName(statusCursor.getString(statusCursor.getColumnIndexOrThrow("first")));
        faceStatus.setLastName(statusCursor.getString(statusCursor.getColumnIndexOrThrow("last")));
        faceStatus.setGender(statusCursor.getString(statusCursor.getColumnIndexOrThrow("gender")));
        faceStatus.setImageURL(statusCursor.getString(statusCursor.getColumnIndexOrThrow("image_url")));
        faceStatus.setDateCreated(DateUtil.convertLongToStringDate(statusCursor.getLong(statusCursor.getColumnIndexOrThrow("date_created"))));
        faceStatus.setAudioURL(statusCursor.getString(statusCursor.getColumnIndexOrThrow("audio_url")));
        faceStatus.setCaption(statusCursor.getString(statusCursor.getColumnIndexOrThrow("caption")));
        faceStatus.setUserId(statusCursor.getString(statusCursor.getColumnIndexOrThrow("user_id")));
        // Flags are stored as integers; only 1 reads as true.
        faceStatus.setHasNewResponses(statusCursor.getInt(statusCursor.getColumnIndexOrThrow("has_new_responses")) == 1);
        faceStatus.setType(statusCursor.getString(statusCursor.getColumnIndexOrThrow("type")));
        faceStatus.setPublicResponses(statusCursor.getInt(statusCursor.getColumnIndexOrThrow("allow_public_responses")) == 1);
        faceStatus.setQuickURL(statusCursor.getString(statusCursor.getColumnIndexOrThrow("quick_url")));
        return faceStatus;
    }

    /**
     * Only the in-memory list changes; observers are told that the data was both invalidated and
     * changed.
     */
    public void deleteItemAt(int position) {
    	mStatusList.remove(position);
    	notifyDataSetInvalidated();
    	notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mStatusList.size();
    }

    @Override
    public FaceStatus getItem(int position) {
        return mStatusList.get(position);
    }

    @Override
    public long getItemId(int position) {
        FaceStatus status = mStatusList.get(position);
        return Long.valueOf(status.getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FaceStatus status = mStatusList.get(position);
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext.getApplicationContext());
            // The same LayoutParams object is given to every tile this adapter creates.
            imageView.setLayoutParams(mLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (ImageView) convertView;
        }
        // Padding and background are reset on every bind, so a recycled view never keeps the
        // previous status's highlight.
        if (status.isHasNewResponses()) {
            imageView.setPadding(4, 4, 4, 4);
            imageView.setBackgroundColor(0xffdc92ff);
        } else {
            imageView.setPadding(1, 1, 1, 1);
            imageView.setBackgroundColor(0xffd0d0d0);
        }
        Bitmap initialFace = FaceCache.getCachedFace(mContext, status.getImageFileName(), null, mImageSize);
        if (initialFace == null) {
            // Needs a non-null gender here; any value other than "m" gets the female default.
            if (status.getGender().equals("m")) {
                initialFace = mDefaultFaceMale;
            } else {
                initialFace = mDefaultFaceFemale;
            }
            new LoadFaceStatusTask(mContext, imageView, status, mImageSize).execute();
        }
        //do not use resize here
        imageView.setImageBitmap(initialFace);
        // The tag records which status the view now shows, including after the view is recycled.
        imageView.setTag(status);
        return imageView;
    }

}
