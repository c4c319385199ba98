/*
 * Home-screen widget that shows up to six recent face images along with logo and post buttons.
 * Update and data-refresh broadcasts start LoadWidgetFacesService, which does all its work on a
 * worker thread. It checks the stored login, reads the user's public-or-own setting, and loads
 * each face bitmap from the cache or by download. Each face goes into one of six fixed slots,
 * using a highlighted variant when the status has new responses, and gets a click intent. A single
 * RemoteViews is built per run, passed through helpers that toggle the login, empty and face-list
 * sections, and then pushed to every instance of the widget at once.
 */
package com.draletia.widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.draletia.R;
import com.draletia.activity.FaceViewer;
import com.draletia.activity.PostFace;
import com.draletia.activity.PublicFaceViewer;
import com.draletia.activity.Starter;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.HomeFacesImageAdapter;
import com.draletia.bean.FaceStatus;
import com.draletia.bean.UserSettings;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FaceCache;
import com.draletia.util.FileDownloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DraletiaWidgetProvider extends AppWidgetProvider {
    public static final String TAG = "DraletiaWidgetProvider";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handling ACTION_APPWIDGET_UPDATE here bypasses super.onReceive, so AppWidgetProvider
        // does not dispatch onUpdate for this broadcast; the service is started directly instead.
        // All other widget actions still go to the superclass.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) ||
                DraletiaConstants.DATA_REFRESH_COMPLETE.equals(intent.getAction())) {
            Intent serviceIntent = new Intent(context, LoadWidgetFacesService.class);
            context.startService(serviceIntent);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Starting the service again only queues another intent, because IntentService handles
        // intents one at a time.
        context.startService(new Intent(context, LoadWidgetFacesService.class));
    }

    /**
     * onHandleIntent runs on the IntentService worker thread, so the database reads and network
     * downloads below do not block the main thread.
     */
    public static class LoadWidgetFacesService extends IntentService {
        private DraletiaDbAdapter mDbAdapter;
        private AppWidgetManager mWidgetManager;
        private UserSettings mUserSettings;
        /**
         * Six matches the six slot pairs in determineFaceView. A larger value would send every
         * extra index into that method's default branch, which is slot 5.
         */
        private int MAX_NUMBER_OF_FACES_TO_LOAD = 6;

        public LoadWidgetFacesService() {
            super("LoadWidgetFacesService");
        }

        /**
         * Order matters: mDbAdapter must be set before checkLoggedIn, and readLatestFaceStatuses
         * sets mUserSettings, which addFacesToDisplay reads afterwards.
         */
        @Override
        public void onHandleIntent(Intent intent) {
            mDbAdapter = DraletiaDbAdapter.getInstance(this);

            ComponentName thisWidget = new ComponentName(this,
                    DraletiaWidgetProvider.class);

            mWidgetManager = AppWidgetManager.getInstance(this);

            RemoteViews views = setupBaseWidgetViews(this);
            if (checkLoggedIn()) {
                List<FaceStatus> faceStatusList = readLatestFaceStatuses(MAX_NUMBER_OF_FACES_TO_LOAD);

                views = displayLatestFaces(views, faceStatusList);
            } else {
                views = showLoginMessage(views);
            }

            // The ComponentName covers every instance of this provider, so all placed widgets
            // receive the same views.
            mWidgetManager.updateAppWidget(thisWidget, views);
        }

        private boolean checkLoggedIn() {
            return mDbAdapter.getLoginUser() != null;
        }

        /**
         * Chooses public or own statuses from the stored settings, keeps the settings in
         * mUserSettings for later use, and closes the cursor after copying each row. The result is
         * never null; an empty cursor gives an empty list.
         */
        private List<FaceStatus> readLatestFaceStatuses(int numToLoad) {
            List<FaceStatus> latestStatusesForWidget = new ArrayList<FaceStatus>(1);
            Cursor latestStatusDataCursor;
            mUserSettings = mDbAdapter.readUserSettings();

            if(mUserSettings.getWidgetFaceType().equals(UserSettings.FaceType.PUBLIC)) {
                latestStatusDataCursor = mDbAdapter.fetchLatestPublicStatuses(numToLoad);
            }
            else {
                latestStatusDataCursor = mDbAdapter.fetchLatestStatuses(numToLoad);
            }
            while (latestStatusDataCursor.moveToNext()) {
                latestStatusesForWidget.add(HomeFacesImageAdapter.populateFaceStatus(latestStatusDataCursor));
            }
            latestStatusDataCursor.close();
            return latestStatusesForWidget;
        }

        /**
         * A non-empty list fills the slots and shows the face list; an empty list shows the empty
         * message instead.
         */
        private RemoteViews displayLatestFaces(RemoteViews views, List<FaceStatus> faceStatusList) {
            if (faceStatusList != null) {
                if (faceStatusList.size() > 0) {
                    addFacesToDisplay(views, faceStatusList);

                    views = showFaceList(views);
                } else {
                    views = showEmptyMessage(views);
                }
            } else {
                // TODO: Show login if no cookie exists
                views = showLoginMessage(views);
            }
            return views;
        }

        /**
         * Walks all six slots. A slot with a loaded bitmap gets the image and a click intent;
         * slots past the list length are hidden. A face whose bitmap could not be loaded leaves
         * its slot's views as they already were.
         */
        private RemoteViews addFacesToDisplay(RemoteViews views, List<FaceStatus> faceStatusList) {
            int length = faceStatusList.size();

            FaceStatus status;
            Bitmap face;
            Intent faceViewIntent;
            int imageViewId;

            // One Intent object is reused for every slot; attachClickHandlerToFace changes its
            // data and position extra before each PendingIntent is created.
            if(mUserSettings.getWidgetFaceType().equals(UserSettings.FaceType.PUBLIC)) {
                faceViewIntent = new Intent(this, PublicFaceViewer.class);
            }
            else {
                faceViewIntent = new Intent(this, FaceViewer.class);
            }

            for (int i = 0; i < MAX_NUMBER_OF_FACES_TO_LOAD; i++) {
                if (i < length) {
                    status = faceStatusList.get(i);

                    // The cache is checked first, and a download happens only on a miss.
                    face = FaceCache.getCachedFace(getApplicationContext(), status.getImageFileName(), null, 1);
                    if(face == null) {
                        face = downloadFaceBitmap(status);
                    }

                    if (face != null) {
                        imageViewId = determineFaceView(views, status, i);
                        views.setImageViewBitmap(imageViewId, face);
                        attachClickHandlerToFace(views, i, imageViewId, faceViewIntent);
                    }
                }
                else {
                    imageViewId = determineFaceView(views, null, i);
                    views.setViewVisibility(imageViewId, View.GONE);
                }
            }
            return views;
        }

        /**
         * Downloads to a file named from the status id plus FILE_EXT_IMAGE, then reads the bitmap
         * back through FaceCache using the status image file name. The stream serves only as a
         * success signal and is closed right away. Returns null when the download fails.
         */
        private Bitmap downloadFaceBitmap(FaceStatus status) {
            Bitmap face;
            Context ctx = getApplicationContext();
            FileInputStream fis;
            fis = FileDownloader.loadImageFile(ctx,
                                               status.getId() + DraletiaConstants.FILE_EXT_IMAGE,
                                               status.getImageURL());
            if(fis != null) {
                try {
                    face = FaceCache.getCachedFace(ctx, status.getImageFileName(), null, 1);
                }
                finally {
                    if(fis != null) {
                        try {
                            fis.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                if(fis != null) {
                    try {
                        fis.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                face = null;
            }
            return face;
        }

        private void attachClickHandlerToFace(RemoteViews views, int i, int imageViewId, Intent faceViewIntent) {
            // A different data URI per slot, such as "something0" and "something1", makes each
            // Intent unequal under Intent.filterEquals. Without it, the PendingIntents with
            // request code 0 would collapse into one carrying a single position.
            faceViewIntent.setData(Uri.fromParts("file", "something", "something"+i));

            faceViewIntent.putExtra(DraletiaConstants.POSITION_KEY, i);

            PendingIntent pendingViewIntent = PendingIntent.getActivity(this, 0, faceViewIntent, 0);

            views.setOnClickPendingIntent(imageViewId, pendingViewIntent);
        }

        /**
         * Maps a slot index to one of its two ImageViews: the "_h" view when the status has new
         * responses, the plain view otherwise. The chosen view is shown, its partner is hidden,
         * and the chosen id is returned. A null status selects the plain view, which is how unused
         * slots get hidden.
         */
        private int determineFaceView(RemoteViews views, FaceStatus status, int i) {
            boolean newResponses;

            if (status != null) {
                newResponses = status.isHasNewResponses();
            } else {
                newResponses = false;
            }
            switch (i) {
                case 0:
                    int face0Id;
                    if (newResponses) {
                        views.setViewVisibility(R.id.face_list_pic_0_h, View.VISIBLE);
                        views.setViewVisibility(R.id.face_list_pic_0, View.GONE);
                        face0Id = R.id.face_list_pic_0_h;
                    } else {
                        views.setViewVisibility(R.id.face_list_pic_0, View.VISIBLE);
                        views.setViewVisibility(R.id.face_list_pic_0_h, View.GONE);
                        face0Id = R.id.face_list_pic_0;
                    }
                    return face0Id;
                case 1:
                    int face1Id;
                    if (newResponses) {
                        views.setViewVisibility(R.id.face_list_pic_1_h, View.VISIBLE);
                        views.setViewVisibility(R.id.face_list_pic_1, View.GONE);
                        face1Id = R.id.face_list_pic_1_h;
                    } else {
                        views.setViewVisibility(R.id.face_list_pic_1, View.VISIBLE);
                        views.setViewVisibility(R.id.face_list_pic_1_h, View.GONE);
                        face1Id = R.id.face_list_pic_1;
                    }
                    return face1Id;
                case 2:
                    int face2Id;
                    if (newResponses) {
                        views.setViewVisibility(R.id.face_list_pic_2_h, View.VISIBLE);
                        views.setViewVisibility(R.id.face_list_pic_2, View.GONE);
                        face2Id = R.id.face_list_pic_2_h;
                    } else {
                        views.setViewVisibility(R.id.face_list_pic_2, View.VISIBLE);
                        views.setViewVisibility(R.id.face_list_pic_2_h, View.GONE);
                        face2Id = R.id.face_list_pic_2;
                    }
                    return face2Id;
                case 3:
                    int face3Id;
                    if (newResponses) {
                        views.setViewVisibility(R.id.face_list_pic_3_h, View.VISIBLE);
                        views.setViewVisibility(R.id.face_list_pic_3, View.GONE);
                        face3Id = R.id.face_list_pic_3_h;
                    } else {
                        views.setViewVisibility(R.id.face_list_pic_3, View.VISIBLE);
                        views.setViewVisibility(R.id.face_list_pic_3_h, View.GONE);
                        face3Id = R.id.face_list_pic_3;
                    }
                    return face3Id;
                case 4:
                    int face4Id;
                    if (newResponses) {
                        views.setViewVisibility(R.id.face_list_pic_4_h, View.VISIBLE);
                        views.setViewVisibility(R.id.face_list_pic_4, View.GONE);
                        face4Id = R.id.face_list_pic_4_h;
                    } else {
                        views.setViewVisibility(R.id.face_list_pic_4, View.VISIBLE);
                        views.setViewVisibility(R.id.face_list_pic_4_h, View.GONE);
                        face4Id = R.id.face_list_pic_4;
                    }
                    return face4Id;
                default:
                    int face5Id;
                    if (newResponses) {
                        views.setViewVisibility(R.id.face_list_pic_5_h, View.VISIBLE);
                        views.setViewVisibility(R.id.face_list_pic_5, View.GONE);
                        face5Id = R.id.face_list_pic_5_h;
                    } else {
                        views.setViewVisibility(R.id.face_list_pic_5, View.VISIBLE);
                        views.setViewVisibility(R.id.face_list_pic_5_h, View.GONE);
                        face5Id = R.id.face_list_pic_5;
                    }
                    return face5Id;
            }
        }

        /**
         * The widget has three mutually exclusive sections, and each of these helpers makes
         * exactly one of them visible.
         */
        private RemoteViews showFaceList(RemoteViews views) {
            views.setViewVisibility(R.id.widget_login_message, View.GONE);
            views.setViewVisibility(R.id.widget_empty_message, View.GONE);
            views.setViewVisibility(R.id.widget_face_list, View.VISIBLE);
            return views;
        }

        private RemoteViews showEmptyMessage(RemoteViews views) {
            views.setViewVisibility(R.id.widget_face_list, View.GONE);
            views.setViewVisibility(R.id.widget_login_message, View.GONE);
            views.setViewVisibility(R.id.widget_empty_message, View.VISIBLE);
            return views;
        }

        /**
         * A fresh RemoteViews is inflated on every run, so no state from earlier updates carries
         * over. Both PendingIntents use request code 0, but their target activities differ, so
         * they stay distinct.
         */
        private RemoteViews setupBaseWidgetViews(Context context) {
            // Build Intents
            Intent starterIntent = new Intent(context, Starter.class);
            PendingIntent pendingStarterIntent = PendingIntent.getActivity(context, 0, starterIntent, 0);
            Intent postIntent = new Intent(context, PostFace.class);
            PendingIntent pendingPostIntent = PendingIntent.getActivity(context, 0, postIntent, 0);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.draletia_widget);

            // Attach on-click listeners to the logo and post buttons
            views.setOnClickPendingIntent(R.id.draletia_logo_button, pendingStarterIntent);
            views.setOnClickPendingIntent(R.id.post_face_button, pendingPostIntent);
            return views;
        }

        /**
         * Shown whenever no login user is stored.
         */
        private RemoteViews showLoginMessage(RemoteViews views) {
            views.setViewVisibility(R.id.widget_empty_message, View.GONE);
            views.setViewVisibility(R.id.widget_face_list, View.GONE);
            views.setViewVisibility(R.id.widget_login_message, View.VISIBLE);
            return views;
        }
    }
}
