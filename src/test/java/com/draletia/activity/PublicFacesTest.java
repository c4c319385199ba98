/*
 * Covers the public faces shown on Login to logged-out users and on Home to logged-in ones: which
 * faces the grids list, what a tap opens, and how hiding the Home pane is saved both locally and
 * on the server. Faces are posted straight to the test server, and the refresh services are run by
 * hand to bring them in.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.service.HomeChainingRefreshService;
import com.draletia.service.PublicStatusRefreshService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PublicFacesTest extends ServerTestCase {

	@Test
	public void loginGridShowsPublicFacesAndOpensTheTappedOne() throws Exception {
		long cat = newUser("Cat");
		postFaceOnServer(cat, "Hi world", true);
		// Only the public post may reach the grid, so the count asserted below is 1.
		postFaceOnServer(cat, "Only friends", false);

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// runService returns the intent the Login screen sent; its action shows Login asked for
		// the public status refresh.
		Intent asked = runService(PublicStatusRefreshService.class);
		assertEquals(PublicStatusRefreshService.ACTION_REFRESH_STRING, asked.getAction());
		GridView grid = (GridView) login.findViewById(R.id.login_face_grid);
		assertEquals(1, grid.getAdapter().getCount());

		// The tapped position travels as the "pos" extra, and the viewer built from that intent
		// shows Cat's face and caption.
		grid.performItemClick(null, 0, 0);
		Intent open = shadowOf(login).getNextStartedActivity();
		assertEquals(0, open.getIntExtra("pos", -1));
		PublicFaceViewer viewer = Robolectric.buildActivity(PublicFaceViewer.class, open).setup().get();
		assertEquals("Cat's Face", text(viewer, R.id.face_viewer_title));
		assertEquals("Hi world", text(viewer, R.id.status_caption_text));
	}

	@Test
	public void hidingThePaneOnHomeKeepsTheSettingAndTellsTheServer() throws Exception {
		logInAs("Ann");
		postFaceOnServer(newUser("Cat"), "Hi world", true);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Home's refresh is started, then the chained service is run here to fill the public grid.
		home.startBackgroundRefresh();
		runService(HomeChainingRefreshService.class);
		GridView publicGrid = (GridView) home.findViewById(R.id.public_faces_grid);
		assertEquals(1, publicGrid.getAdapter().getCount());
		publicGrid.performItemClick(null, 0, 0);
		assertEquals(PublicFaceViewer.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.public_faces_pane_hide_text).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.public_faces_pane).getVisibility());
		DraletiaDbAdapter db = DraletiaDbAdapter.getInstance(home);
		assertFalse(db.readUserSettings().isPublicFacesVisible());

		// A later login gets the hidden setting back from the server.
		db.deleteUserSettings();
		// Logging in again after dropping the local settings shows the hidden choice came back
		// from the server.
		logIn("ann@example.com", "secret");
		assertFalse(db.readUserSettings().isPublicFacesVisible());
	}

	@Test
	public void hidingWithoutAReplyToastsTheError() throws Exception {
		logInAs("Ann");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		stopServer();
		home.findViewById(R.id.public_faces_pane_hide_text).performClick();
		// With the server stopped the setting cannot be sent; the error toast arrives
		// asynchronously, hence waitFor.
		waitFor(() -> "Error saving setting to server!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
