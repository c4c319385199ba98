/*
 * Drives the Friends tab, the his-faces screen, the friend-asking screen and the friend-request
 * viewer against the local server. Each test logs Ann in and arranges users and friendships
 * directly on the server. It then sets up a screen and runs the refresh service that screen starts
 * before reading its views. tap and hisFaces wrap the common steps: tapping an item with the
 * adapter's own view, and opening someone's faces with the extras the grid sends.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.FaceViewable;
import com.draletia.multipart.FilePart;
import com.draletia.multipart.StringPart;
import com.draletia.service.FriendsRefreshService;
import com.draletia.service.HisFacesChainingRefreshService;
import com.draletia.service.HisPublicFacesChainingRefreshService;
import com.draletia.service.PostFriendRequestService;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class FriendsTest extends ServerTestCase {

	/** Taps an item the way a user does, with the view the adapter made for it. */
	private Intent tap(Activity screen, AdapterView<?> list, int position) {
		View item = list.getAdapter().getView(position, null, list);
		list.performItemClick(item, position, position);
		// Returns the next intent the screen started, or null if the tap started nothing.
		return shadowOf(screen).getNextStartedActivity();
	}

	private FriendsViewer refreshedFriendsTab() throws Exception {
		FriendsViewer friends = Robolectric.buildActivity(FriendsViewer.class).setup().get();
		friends.startBackgroundRefresh();
		// Runs the service the background refresh started, so the grids show the server's friends.
		runService(FriendsRefreshService.class);
		return friends;
	}

	private HisFacesViewer hisFaces(long userId, String first, Class<? extends IntentService> refresh) throws Exception {
		// targetId goes as a string, as the Friends tab's own tap sends it.
		Intent intent = new Intent().putExtra("targetId", Long.toString(userId)).putExtra("targetFirstName", first)
				.putExtra("targetLastName", "Lee").putExtra("targetHimOrHer", "her");
		HisFacesViewer viewer = Robolectric.buildActivity(HisFacesViewer.class, intent).setup().get();
		// The caller names the service: the tests use one for a friend and another for a stranger.
		runService(refresh);
		return viewer;
	}

	@Test
	public void friendsTabShowsFriendsAndOpensTheirFaces() throws Exception {
		long ann = logInAs("Ann");
		FriendsViewer friends = refreshedFriendsTab();
		// With no friends, the empty message shows.
		assertEquals(friends.getString(R.string.friends_empty), text(friends, R.id.empty_message));

		long bob = newUser("Bob");
		befriend(ann, bob);
		// A new tab and a new refresh are needed to see Bob.
		friends = refreshedFriendsTab();
		AdapterView<?> grid = (AdapterView<?>) friends.findViewById(R.id.gridview);
		assertTrue(grid.isShown());
		Intent open = tap(friends, grid, 0);
		assertEquals(HisFacesViewer.class.getName(), open.getComponent().getClassName());
		assertEquals(Long.toString(bob), open.getStringExtra("targetId"));
		assertEquals("Bob", open.getStringExtra("targetFirstName"));
	}

	@Test
	public void searchListsMatchesAndClearingBringsTheGridBack() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		FriendsViewer friends = refreshedFriendsTab();
		EditText search = (EditText) friends.findViewById(R.id.search_field);
		AdapterView<?> results = (AdapterView<?>) friends.findViewById(R.id.search_results_list);

		// No user matches "zz", so the empty layout shows the no-matches text; it is polled
		// because results may arrive after setText.
		search.setText("zz");
		waitFor(() -> friends.findViewById(R.id.empty_layout).isShown()
				&& friends.getString(R.string.no_matches_message).equals(text(friends, R.id.empty_message)));

		// Bob matches "bo" even though he is not Ann's friend.
		search.setText("bo");
		waitFor(() -> results.isShown());
		assertEquals(1, results.getAdapter().getCount());
		Intent open = tap(friends, results, 0);
		assertEquals(HisFacesViewer.class.getName(), open.getComponent().getClassName());
		assertEquals(Long.toString(bob), open.getStringExtra("targetId"));

		search.setText("ann");
		waitFor(() -> results.isShown() && results.getAdapter().getCount() == 1);
		// A search hit on Ann herself opens her own tab in TabbedNav, with tabIdx 2, instead of
		// HisFacesViewer.
		open = tap(friends, results, 0);
		assertEquals(TabbedNav.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("tabIdx", -1));

		search.setText("");
		// Clearing hides the results at once, without a wait, and the friends-empty message
		// returns.
		assertFalse(results.isShown());
		assertEquals(friends.getString(R.string.friends_empty), text(friends, R.id.empty_message));
	}

	@Test
	public void askingSomeoneToBeFriendsPostsTheRequest() throws Exception {
		logInAs("Ann");
		long cat = newUser("Cat");
		HisFacesViewer viewer = hisFaces(cat, "Cat", HisPublicFacesChainingRefreshService.class);
		RoboMenu menu = new RoboMenu(viewer);
		viewer.onPrepareOptionsMenu(menu);
		// For a stranger, the menu has no delete-friend item.
		assertEquals(null, menu.findItem(HisFacesViewer.MENU_DELETE_FRIEND));
		shadowOf(viewer).clickMenuItem(HisFacesViewer.MENU_ASK_FRIEND);
		Intent ask = shadowOf(viewer).getNextStartedActivity();
		assertEquals(FriendAsker.class.getName(), ask.getComponent().getClassName());

		FriendAsker asker = Robolectric.buildActivity(FriendAsker.class, ask).setup().get();
		assertEquals("Cat Lee", text(asker, R.id.friend_label));
		takePicture(asker);
		asker.findViewById(R.id.post_new_status_button).performClick();
		// Posting starts PostFriendRequestService, which does its work only when the test runs it.
		runService(PostFriendRequestService.class);
		assertEquals(1, server.friendRequestCount());
	}

	@Test
	public void friendRequestsAreNotifiedShownAndAnswered() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		long cat = newUser("Cat");
		// Only Bob's request carries an audioFile part, which later gives it an audio URL to play.
		serverCall(bob, R.string.post_friend_request_url, picture(), new StringPart("friendId", Long.toString(ann)),
				new FilePart("audioFile", writeJpeg(File.createTempFile("clip", ".3gp"))));
		serverCall(cat, R.string.post_friend_request_url, picture(), new StringPart("friendId", Long.toString(ann)));

		FriendsViewer friends = refreshedFriendsTab();
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// The refresh posts a notification for the new requests, and its tap intent opens
		// FriendRequestViewer.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(context().getString(R.string.notification_new_friend_requests_title), shadowOf(notification).getContentTitle());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(FriendRequestViewer.class.getName(), tap.getComponent().getClassName());
		// The footer shows the requests only on a new Friends tab.
		friends = Robolectric.buildActivity(FriendsViewer.class).setup().get();
		AdapterView<?> pending = (AdapterView<?>) friends.findViewById(R.id.pending_friends_grid);
		// Two pending requests: Bob's and Cat's.
		assertEquals(2, pending.getAdapter().getCount());

		FriendRequestViewer viewer = Robolectric.buildActivity(FriendRequestViewer.class, tap).setup().get();
		FaceViewable shown = viewer.getDisplayedTag();
		assertEquals(shown.getFirstName() + " Lee", text(viewer, R.id.friend_name));
		// The test does not fix the order of requests, so each round checks who is shown: Bob is
		// accepted and Cat is ignored.
		for (int i = 0; i < 2; i++) {
			assertFalse(viewer.isFinishing());
			shown = viewer.getDisplayedTag();
			boolean fromBob = "Bob".equals(shown.getFirstName());
			if (fromBob) {
				// Registers a 5000 ms clip under the audio URL so that the shadow player can
				// prepare and play it.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shown.getAudioURL()), new ShadowMediaPlayer.MediaInfo(5000, 0));
				viewer.findViewById(R.id.play_status_button).performClick();
				assertEquals(viewer.getString(R.string.playing_audio), text(viewer, R.id.play_status_button));
			}
			viewer.findViewById(fromBob ? R.id.friend_accept_button : R.id.friend_ignore_button).performClick();
			FaceViewable answered = shown;
			// Waits until the viewer finishes or shows a different request object.
			waitFor(() -> viewer.isFinishing() || viewer.getDisplayedTag() != answered);
		}
		assertTrue(viewer.isFinishing());
		assertEquals(0, count(DraletiaDbAdapter.getInstance(context()).fetchAllFriendRequests()));
		assertTrue(server.areFriends(ann, bob));
		// Accepting made Bob a friend, while ignoring left Cat a stranger, and the local request
		// table is empty.
		assertFalse(server.areFriends(ann, cat));

		friends = refreshedFriendsTab();
		// Only Bob is now on Ann's friends grid.
		assertEquals(1, ((AdapterView<?>) friends.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void aFriendsFacesAndFriendsShowAndTheFriendCanBeDeleted() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		long cat = newUser("Cat");
		befriend(ann, bob);
		// Bob now has two friends, Ann and Cat, so his friends grid holds 2.
		befriend(bob, cat);
		// Bob's face is private but visible to Ann as a friend.
		postFaceOnServer(bob, "Bob here", false);
		refreshedFriendsTab();

		HisFacesViewer viewer = hisFaces(bob, "Bob", HisFacesChainingRefreshService.class);
		assertEquals("Bob Lee's Faces", text(viewer, R.id.my_faces_viewer_title));
		AdapterView<?> faces = (AdapterView<?>) viewer.findViewById(R.id.my_faces_grid);
		assertEquals(1, faces.getAdapter().getCount());
		assertEquals(2, ((AdapterView<?>) viewer.findViewById(R.id.my_friends_grid)).getAdapter().getCount());
		// A null view is enough for this click; only the position is used.
		faces.performItemClick(null, 0, 0);
		assertEquals(HisFaceViewer.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());

		shadowOf(viewer).clickMenuItem(HisFacesViewer.MENU_DELETE_FRIEND);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After deletion the same screen retitles itself to public faces only.
		waitFor(() -> !server.areFriends(ann, bob) && "Bob's Public Faces".equals(text(viewer, R.id.my_faces_viewer_title)));
	}

	@Test
	public void aStrangersPublicFacesOnly() throws Exception {
		logInAs("Ann");
		long cat = newUser("Cat");
		postFaceOnServer(cat, "Secret", false);
		HisFacesViewer viewer = hisFaces(cat, "Cat", HisPublicFacesChainingRefreshService.class);
		assertEquals("Cat's Public Faces", text(viewer, R.id.my_faces_viewer_title));
		// Cat's only face is private, so a stranger sees the empty message with her first name.
		assertEquals("Cat " + viewer.getString(R.string.their_faces_empty_suffix), text(viewer, R.id.empty_message));

		postFaceOnServer(cat, "Open", true);
		viewer.startBackgroundRefresh();
		// The loading layout shows as soon as a refresh starts, before its service runs.
		assertTrue(viewer.findViewById(R.id.loading_layout).isShown());
		runService(HisPublicFacesChainingRefreshService.class);
		// Now Cat's public face appears.
		assertEquals(1, ((AdapterView<?>) viewer.findViewById(R.id.my_faces_grid)).getAdapter().getCount());
	}
}
