/*
 * Checks the respond button on each face viewer: when it is offered, which responder class it
 * opens, the extras it carries, and that a finished response is uploaded and reported in a
 * notification. Faces and responses are created on the test server and pulled in by running the
 * refresh services before the viewers are built, so each viewer reads that local data.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.multipart.StringPart;
import com.draletia.service.HisPublicStatusRefreshService;
import com.draletia.service.HomeChainingRefreshService;
import com.draletia.service.MyStatusRefreshService;
import com.draletia.service.PostFaceResponseService;
import com.draletia.service.PostFaceService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RespondTest extends ServerTestCase {

	/**
	 * Returns the intent the respond button starts, or null when the button is not visible, so a
	 * test can assert that answering is not offered.
	 */
	private Intent respondButtonIntent(BaseFaceViewer viewer) {
		View respond = viewer.findViewById(R.id.post_face_response_button);
		if (respond.getVisibility() != View.VISIBLE) {
			return null;
		}
		respond.performClick();
		return shadowOf(viewer).getNextStartedActivity();
	}

	@Test
	public void respondingToAFriendsFaceUploadsTheResponse() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		befriend(ann, bob);
		String bobFace = postFaceOnServer(bob, "Bob here", false);
		// The chained home refresh brings Bob's friends-only face into the local data FaceViewer
		// reads.
		sendBroadcastAndRun(new Intent(HomeChainingRefreshService.ACTION_REFRESH_STRING), HomeChainingRefreshService.class);

		FaceViewer viewer = Robolectric.buildActivity(FaceViewer.class).setup().get();
		Intent respond = respondButtonIntent(viewer);
		assertEquals(FaceResponder.class.getName(), respond.getComponent().getClassName());
		// The responder learns which face it answers from the "status_id" extra.
		assertEquals(bobFace, respond.getStringExtra("status_id"));

		FaceResponder responder = Robolectric.buildActivity(FaceResponder.class, respond).setup().get();
		assertEquals("Bob Lee's Face", text(responder, R.id.friend_label));
		assertEquals(responder.getString(R.string.face_responder_title),
				text(responder, R.id.post_face_title));
		takePicture(responder);
		// Posting hands the picture to the upload service, run here by hand; afterwards the server
		// holds one response and the post notification reports success.
		responder.findViewById(R.id.post_new_status_button).performClick();
		runService(PostFaceResponseService.class);
		assertEquals(1, server.responseCount());
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(context().getString(R.string.notification_face_response_expanded_successful),
				shadowOf(shadowOf(manager).getNotification(PostFaceService.NOTIFICATION_ID_POST_FACE)).getContentText());
		runService(HomeChainingRefreshService.class);
	}

	@Test
	public void eachViewerOpensItsResponderOnlyWhereAnsweringIsAllowed() throws Exception {
		long ann = logInAs("Ann");
		long cat = newUser("Cat");
		postFaceOnServer(ann, "Mine", false);
		// Cat's first face is sent with only a type part, unlike the open face below, and Cat
		// answers it so its response grid has an entry to tap.
		String catClosed = serverCall(cat, R.string.post_server_url, picture(), new StringPart("type", "public")).getAttribute("id");
		serverCall(cat, R.string.post_face_response_url, picture(), new StringPart("statusId", catClosed));
		sendBroadcastAndRun(new Intent(MyStatusRefreshService.ACTION_REFRESH_STRING).putExtra("targetId", ann),
				MyStatusRefreshService.class);
		sendBroadcastAndRun(new Intent(HisPublicStatusRefreshService.ACTION_REFRESH_STRING).putExtra("targetId", cat),
				HisPublicStatusRefreshService.class);

		Intent mine = respondButtonIntent(Robolectric.buildActivity(MyFaceViewer.class).setup().get());
		assertEquals(MyFaceResponder.class.getName(), mine.getComponent().getClassName());
		// Cat's public face does not take public responses, and Cat is no friend.
		HisFaceViewer closed = Robolectric.buildActivity(HisFaceViewer.class).setup().get();
		assertEquals(null, respondButtonIntent(closed));
		// Nor from the viewer of its responses.
		((GridView) closed.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		Intent responses = shadowOf(closed).getNextStartedActivity();
		assertEquals(null, respondButtonIntent(Robolectric.buildActivity(HisFaceResponseViewer.class, responses).setup().get()));

		// This face is posted with the last argument true and, once Cat's statuses are refreshed
		// again, the viewer offers HisFaceResponder for it.
		String catOpen = postFaceOnServer(cat, "Talk to me", true);
		sendBroadcastAndRun(new Intent(HisPublicStatusRefreshService.ACTION_REFRESH_STRING).putExtra("targetId", cat),
				HisPublicStatusRefreshService.class);
		Intent his = respondButtonIntent(Robolectric.buildActivity(HisFaceViewer.class).setup().get());
		assertEquals(HisFaceResponder.class.getName(), his.getComponent().getClassName());
		assertEquals(catOpen, his.getStringExtra("status_id"));
		// The "public" extra set here is what the responder is built from when it shows the public
		// hint and the "Cat's Public Face" label.
		assertTrue(his.getBooleanExtra("public", false));
		FaceResponder responder = Robolectric.buildActivity(HisFaceResponder.class, his).setup().get();
		assertTrue(responder.findViewById(R.id.face_responder_public_hint).isShown());
		assertEquals("Cat's Public Face", text(responder, R.id.friend_label));
	}
}
