/*
 * Downloads a status's image in the background and, when done, shows it in an image view at the
 * requested size, read back from the face cache.
 */
package com.draletia.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.draletia.bean.FaceStatus;
import com.draletia.util.FaceCache;
import com.draletia.util.FileDownloader;

public class LoadFaceStatusTask extends AsyncTask<Void, Void, Boolean> {

    private ImageView imageView;
    private FaceStatus status;
    private Context mCtx;
    private int imageSize;

    public LoadFaceStatusTask(Context ctx, ImageView imageView, FaceStatus status, int imageSize) {
        this.imageView = imageView;
        this.status = status;
        this.mCtx = ctx;
        this.imageSize = imageSize;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return FileDownloader.loadImageFile(mCtx, status.getImageFileName(), status.getImageURL()) != null;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The view's tag must still equal this status, so a view that was given another status
        // while the download ran keeps its newer image.
        if (success && status.equals(imageView.getTag())) {
            Bitmap face = FaceCache.getCachedFace(mCtx, status.getImageFileName(), null, imageSize);
            
            // A null bitmap from the cache leaves the view's current image as it is.
            if (face != null) {
                imageView.setImageBitmap(face);
            }
        }
        
        super.onPostExecute(success);
    }
}
