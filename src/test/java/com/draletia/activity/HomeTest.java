/*
 * Drives the Home tab under Robolectric against a test server. Each test seeds users, friendships
 * and faces on the server, opens Home through TabbedNav's "home" tab intent, and runs a refresh
 * service explicitly. It then checks the grid, the recent-face pane, the header text and the local
 * database. The cases are the first refresh after login, the recent face's audio clip, the later
 * refresh chain with public faces hidden, and blank stored settings before the first refresh.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.FaceStatus;
import com.draletia.bean.UserSettings;
import com.draletia.multipart.FilePart;
import com.draletia.multipart.StringPart;
import com.draletia.service.FirstTimeHomeChainingRefreshService;
import com.draletia.service.HomeChainingRefreshService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTabHost;

public class HomeTest extends ServerTestCase {

	/** Opens Home the way TabbedNav does after Login. */
	private Home openHome(boolean afterLogin) {
		// The flag goes in the same extra Login sets, so true reproduces the just-logged-in launch
		// and false a later one.
		Intent fromLogin = new Intent().putExtra(Login.EXTRA_KEY_SUCCESSFUL_LOGIN, afterLogin);
		// TabbedNav is built only to read its "home" tab spec; Home is started from that spec's
		// content intent, so it gets exactly the extras TabbedNav passes on.
		TabbedNav nav = Robolectric.buildActivity(TabbedNav.class, fromLogin).setup().get();
		ShadowTabHost tabs = shadowOf(nav.getTabHost());
		return Robolectric.buildActivity(Home.class, shadowOf(tabs.getSpecByTag("home")).getContentAsIntent()).setup().get();
	}

	@Test
	public void firstRefreshAfterLoginShowsOwnAndFriendsFaces() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		befriend(ann, bob);
		// Ann's face id is kept so Bob can respond to it below; that response is what marks Ann's
		// status as having new responses.
		String annFace = postFaceOnServer(ann, "Hello all", false);
		// The pause gives the two posts distinct times, which the newest-first order checked below
		// depends on: Bob's later face is item 0, Ann's item 1.
		Thread.sleep(1100);
		postFaceOnServer(bob, "Bob here", false);
		serverCall(bob, R.string.post_face_response_url, picture(), new StringPart("statusId", annFace));

		Home home = openHome(true);
		// Home was opened with the login flag set, so the first-time chain is the service run
		// here.
		runService(FirstTimeHomeChainingRefreshService.class);

		GridView grid = (GridView) home.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		FaceStatus newest = (FaceStatus) grid.getAdapter().getItem(0);
		FaceStatus annStatus = (FaceStatus) grid.getAdapter().getItem(1);
		assertEquals("Bob", newest.getFirstName());
		assertTrue(annStatus.isHasNewResponses());
		// Ann's status has a new response and is drawn with a different background from Bob's
		// plain one at position 0.
		assertEquals(0xffdc92ff, ((ColorDrawable) grid.getAdapter().getView(1, null, grid).getBackground()).getColor());
		assertEquals(0xffd0d0d0, ((ColorDrawable) grid.getAdapter().getView(0, null, grid).getBackground()).getColor());
		assertEquals("Hello all", text(home, R.id.recent_face_text));
		assertEquals("posted less than 1 minute ago", text(home, R.id.recent_face_time_ago_text));
		assertEquals("Ann Lee", text(home, R.id.login_user_hello));
		assertEquals("1 Friend", text(home, R.id.login_friend_count));
		// Only Ann's own face is stored as her status; Bob's face appears in the grid but not in
		// this table.
		assertEquals(1, count(DraletiaDbAdapter.getInstance(home).fetchAllMyStatuses()));

		grid.performItemClick(null, 0, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		FaceViewer viewer = Robolectric.buildActivity(FaceViewer.class, open).setup().get();
		assertEquals("Bob Lee's Face", text(viewer, R.id.face_viewer_title));
		// Tapping the next face, before it is selected, opens that face's owner: here Ann herself.
		((Gallery) viewer.findViewById(R.id.flipper)).performItemClick(new View(viewer), 1, 0);
		// The start tab index is read with a -1 default, so a missing extra fails instead of
		// passing.
		assertEquals(2, shadowOf(viewer).getNextStartedActivity().getIntExtra(TabbedNav.EXTRA_KEY_START_TAB_IDX, -1));
	}

	@Test
	public void recentFaceShowsItsClipOrLabelAndThePlayerIsReleased() throws Exception {
		long ann = logInAs("Ann");
		// The face carries an audio part, so the recent face gets a clip URL and its play button
		// shows.
		serverCall(ann, R.string.post_server_url, picture(), new StringPart("type", "private"),
				new FilePart("audioFile", writeJpeg(File.createTempFile("clip", ".3gp"))));
		Home home = openHome(false);
		home.startBackgroundRefresh();
		runService(HomeChainingRefreshService.class);
		View play = home.findViewById(R.id.recent_face_audio_button);
		assertTrue(play.isShown());
		// A one-element array lets the create listener hand the new player out of the lambda,
		// which cannot assign a local variable.
		MediaPlayer[] made = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = player);
		String clip = ((FaceStatus) ((GridView) home.findViewById(R.id.gridview)).getAdapter().getItem(0)).getAudioURL();
		// The shadow player only accepts data sources registered with media info; here the clip
		// lasts 5000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(5000, 0));
		play.performClick();
		// Idling 6 s outlasts the 5 s clip, so playback completes and END shows the player was
		// released, not just stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(made[0]).getState());

		Thread.sleep(1100);
		// This second face has no audio and is now the newest, so the recent pane switches to its
		// text label and hides the play button.
		serverCall(ann, R.string.post_server_url, picture(), new StringPart("type", "private"));
		home.startBackgroundRefresh();
		runService(HomeChainingRefreshService.class);
		assertEquals("Your Latest Face", text(home, R.id.recent_face_text));
		assertTrue(home.findViewById(R.id.recent_face_text).isShown());
		assertFalse(play.isShown());
	}

	@Test
	public void laterRefreshUsesTheHomeChainAndLeavesHiddenPublicFacesOut() throws Exception {
		long ann = logInAs("Ann");
		postFaceOnServer(newUser("Cat"), "Public", true);
		DraletiaDbAdapter db = DraletiaDbAdapter.getInstance(context());
		UserSettings settings = db.readUserSettings();
		settings.setPublicFacesVisible(false);
		// The setting is written back before Home opens, so the refresh runs with public faces
		// turned off.
		db.updateUserSettings(settings);

		Home home = openHome(false);
		home.startBackgroundRefresh();
		runService(HomeChainingRefreshService.class);
		// Cat's public face exists on the server, yet nothing is stored locally and the public
		// pane is gone.
		assertEquals(0, count(db.fetchAllPublicStatuses()));
		assertEquals(View.GONE, home.findViewById(R.id.public_faces_pane).getVisibility());

		assertEquals(home.getString(R.string.home_friends_no_faces_msg), text(home, R.id.empty_message));
		assertEquals(home.getString(R.string.recent_face_empty_text), text(home, R.id.recent_face_text));
		// With no face of her own, the recent-face text leads to PostFace.
		home.findViewById(R.id.recent_face_text).performClick();
		assertEquals(PostFace.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void blankSettingsLogInAgainBeforeTheFirstRefresh() throws Exception {
		logInAs("Ann");
		DraletiaDbAdapter db = DraletiaDbAdapter.getInstance(context());
		// Deleting the settings leaves them blank, the state this test starts from.
		db.deleteUserSettings();
		assertTrue(db.isUserSettingsBlank());

		openHome(false);
		// Only opening Home runs between these lines, so Home itself must fill the settings again;
		// waitFor polls until it has, before the refresh service runs.
		waitFor(() -> !db.isUserSettingsBlank());
		runService(FirstTimeHomeChainingRefreshService.class);
		assertFalse(db.isUserSettingsBlank());
	}
}
