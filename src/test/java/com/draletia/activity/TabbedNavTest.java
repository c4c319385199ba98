/*
 * Robolectric tests of the TabbedNav activity after logInAs("Ann"). The first test checks that the
 * four tags map, in order, to their screen activities, and that each indicator has a three-state
 * background. It then drives the header buttons with a child screen set as the current activity.
 * Refresh shows the progress icon until MyStatusRefreshService has run, post starts PostFace from
 * the child, and the logo returns to tab 0. The second test checks that EXTRA_KEY_START_TAB_IDX
 * selects the first tab shown.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TabHost;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.service.MyStatusRefreshService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

public class TabbedNavTest extends ServerTestCase {

	@Test
	public void fourTabsAndTheHeaderWorkOnTheCurrentTab() throws Exception {
		logInAs("Ann");
		TabbedNav nav = Robolectric.buildActivity(TabbedNav.class).setup().get();
		ShadowTabHost tabs = shadowOf(nav.getTabHost());
		String[] tags = {"home", "friends", "my_faces", "messages"};
		Class<?>[] screens = {Home.class, FriendsViewer.class, MyFacesViewer.class, MessagesViewer.class};
		for (int i = 0; i < 4; i++) {
			TabHost.TabSpec spec = tabs.getSpecByTag(tags[i]);
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
			// The cast fails the test if an indicator's background is not a StateListDrawable.
			StateListDrawable art = (StateListDrawable) shadowOf(spec).getIndicatorAsView().getBackground();
			// Each indicator background must hold exactly three drawable states.
			assertEquals(3, art.getStateCount());
		}

		// The host starts the tab's screen; here the test does.
		nav.getTabHost().setCurrentTab(2);
		// The child is built from the my_faces spec's own content intent, so it gets what the host
		// would pass it.
		MyFacesViewer myFaces = Robolectric.buildActivity(MyFacesViewer.class,
				shadowOf(tabs.getSpecByTag("my_faces")).getContentAsIntent()).setup().get();
		// The post click is then expected to start PostFace from myFaces, so the header has to act
		// on the current activity set here.
		shadowOf(nav).setCurrentActivity(myFaces);

		View progress = nav.findViewById(R.id.header_progress_icon);
		nav.findViewById(R.id.refresh_button).performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The icon must drop back to GONE only after the refresh service has run.
		runService(MyStatusRefreshService.class);
		assertEquals(View.GONE, progress.getVisibility());

		nav.findViewById(R.id.post_button).performClick();
		assertEquals(PostFace.class.getName(), shadowOf(myFaces).getNextStartedActivity().getComponent().getClassName());

		nav.findViewById(R.id.draletia_logo).performClick();
		// Index 0 is the home tab, per the tags array.
		assertEquals(0, nav.getTabHost().getCurrentTab());
	}

	@Test
	public void tabIdxOpensThatTab() throws Exception {
		logInAs("Ann");
		Intent intent = new Intent().putExtra(TabbedNav.EXTRA_KEY_START_TAB_IDX, 3);
		TabbedNav nav = Robolectric.buildActivity(TabbedNav.class, intent).setup().get();
		// Index 3 is the messages tab.
		assertEquals(3, nav.getTabHost().getCurrentTab());
	}
}
