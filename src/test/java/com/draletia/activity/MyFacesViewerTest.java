/*
 * Checks the My Faces tab: after MyStatusRefreshService runs it lists the user's own faces and a
 * tap opens MyFaceViewer on the face, while with no faces the grid is hidden and an empty message
 * shows.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.bean.FaceStatus;
import com.draletia.service.MyStatusRefreshService;
import com.draletia.util.FaceCache;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyFacesViewerTest extends ServerTestCase {

	@Test
	public void refreshShowsOwnFacesAndATapOpensTheFace() throws Exception {
		long ann = logInAs("Ann");
		postFaceOnServer(ann, "Sunny day", false);

		MyFacesViewer myFaces = Robolectric.buildActivity(MyFacesViewer.class).setup().get();
		myFaces.startBackgroundRefresh();
		runService(MyStatusRefreshService.class);
		GridView grid = (GridView) myFaces.findViewById(R.id.my_faces_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(1, grid.getAdapter().getCount());

		grid.performItemClick(null, 0, 0);
		Intent open = shadowOf(myFaces).getNextStartedActivity();
		assertEquals(MyFaceViewer.class.getName(), open.getComponent().getClassName());
		MyFaceViewer viewer = Robolectric.buildActivity(MyFaceViewer.class, open).setup().get();
		// The viewer's displayed tag is the FaceStatus on screen, which gives the image file name
		// to wait for.
		FaceStatus face = (FaceStatus) viewer.getDisplayedTag();
		// Waits both for the image file to be saved and for its cache entry to resolve to a
		// non-null value before the checks below.
		waitFor(() -> viewer.getFileStreamPath(face.getImageFileName()).exists()
				&& FaceCache.sFaceViewerCache.get(face.getImageFileName()).get() != null);
		// Own faces are titled "My Face" and show their caption and age.
		assertEquals("My Face", text(viewer, R.id.face_viewer_title));
		assertEquals("Sunny day", text(viewer, R.id.status_caption_text));
		assertTrue(viewer.findViewById(R.id.status_caption_text).isShown());
		assertEquals("posted less than 1 minute ago", text(viewer, R.id.time_ago_text));
	}

	@Test
	public void noFacesShowsTheEmptyMessage() throws Exception {
		logInAs("Ann");
		MyFacesViewer myFaces = Robolectric.buildActivity(MyFacesViewer.class).setup().get();
		myFaces.startBackgroundRefresh();
		runService(MyStatusRefreshService.class);
		// With no faces the grid is GONE, not just empty, and the empty message takes its place.
		assertEquals(View.GONE, myFaces.findViewById(R.id.my_faces_grid).getVisibility());
		assertEquals(myFaces.getString(R.string.my_faces_empty),
				text(myFaces, R.id.empty_message));
	}
}
