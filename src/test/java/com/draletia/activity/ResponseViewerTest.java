/*
 * Follows a face response from the refresh that marks it new, through the grid highlight and the
 * response viewer that marks it read, to the notification that leads to the newest face with new
 * responses. Data is made on the test server and pulled in by running the refresh services. The
 * helpers tap the first entry of a viewer's response grid and fetch the new-response notification
 * by its fixed id.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.multipart.StringPart;
import com.draletia.service.FriendsRefreshService;
import com.draletia.service.HisStatusRefreshService;
import com.draletia.service.HomeChainingRefreshService;
import com.draletia.service.MyStatusRefreshService;
import com.draletia.service.StatusRefreshService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ResponseViewerTest extends ServerTestCase {

	private Intent tapResponse(BaseFaceViewer viewer) {
		GridView responses = (GridView) viewer.findViewById(R.id.gridview);
		// Asserting the pane is shown first makes a hidden pane fail here rather than at the tap.
		assertTrue(viewer.findViewById(R.id.face_responses_pane).isShown());
		responses.performItemClick(null, 0, 0);
		return shadowOf(viewer).getNextStartedActivity();
	}

	private Notification responseNotification() {
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(StatusRefreshService.NOTIFICATION_ID_NEW_FACE_RESPONSE);
	}

	@Test
	public void viewingANewResponseClearsItHereAndOnTheServer() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		befriend(ann, bob);
		String face = postFaceOnServer(ann, "Mine", false);
		serverCall(bob, R.string.post_face_response_url, picture(), new StringPart("statusId", face));
		sendBroadcastAndRun(new Intent(FriendsRefreshService.ACTION_REFRESH_STRING), FriendsRefreshService.class);
		Intent myRefresh = new Intent(MyStatusRefreshService.ACTION_REFRESH_STRING).putExtra("targetId", ann);
		sendBroadcastAndRun(myRefresh, MyStatusRefreshService.class);
		DraletiaDbAdapter db = DraletiaDbAdapter.getInstance(context());
		// Index 0 means the first of Ann's faces has an unread response; -1 later means none has.
		assertEquals(0, db.fetchLatestMyStatusIndexWithNewResponses());

		MyFaceViewer faces = Robolectric.buildActivity(MyFaceViewer.class).setup().get();
		GridView grid = (GridView) faces.findViewById(R.id.gridview);
		// The view made while the response is still new is kept so it can be passed back as a
		// reused view after the response is read.
		View shownNew = grid.getAdapter().getView(0, null, grid);
		Intent open = tapResponse(faces);
		assertEquals(MyFaceResponseViewer.class.getName(), open.getComponent().getClassName());
		MyFaceResponseViewer viewer = Robolectric.buildActivity(MyFaceResponseViewer.class, open).setup().get();
		assertEquals("Bob Lee's Face Response", text(viewer, R.id.face_viewer_title));
		// Opening the response viewer must clear is_new for that face's responses in the local
		// table.
		Cursor responses = db.fetchMyFaceResponses(face);
		responses.moveToFirst();
		assertEquals(0, responses.getInt(responses.getColumnIndexOrThrow("is_new")));
		responses.close();
		assertEquals(-1, db.fetchLatestMyStatusIndexWithNewResponses());
		// A reused view loses the highlight once the response is read.
		grid = (GridView) Robolectric.buildActivity(MyFaceViewer.class).setup().get().findViewById(R.id.gridview);
		assertEquals(0xffd0d0d0, ((ColorDrawable) grid.getAdapter().getView(0, shownNew, grid).getBackground()).getColor());

		// Each refresh reads the server's state again, so repeating it until no face is marked new
		// confirms the read mark also reached the server, however long that takes.
		waitFor(() -> {
			sendBroadcastAndRun(myRefresh, MyStatusRefreshService.class);
			return db.fetchLatestMyStatusIndexWithNewResponses() == -1;
		});
	}

	@Test
	public void eachFaceViewerOpensItsOwnResponseViewer() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		befriend(ann, bob);
		String face = postFaceOnServer(bob, "Public", true);
		serverCall(newUser("Cat"), R.string.post_face_response_url, picture(), new StringPart("statusId", face));
		sendBroadcastAndRun(new Intent(HomeChainingRefreshService.ACTION_REFRESH_STRING), HomeChainingRefreshService.class);
		sendBroadcastAndRun(new Intent(HisStatusRefreshService.ACTION_REFRESH_STRING).putExtra("targetId", bob),
				HisStatusRefreshService.class);

		// Each face viewer is paired with the response viewer its tap must start; every pair shows
		// Cat's response to Bob's public face.
		Class<?>[][] pairs = {{FaceViewer.class, FaceResponseViewer.class}, {PublicFaceViewer.class, PublicFaceResponseViewer.class},
				{HisFaceViewer.class, HisFaceResponseViewer.class}};
		for (Class<?>[] pair : pairs) {
			@SuppressWarnings("unchecked")
			BaseFaceViewer viewer = Robolectric.buildActivity((Class<BaseFaceViewer>) pair[0]).setup().get();
			Intent open = tapResponse(viewer);
			assertEquals(pair[1].getName(), open.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			FaceResponseViewer responseViewer = Robolectric.buildActivity((Class<FaceResponseViewer>) pair[1], open).setup().get();
			assertEquals("Cat's Face Response", text(responseViewer, R.id.face_viewer_title));
		}
	}

	@Test
	public void newResponsesAreNotifiedAndTheTapOpensTheNewestSuchFace() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		befriend(ann, bob);
		String first = postFaceOnServer(ann, "First", false);
		// The pause of over a second gives First an earlier time than Second and Third.
		Thread.sleep(1100);
		String second = postFaceOnServer(ann, "Second", false);
		postFaceOnServer(ann, "Third", false);
		serverCall(bob, R.string.post_face_response_url, picture(), new StringPart("statusId", first));
		sendBroadcastAndRun(new Intent(StatusRefreshService.ACTION_REFRESH_STRING), StatusRefreshService.class);
		// One face with new responses gives the singular text; the second answered face below
		// switches it to the plural.
		assertEquals("1 face has new responses", shadowOf(responseNotification()).getContentText());

		serverCall(bob, R.string.post_face_response_url, picture(), new StringPart("statusId", second));
		sendBroadcastAndRun(new Intent(StatusRefreshService.ACTION_REFRESH_STRING), StatusRefreshService.class);
		Notification notification = responseNotification();
		assertEquals("2 faces have new responses", shadowOf(notification).getContentText());
		// The notification's tap starts GoToNewestFaceResponse, which only forwards to a viewer
		// and finishes.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		GoToNewestFaceResponse goTo = Robolectric.buildActivity(GoToNewestFaceResponse.class, tap).setup().get();
		Intent open = shadowOf(goTo).getNextStartedActivity();
		assertEquals(FaceViewer.class.getName(), open.getComponent().getClassName());
		// Second is the newest face with a new response; position 1 fits a list ordered newest
		// first, Third at 0 and Second at 1.
		assertEquals(1, open.getIntExtra("pos", -1));
		assertTrue(goTo.isFinishing());

		// His faces point at his viewer.
		sendBroadcastAndRun(new Intent(HisStatusRefreshService.ACTION_REFRESH_STRING).putExtra("targetId", ann),
				HisStatusRefreshService.class);
		tap = shadowOf(responseNotification().contentIntent).getSavedIntent();
		assertEquals(GoToNewestHisFaceResponse.class.getName(), tap.getComponent().getClassName());
		open = shadowOf(Robolectric.buildActivity(GoToNewestHisFaceResponse.class, tap).setup().get()).getNextStartedActivity();
		assertEquals(HisFaceViewer.class.getName(), open.getComponent().getClassName());

		// With none left, the tap just closes.
		DraletiaDbAdapter.getInstance(context()).deleteAllStatuses();
		goTo = Robolectric.buildActivity(GoToNewestFaceResponse.class, tap).setup().get();
		// A null next activity shows the forwarder launched nothing before finishing.
		assertEquals(null, shadowOf(goTo).getNextStartedActivity());
		assertTrue(goTo.isFinishing());
	}
}
