/*
 * Robolectric test of the widget built by DraletiaWidgetProvider and its LoadWidgetFacesService.
 * The WidgetHost shadow makes an update addressed to the provider reach every widget id, so the
 * widget made by createWidget shows what the service built. The test walks the widget's states.
 * With no login it shows a message plus logo and post buttons, and after login an empty message.
 * After a refresh, six public faces fill the list. With the setting PRIVATE, friends' faces
 * appear, and one with a new response takes the marked first slot. tap reads which activity and
 * position a view's PendingIntent would start.
 */
package com.draletia.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.activity.FaceViewer;
import com.draletia.activity.PostFace;
import com.draletia.activity.PublicFaceViewer;
import com.draletia.activity.Starter;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.UserSettings;
import com.draletia.multipart.StringPart;
import com.draletia.service.HomeChainingRefreshService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest extends ServerTestCase {

	/** The widget host's part that Robolectric leaves out: a provider's update reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@RealObject
		private AppWidgetManager manager;

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up every id created for this provider and updates each; with no widget created
			// the array is empty and nothing changes.
			manager.updateAppWidget(manager.getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Both fields are set at the start of the test; shown and tap read the views of this single
	 * widget.
	 */
	private ShadowAppWidgetManager widgets;

	private int widgetId;

	private void update() throws Exception {
		context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		// Views are checked only after LoadWidgetFacesService has run, since the broadcast alone
		// leads to that service.
		runService(DraletiaWidgetProvider.LoadWidgetFacesService.class);
	}

	private int shown(int id) {
		return widgets.getViewFor(widgetId).findViewById(id).getVisibility();
	}

	/** The activity that a tap on the view starts: RemoteViews keeps its PendingIntent in a tag. */
	private String tap(int id) throws Exception {
		// The tag key is a static field of the framework's internal R.id, read by reflection;
		// getInt(null) works because the field is static.
		int tag = Class.forName("com.android.internal.R$id").getField("pending_intent_tag").getInt(null);
		Intent started = shadowOf((PendingIntent) widgets.getViewFor(widgetId).findViewById(id).getTag(tag)).getSavedIntent();
		// A missing pos extra gives -1, so the logo button yields Starter@-1.
		return started.getComponent().getClassName() + "@" + started.getIntExtra("pos", -1);
	}

	@Test
	public void theWidgetShowsTheLatestFacesOrWhyNot() throws Exception {
		widgets = shadowOf(AppWidgetManager.getInstance(context()));
		widgetId = widgets.createWidget(DraletiaWidgetProvider.class, R.layout.draletia_widget);
		// Nobody is logged in yet, so the login message must be the one shown.
		update();
		assertEquals(View.VISIBLE, shown(R.id.widget_login_message));
		assertEquals(Starter.class.getName() + "@-1", tap(R.id.draletia_logo_button));
		assertEquals(PostFace.class.getName() + "@-1", tap(R.id.post_face_button));

		long ann = logInAs("Ann");
		update();
		assertEquals(View.VISIBLE, shown(R.id.widget_empty_message));

		long cat = newUser("Cat");
		// Seven public faces, one more than the six slots, so every slot must be filled.
		for (int i = 0; i < 7; i++) {
			postFaceOnServer(cat, "Face " + i, true);
		}
		context().sendBroadcast(new Intent(HomeChainingRefreshService.ACTION_REFRESH_STRING));
		runService(HomeChainingRefreshService.class);
		// The completed refresh updates the widget.
		runService(DraletiaWidgetProvider.LoadWidgetFacesService.class);
		// The list replaces the empty message once the refresh has completed and the widget has
		// reloaded.
		assertEquals(View.VISIBLE, shown(R.id.widget_face_list));
		int[] slots = {R.id.face_list_pic_0, R.id.face_list_pic_1, R.id.face_list_pic_2, R.id.face_list_pic_3,
				R.id.face_list_pic_4, R.id.face_list_pic_5};
		for (int slot : slots) {
			assertEquals(View.VISIBLE, shown(slot));
		}
		// Slot i passes i as pos, so the sixth slot gives 5.
		assertEquals(PublicFaceViewer.class.getName() + "@5", tap(R.id.face_list_pic_5));

		// Friends' faces, per the widget setting; one with new responses sits in its marked slot.
		long bob = newUser("Bob");
		befriend(ann, bob);
		String face = postFaceOnServer(ann, "Mine", false);
		// Bob's response to Ann's private face gives her a face with a response that is new to
		// her.
		serverCall(bob, R.string.post_face_response_url, picture(), new StringPart("statusId", face));
		DraletiaDbAdapter db = DraletiaDbAdapter.getInstance(context());
		UserSettings settings = db.readUserSettings();
		// PRIVATE makes the widget show the faces of Ann and her friends instead of public faces.
		settings.setWidgetFaceType(UserSettings.FaceType.PRIVATE);
		db.updateUserSettings(settings);
		context().sendBroadcast(new Intent(HomeChainingRefreshService.ACTION_REFRESH_STRING));
		runService(HomeChainingRefreshService.class);
		runService(DraletiaWidgetProvider.LoadWidgetFacesService.class);
		// Her one face sits in the marked variant of slot 0, while the plain slot 0 and slot 1
		// stay hidden.
		assertEquals(View.VISIBLE, shown(R.id.face_list_pic_0_h));
		assertEquals(View.GONE, shown(R.id.face_list_pic_0));
		assertEquals(View.GONE, shown(R.id.face_list_pic_1));
		// The marked slot opens FaceViewer rather than PublicFaceViewer, at position 0.
		assertEquals(FaceViewer.class.getName() + "@0", tap(R.id.face_list_pic_0_h));
	}
}
