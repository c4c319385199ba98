/*
 * Loads friend rows from the database into Friend objects and shows each one as a square face
 * tile. refreshData rebuilds the list from getFriendsCursor, which subclasses override to choose
 * the query. getView shows the cached face, or a gender default when nothing is cached, and then
 * starts a LoadFaceTask to download the image. The view's tag holds the friend it currently shows,
 * and the task swaps in the downloaded face only if that tag still matches.
 */
package com.draletia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.draletia.R;
import com.draletia.bean.Friend;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FaceCache;
import com.draletia.util.FileDownloader;

import java.util.ArrayList;
import java.util.List;

public class FriendsImageAdapter extends RefreshableBaseAdapter implements DeleteItemAble {

    private Context mContext;

    private int mImageSize;

    private List<Friend> mFriendsList;

    private Bitmap mDefaultFaceMale;

    private Bitmap mDefaultFaceFemale;

    private DraletiaDbAdapter mDbAdapter;

    public FriendsImageAdapter(Context ctx, int imageSize) {
        mContext = ctx;
        mImageSize = imageSize;
        mDefaultFaceMale = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.default_face_male);
        mDefaultFaceFemale = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.default_face_female);
        mDbAdapter = DraletiaDbAdapter.getInstance(ctx.getApplicationContext());
        // Called from the constructor, so a subclass's getFriendsCursor override runs before that
        // subclass's own fields are initialised.
        refreshData();
    }

    @Override
    public void refreshData() {
        // A fresh list is built on each refresh, and rows are read in cursor order, so adapter
        // position i is cursor row i.
        mFriendsList = new ArrayList<Friend>();
        Cursor friendCursor = getFriendsCursor(mDbAdapter);
        int length = friendCursor.getCount();
        for (int i = 0; i < length; i++) {
            friendCursor.moveToPosition(i);
            Friend friend = new Friend();
            friend.setUserId(friendCursor.getString(friendCursor.getColumnIndexOrThrow("user_id")));
            friend.setId(friend.getUserId());
            friend.setFirstName(friendCursor.getString(friendCursor.getColumnIndexOrThrow("first")));
            friend.setLastName(friendCursor.getString(friendCursor.getColumnIndexOrThrow("last")));
            friend.setImageURL(friendCursor.getString(friendCursor.getColumnIndexOrThrow("image_url")));
            friend.setGender(friendCursor.getString(friendCursor.getColumnIndexOrThrow("gender")));
            mFriendsList.add(friend);
        }
        // The cursor is closed once every row has been copied, because nothing reads it after this
        // loop.
        friendCursor.close();
        notifyDataSetChanged();
    }

    protected Cursor getFriendsCursor(DraletiaDbAdapter dbAdapter) {
        return dbAdapter.fetchAllFriends();
    }
    
    /**
     * Only the in-memory list shrinks; the database is not touched here.
     */
    public void deleteItemAt(int position) {
    	mFriendsList.remove(position);
    }

    @Override
    public int getCount() {
        return mFriendsList.size();
    }

    @Override
    public Friend getItem(int position) {
        return mFriendsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        Friend friend = mFriendsList.get(position);
        // The user id is a string and is parsed here, so a non-numeric id throws
        // NumberFormatException.
        return Long.valueOf(friend.getUserId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext.getApplicationContext());
            // The tile is a fixed 80x80 pixels; mImageSize only sizes the bitmap that FaceCache
            // returns.
            imageView.setLayoutParams(new AbsListView.LayoutParams(80, 80));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(1, 1, 1, 1);
            imageView.setBackgroundColor(0xffd0d0d0);
        } else {
            imageView = (ImageView) convertView;
        }
        Friend friend = mFriendsList.get(position);
        // A null result means no face is cached yet for this friend's image file.
        Bitmap initialFace = FaceCache.getCachedFace(mContext, friend.getImageFileName(), null, mImageSize);
        if (initialFace == null) {
            // Comparing with the constant first means a null gender falls through to the female
            // default instead of throwing.
            if ("m".equals(friend.getGender())) {
                initialFace = mDefaultFaceMale;
            } else {
                initialFace = mDefaultFaceFemale;
            }
            new LoadFaceTask(imageView, friend).execute();
        }
        //do not use resize here
        imageView.setImageBitmap(initialFace);
        // onPostExecute runs on the main thread after getView has returned, so the task's tag
        // check sees this assignment.
        imageView.setTag(friend);
        return imageView;
    }

    private class LoadFaceTask extends AsyncTask<Void, Void, Boolean> {

        private Friend friend;
        private ImageView imageView;

        public LoadFaceTask(ImageView imageView, Friend friend) {
            this.imageView = imageView;
            this.friend = friend;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The cache key is FRIEND_PREFIX, then the user id, then the image extension, so each
            // friend gets its own file.
            String drawableKey = DraletiaConstants.FRIEND_PREFIX + friend.getUserId() + DraletiaConstants.FILE_EXT_IMAGE;
            // Reports only whether the download produced a file; the bitmap itself is read later
            // through FaceCache.
            return (FileDownloader.loadImageFile(mContext, drawableKey, friend.getImageURL()) != null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                //verify that this task is still relevant
                if (friend.equals(imageView.getTag())) {
                    Bitmap face = FaceCache.getCachedFace(mContext, friend.getImageFileName(), null, mImageSize);
                    if (face != null) {
                        imageView.setImageBitmap(face);
                    }
                }
            }
            super.onPostExecute(result);
        }

    }

}
