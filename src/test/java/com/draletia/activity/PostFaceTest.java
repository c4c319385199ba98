/*
 * Drives PostFace: a picture must be taken before posting is enabled, and a face can carry a
 * caption, public flags and an audio clip. It also checks gallery cropping, retaking, and
 * uploading through PostFaceService, judged by server counts and the post notification. Every test
 * logs in as Ann and opens a new PostFace first; tests rebuild it for a second post.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.multipart.StringPart;
import com.draletia.service.HomeChainingRefreshService;
import com.draletia.service.PostFaceService;
import com.draletia.util.DraletiaConstants;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PostFaceTest extends ServerTestCase {

	private PostFace postFace;

	@Before
	public void logInAndOpen() throws Exception {
		logInAs("Ann");
		postFace = Robolectric.buildActivity(PostFace.class).setup().get();
	}

	/**
	 * Reads the post service's notification, whose content text reports whether the upload
	 * succeeded.
	 */
	private Notification postNotification() {
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(PostFaceService.NOTIFICATION_ID_POST_FACE);
	}

	@Test
	public void pictureAndCaptionAreUploadedAndHomeIsRefreshed() throws Exception {
		// Posting stays disabled until a picture is taken.
		assertFalse(postFace.findViewById(R.id.post_new_status_button).isEnabled());
		takePicture(postFace);
		assertTrue(postFace.findViewById(R.id.post_new_status_button).isEnabled());
		postFace.findViewById(R.id.text_button).performClick();
		((EditText) postFace.findViewById(R.id.post_face_text_field)).setText("Sunny day");
		postFace.findViewById(R.id.make_public_text).performClick();
		((CheckBox) postFace.findViewById(R.id.allow_public_responses_checkbox)).setChecked(true);
		postFace.findViewById(R.id.post_new_status_button).performClick();
		// Posting closes the activity and leaves the upload to the service it starts.
		assertTrue(postFace.isFinishing());

		Intent posted = shadowOf(context()).getNextStartedService();
		// The controller is kept so the same service instance can handle the second post below.
		IntentServiceController<PostFaceService> service = Robolectric.buildIntentService(PostFaceService.class, posted).create().handleIntent();
		// The post intent names the home refresh action, and the refresh service is started once
		// the upload ends.
		assertEquals("com.draletia.action.ACTION_REFRESH_ACTIVITY_HOME", posted.getStringExtra("post-intent"));
		assertEquals(1, server.faceCount());
		// One face and one file: the picture only, since no clip was recorded.
		assertEquals(1, server.fileCount());
		assertEquals(context().getString(R.string.notification_post_face_status_expanded_successful),
				shadowOf(postNotification()).getContentText());
		Intent refresh = shadowOf(context()).getNextStartedService();
		assertEquals(HomeChainingRefreshService.class.getName(), refresh.getComponent().getClassName());

		// A second post to the same service sends only its own parts.
		postFace = Robolectric.buildActivity(PostFace.class).setup().get();
		takePicture(postFace);
		postFace.findViewById(R.id.post_new_status_button).performClick();
		Intent second = shadowOf(context()).getNextStartedService();
		// onHandleIntent is protected, so it is called by reflection on the instance that already
		// handled the first intent.
		ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent", ClassParameter.from(Intent.class, second));
		assertEquals(2, server.faceCount());
		long ann = server.userIdByEmail("ann@example.com");
		// Only the first post was made public, so the public list holds one face, not two.
		assertEquals(1, serverCall(ann, R.string.public_faces_url, new StringPart("limit", "10")).getChildNodes().getLength());
	}

	@Test
	public void recordedClipGoesWithThePictureUnlessRemoved() throws Exception {
		takePicture(postFace);
		// The clip path is PostFace's audio file in public storage; bytes are written there
		// between mic and stop so the file exists when recording stops.
		String clip = DraletiaConstants.getPublicStorageDirectory(context()) + "/" + PostFace.AUDIO_FILENAME;
		postFace.findViewById(R.id.mic_button).performClick();
		new FileOutputStream(clip).write(new byte[] {1, 2, 3, 4});
		postFace.findViewById(R.id.stop_button).performClick();
		assertTrue(postFace.findViewById(R.id.play_button).isShown());

		// The shadow player needs media info for the clip before play is pressed; it lasts 5000
		// ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(5000, 0));
		postFace.findViewById(R.id.play_button).performClick();
		postFace.findViewById(R.id.record_again_button).performClick();
		assertTrue(postFace.findViewById(R.id.stop_button).isShown());
		// Recording again restarts with a 5 second countdown.
		assertEquals("Recording (5 secs left)", text(postFace, R.id.optional_label));
		// Idling 6 s lets the countdown run out, so recording stops by itself and play shows
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(postFace.findViewById(R.id.play_button).isShown());
		postFace.findViewById(R.id.post_new_status_button).performClick();
		runService(PostFaceService.class);
		// Two files: the picture and the clip.
		assertEquals(2, server.fileCount());

		postFace = Robolectric.buildActivity(PostFace.class).setup().get();
		takePicture(postFace);
		postFace.findViewById(R.id.mic_button).performClick();
		postFace.findViewById(R.id.stop_button).performClick();
		postFace.findViewById(R.id.remove_audio_button).performClick();
		assertTrue(postFace.findViewById(R.id.mic_button).isShown());
		postFace.findViewById(R.id.post_new_status_button).performClick();
		runService(PostFaceService.class);
		// Removing the clip leaves only the picture, so this post adds one file, making 3.
		assertEquals(3, server.fileCount());
	}

	@Test
	public void cancelledCropOrRetakeDisablesPostAndAFailedUploadIsNotified() throws Exception {
		postFace.findViewById(R.id.gallery_button).performClick();
		Intent gallery = shadowOf(postFace).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The gallery result starts a crop step next; cancelling it leaves no picture, so posting
		// stays disabled.
		shadowOf(postFace).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		shadowOf(postFace).receiveResult(shadowOf(postFace).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertFalse(postFace.findViewById(R.id.post_new_status_button).isEnabled());

		takePicture(postFace);
		postFace.findViewById(R.id.retake_button).performClick();
		// Retake discards the picture and brings the camera button back.
		assertFalse(postFace.findViewById(R.id.post_new_status_button).isEnabled());
		assertTrue(postFace.findViewById(R.id.camera_button).isShown());

		takePicture(postFace);
		postFace.findViewById(R.id.post_new_status_button).performClick();
		// The server is stopped after the post is queued but before the service runs, so the
		// upload fails and the failure text is shown.
		stopServer();
		runService(PostFaceService.class);
		assertEquals(context().getString(R.string.notification_post_face_status_expanded_failed),
				shadowOf(postNotification()).getContentText());
	}
}
