/*
 * Checks the menu a long press on a face opens: which options it lists for one's own face, a
 * friend's, a stranger's, a response and a message, and what each option does on the server and in
 * the database. longPress builds the menu from the intent the grid starts, options reads its
 * labels, choose clicks one, and confirm also accepts the prompt and waits for the menu to finish.
 * Services run only when a test runs them, so each test refreshes the screen it reads before
 * pressing a face.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.multipart.StringPart;
import com.draletia.service.FriendsRefreshService;
import com.draletia.service.HomeChainingRefreshService;
import com.draletia.service.MessagesRefreshService;
import com.draletia.service.MyStatusRefreshService;
import com.draletia.service.PublicStatusRefreshService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FaceContextTest extends ServerTestCase {

	/** Long-presses the face at the position and opens the menu that the screen asks for. */
	private FaceContextDialog longPress(Activity screen, int gridId, int position) {
		AdapterView<?> grid = (AdapterView<?>) screen.findViewById(gridId);
		// The adapter makes the item view itself, so the listener sees a real face view; position
		// also serves as the id.
		View face = grid.getAdapter().getView(position, null, grid);
		grid.getOnItemLongClickListener().onItemLongClick(grid, face, position, position);
		// The long press only starts FaceContextDialog, so the test builds that activity from the
		// started intent and it carries the grid's extras.
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(FaceContextDialog.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(FaceContextDialog.class, open).setup().get();
	}

	private List<String> options(FaceContextDialog menu) {
		AdapterView<?> list = (AdapterView<?>) menu.findViewById(R.id.face_context_listview);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Labels come in adapter order, each read through the item's toString.
			labels.add(list.getAdapter().getItem(i).toString());
		}
		return labels;
	}

	private void choose(FaceContextDialog menu, String label) {
		AdapterView<?> list = (AdapterView<?>) menu.findViewById(R.id.face_context_listview);
		// A label that is not listed gives -1 from indexOf.
		int position = options(menu).indexOf(label);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private void answerYes() {
		// Presses the positive button of the latest dialog, then idles so that whatever its click
		// handler posted runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses an option that asks first, says yes, and waits for the menu to close. */
	private void confirm(FaceContextDialog menu, String label) throws Exception {
		choose(menu, label);
		answerYes();
		// Waiting for isFinishing lets the background delete or update complete first.
		waitFor(() -> menu.isFinishing());
	}

	private MyFacesViewer myFaces(long userId) throws Exception {
		// Set up before the broadcast so that its refresh has a screen to fill; here targetId is a
		// long, while the his-faces intents send a string.
		MyFacesViewer screen = Robolectric.buildActivity(MyFacesViewer.class).setup().get();
		sendBroadcastAndRun(new Intent(MyStatusRefreshService.ACTION_REFRESH_STRING).putExtra("targetId", userId),
				MyStatusRefreshService.class);
		return screen;
	}

	private Home refreshedHome() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.startBackgroundRefresh();
		// Runs the chaining service the background refresh started, so the home grids hold the
		// server's faces.
		runService(HomeChainingRefreshService.class);
		return home;
	}

	@Test
	public void ownFaceOptionsUpdateShareAndDeleteIt() throws Exception {
		long ann = logInAs("Ann");
		postFaceOnServer(ann, "Mine", true);
		MyFacesViewer screen = myFaces(ann);
		FaceContextDialog menu = longPress(screen, R.id.my_faces_grid, 0);
		// One's own public face with public responses on offers all five options, in this order.
		assertEquals(Arrays.asList("Share this face", "Make private", "Stop public responses", "Delete this face",
				"See your faces"), options(menu));

		choose(menu, "Share this face");
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		// The share intent is wrapped in a chooser under EXTRA_INTENT, and its text begins with
		// the server's base URL.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(server.getBaseUrl()));
		assertEquals("Ann Lee shared a face with you", share.getStringExtra(Intent.EXTRA_SUBJECT));

		menu = longPress(screen, R.id.my_faces_grid, 0);
		// This option has no prompt; the menu finishes by itself.
		choose(menu, "Stop public responses");
		// A separate local is needed because the lambda cannot capture menu, which is reassigned.
		FaceContextDialog stopping = menu;
		waitFor(() -> stopping.isFinishing());
		// The menu's result is handed back to the screen by hand, and the screen then starts
		// MyStatusRefreshService, which runService waits for.
		shadowOf(screen).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), null);
		runService(MyStatusRefreshService.class);
		menu = longPress(screen, R.id.my_faces_grid, 0);
		// After the refresh the toggle offers the opposite choice.
		assertTrue(options(menu).contains("Allow public responses"));

		confirm(menu, "Make private");
		// A rebuilt screen and a new refresh show the face as private.
		screen = myFaces(ann);
		menu = longPress(screen, R.id.my_faces_grid, 0);
		// A private face loses the privacy and response options.
		assertEquals(Arrays.asList("Share this face", "Delete this face", "See your faces"), options(menu));

		choose(menu, "See your faces");
		// Opens with tabIdx 2, the same tab that searching for oneself opens in FriendsTest.
		assertEquals(2, shadowOf(menu).getNextStartedActivity().getIntExtra("tabIdx", -1));
		menu = longPress(screen, R.id.my_faces_grid, 0);
		confirm(menu, "Delete this face");
		// Deleting removes the face on the server and the local my-status row.
		assertEquals(0, server.faceCount());
		assertEquals(0, count(DraletiaDbAdapter.getInstance(context()).fetchAllMyStatuses()));
	}

	@Test
	public void aFriendsFaceOffersAMessageAndDeletingTheFriend() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		befriend(ann, bob);
		// Bob's face is private, yet it reaches Ann's home grid because they are friends.
		postFaceOnServer(bob, "Bob here", false);
		Home home = refreshedHome();
		FaceContextDialog menu = longPress(home, R.id.gridview, 0);
		assertEquals(Arrays.asList("Share this face", "See Bob's faces", "Send Bob a private face", "Delete friend",
				"Report this face"), options(menu));

		choose(menu, "Send Bob a private face");
		// PostMessage is built from the intent the menu started, so it opens with Bob already
		// chosen.
		ActivityController<PostMessage> post = Robolectric.buildActivity(PostMessage.class, shadowOf(menu).getNextStartedActivity()).setup();
		assertEquals("Bob Lee", text(post.get(), R.id.friend_label));
		// A removed friend stays removed when the screen is made again.
		post.get().findViewById(R.id.friend_delete).performClick();
		// recreate takes the screen through a configuration change.
		post.recreate();
		// With the friend removed, the choose-friend button shows again.
		assertTrue(post.get().findViewById(R.id.choose_friend_button).isShown());

		menu = longPress(home, R.id.gridview, 0);
		choose(menu, "See Bob's faces");
		assertEquals(HisFacesViewer.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		menu = longPress(home, R.id.gridview, 0);
		confirm(menu, "Delete friend");
		// Deleting the friend ends the friendship on the server.
		assertFalse(server.areFriends(ann, bob));
	}

	@Test
	public void aStrangersFaceOffersFriendshipAndHidingAndOwnFacesLetResponsesAndMessagesGo() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		long cat = newUser("Cat");
		befriend(ann, bob);
		// Cat is no friend of Ann's, so her public face lands on the public grid.
		postFaceOnServer(cat, "Cat here", true);
		Home home = refreshedHome();
		FaceContextDialog menu = longPress(home, R.id.public_faces_grid, 0);
		assertEquals(Arrays.asList("Share this face", "See Cat's faces", "Ask Cat to be friends", "Hide this person",
				"Report this face"), options(menu));
		choose(menu, "Ask Cat to be friends");
		assertEquals(FriendAsker.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		menu = longPress(home, R.id.public_faces_grid, 0);
		// After hiding Cat, a public refresh stores none of her faces; hers was the only one, so
		// the table ends up empty.
		confirm(menu, "Hide this person");
		sendBroadcastAndRun(new Intent(PublicStatusRefreshService.ACTION_REFRESH_STRING), PublicStatusRefreshService.class);
		assertEquals(0, count(DraletiaDbAdapter.getInstance(context()).fetchAllPublicStatuses()));

		// A response to one's own face, and a message received, can be deleted.
		String face = postFaceOnServer(ann, "Mine", true);
		// Cat answers Ann's new face, and statusId ties the response to it.
		serverCall(cat, R.string.post_face_response_url, picture(), new StringPart("statusId", face));
		// Only the refresh matters here; the returned screen is not used.
		myFaces(ann);
		MyFaceViewer viewer = Robolectric.buildActivity(MyFaceViewer.class).setup().get();
		menu = longPress(viewer, R.id.gridview, 0);
		assertTrue(options(menu).contains("Delete this response"));
		confirm(menu, "Delete this response");
		// Deleting the response removes it on the server.
		assertEquals(0, server.responseCount());

		// Bob sends Ann a private face as a message.
		serverCall(bob, R.string.post_message_url, picture(), new StringPart("friendId", Long.toString(ann)));
		MessagesViewer messages = Robolectric.buildActivity(MessagesViewer.class).setup().get();
		sendBroadcastAndRun(new Intent(MessagesRefreshService.ACTION_REFRESH_STRING), MessagesRefreshService.class);
		sendBroadcastAndRun(new Intent(FriendsRefreshService.ACTION_REFRESH_STRING), FriendsRefreshService.class);
		menu = longPress(messages, R.id.messages_grid, 0);
		assertEquals(Arrays.asList("See Bob's faces", "Send Bob a private face", "Delete this face", "Delete friend",
				"Report this face"), options(menu));
		confirm(menu, "Delete this face");
		// Cat's and Ann's faces remain once Bob's message goes: three faces minus one gives 2.
		assertEquals(2, server.faceCount());
	}

	@Test
	public void reportingSendsTheReasonAndReturnsFlagged() throws Exception {
		logInAs("Ann");
		postFaceOnServer(newUser("Cat"), "Cat here", true);
		Home home = refreshedHome();
		FaceContextDialog menu = longPress(home, R.id.public_faces_grid, 0);
		choose(menu, "Report this face");
		Intent report = shadowOf(menu).getNextStartedActivity();
		FlagFaceDialog flag = Robolectric.buildActivity(FlagFaceDialog.class, report).setup().get();
		Spinner reasons = (Spinner) flag.findViewById(R.id.reason_spinner);
		// The spinner lists exactly the flag_reasons array.
		assertEquals(flag.getResources().getStringArray(R.array.flag_reasons).length, reasons.getAdapter().getCount());
		flag.findViewById(R.id.flag_face_dialog_terms_text).performClick();
		assertEquals(TermsViewer.class.getName(), shadowOf(flag).getNextStartedActivity().getComponent().getClassName());

		flag.findViewById(R.id.ok_button).performClick();
		// Polls for the flagged dialog, matched by its title, since the report is posted in the
		// background.
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing()
					&& flag.getString(R.string.face_flagged_dialog_title).equals(shadowOf(dialog).getTitle().toString());
		});
		assertEquals(1, server.reportCount());
		answerYes();
		// The flag screen's result is handed to the menu by hand; on it the menu finishes and
		// passes the same code on.
		assertEquals(FlagFaceDialog.RESULT_CODE_FACE_FLAGGED, shadowOf(flag).getResultCode());
		shadowOf(menu).receiveResult(report, FlagFaceDialog.RESULT_CODE_FACE_FLAGGED, null);
		assertTrue(menu.isFinishing());
		assertEquals(FlagFaceDialog.RESULT_CODE_FACE_FLAGGED, shadowOf(menu).getResultCode());

		// A second flag screen is built from the same intent, and stopping the server makes its
		// report fail.
		FlagFaceDialog failing = Robolectric.buildActivity(FlagFaceDialog.class, report).setup().get();
		stopServer();
		failing.findViewById(R.id.ok_button).performClick();
		// A failure shows a toast and leaves the screen open; only cancel closes it.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(failing.isFinishing());
		failing.findViewById(R.id.cancel_button).performClick();
		assertTrue(failing.isFinishing());
	}

	@Test
	public void loggedOutSharingGoesOutReportingAsksForALoginAndRefusalsKeepTheData() throws Exception {
		postFaceOnServer(newUser("Cat"), "Cat here", true);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// The Login screen starts the public refresh itself, and running it fills the login face
		// grid.
		runService(PublicStatusRefreshService.class);
		FaceContextDialog menu = longPress(login, R.id.login_face_grid, 0);
		choose(menu, "Report this face");
		// Logged out, reporting asks for a login in a dialog and starts nothing.
		assertEquals(menu.getString(R.string.face_context_face_login_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(null, shadowOf(menu).getNextStartedActivity());
		menu = longPress(login, R.id.login_face_grid, 0);
		choose(menu, "Share this face");
		Intent share = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(server.getBaseUrl()));
		// With no user, the subject has no name in front of "shared".
		assertEquals("shared a face with you", share.getStringExtra(Intent.EXTRA_SUBJECT));

		long ann = logInAs("Ann");
		postFaceOnServer(ann, "Mine", true);
		MyFacesViewer screen = myFaces(ann);
		// The server stops after the refresh, so the delete and update calls fail.
		stopServer();
		menu = longPress(screen, R.id.my_faces_grid, 0);
		choose(menu, "Delete this face");
		answerYes();
		// On failure the menu stays open and the local row is kept.
		waitFor(() -> context().getString(R.string.deleting_face_error_toast).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(menu.isFinishing());
		assertEquals(1, count(DraletiaDbAdapter.getInstance(context()).fetchAllMyStatuses()));
		// Stop public responses is tried on the same menu, with no prompt.
		choose(menu, "Stop public responses");
		waitFor(() -> context().getString(R.string.updating_face_error_toast).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(menu.isFinishing());
	}
}
