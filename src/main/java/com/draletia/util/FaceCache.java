/*
 * Keeps decoded face bitmaps in two static maps keyed by status id, one for grid thumbnails and
 * one for full-size viewing. Each entry is held through a SoftReference, so the garbage collector
 * may reclaim it under memory pressure. getCachedFace returns the cached bitmap while it is still
 * reachable. Otherwise it loads the app-private file of the same name, caches that bitmap and
 * returns it. cacheFace stores a given bitmap directly, and both maps are shared across the
 * process.
 */
package com.draletia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class FaceCache {
    public static final int FACE_GRID_SIZE = 1;
    public static final int FACE_VIEWER_SIZE = 2;
    public final static HashMap<String, SoftReference<Bitmap>> sFaceGridCache = new HashMap<String, SoftReference<Bitmap>>();
    public final static HashMap<String, SoftReference<Bitmap>> sFaceViewerCache = new HashMap<String, SoftReference<Bitmap>>();

    public static void cacheFace(Bitmap face, String statusId, int size) {
        HashMap<String, SoftReference<Bitmap>> cacheMap = null;

        // Any size other than FACE_GRID_SIZE selects the viewer map; FACE_VIEWER_SIZE itself is
        // never tested.
        if (size == FACE_GRID_SIZE) {
            cacheMap = sFaceGridCache;
        } else {
            cacheMap = sFaceViewerCache;
        }

        cacheMap.put(statusId, new SoftReference<Bitmap>(face));
    }

    public static Bitmap getCachedFace(Context ctx, String statusId, Bitmap defaultFace, int size) {
        Bitmap face = null;
        HashMap<String, SoftReference<Bitmap>> cacheMap = null;

        if (size == FACE_GRID_SIZE) {
            cacheMap = sFaceGridCache;
        } else {
            cacheMap = sFaceViewerCache;
        }

        SoftReference<Bitmap> cachedFaceRef = cacheMap.get(statusId);

        if (cachedFaceRef != null) {
            face = cachedFaceRef.get();
        }

        if (face == null) {
            // Face isn't cached, load it from storage and stick it in the cache
            face = loadFace(ctx, statusId, size);
            // A failed load stores a reference to null, and because that reads back as null, the
            // next call tries the file again.
            cacheMap.put(statusId, new SoftReference<Bitmap>(face));
        }

        return face;
    }

    /*
     * Loads a face from storage
     * Returns null if face doesn't exist on disk
     */
    private static Bitmap loadFace(Context ctx, String facePath, int size) {
        InputStream faceIs = null;
        Bitmap face = null;

        try {
            faceIs = ctx.openFileInput(facePath);
            face = BitmapFactory.decodeStream(faceIs);

            if (size == FACE_GRID_SIZE) {
                // Grid faces are scaled to 80 by 80 pixels with filtering; viewer faces keep their
                // decoded size.
                face = Bitmap.createScaledBitmap(face, 80, 80, true);
            }

        } catch (Exception ex) {
            Log.w("FaceCache", "Exception caching face, deleting: " + facePath);
            // Any failure opening, decoding or scaling deletes the stored file, so later loads of
            // this id find nothing on disk and return null.
            ctx.deleteFile(facePath);
            face = null;
        } finally {
            if (faceIs != null) {
                try {
                    faceIs.close();
                } catch (IOException ioEx) {
                    Log.e(FaceCache.class.getCanonicalName(), "Error closing stream!");
                }
            }
        }

        return face;
    }
}
