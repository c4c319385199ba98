/*
 * Robolectric tests of the broadcast receivers and refresh services. The first test sends each
 * service's ACTION_REFRESH_STRING and expects exactly that service to start. It then checks that
 * an unknown refresh action starts nothing, and that a refresh failing with the server stopped
 * reaches the open screen as a toast. The second test seeds a face response, a message and a
 * friend request for Ann. It sends the boot and alarm-reset broadcasts, fires the single scheduled
 * alarm and expects HomeChainingRefreshService to post three notifications, including the
 * new-response and new-message ones.
 */
package com.draletia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.activity.MyFacesViewer;
import com.draletia.multipart.StringPart;
import com.draletia.service.FirstTimeHomeChainingRefreshService;
import com.draletia.service.FriendsRefreshService;
import com.draletia.service.HisFacesChainingRefreshService;
import com.draletia.service.HisFriendsRefreshService;
import com.draletia.service.HisPublicFacesChainingRefreshService;
import com.draletia.service.HisPublicStatusRefreshService;
import com.draletia.service.HisStatusRefreshService;
import com.draletia.service.HomeChainingRefreshService;
import com.draletia.service.MessagesRefreshService;
import com.draletia.service.MyStatusRefreshService;
import com.draletia.service.PublicStatusRefreshService;
import com.draletia.service.StatusRefreshService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class BackgroundTest extends ServerTestCase {

	@Test
	public void eachRefreshActionStartsItsServiceAndAFailureReachesTheScreen() throws Exception {
		Class<?>[] services = {StatusRefreshService.class, MyStatusRefreshService.class, HisStatusRefreshService.class,
				PublicStatusRefreshService.class, FriendsRefreshService.class, HisFriendsRefreshService.class,
				HomeChainingRefreshService.class, HisPublicFacesChainingRefreshService.class, HisPublicStatusRefreshService.class,
				HisFacesChainingRefreshService.class, FirstTimeHomeChainingRefreshService.class, MessagesRefreshService.class};
		for (Class<?> service : services) {
			// Reads each class's static ACTION_REFRESH_STRING by reflection; a service without
			// that public field makes getField throw and fails the test.
			context().sendBroadcast(new Intent((String) service.getField("ACTION_REFRESH_STRING").get(null)));
			// Broadcasts are delivered on the main looper, so it is idled before asking which
			// service started.
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedService takes the entry off the queue, so each turn sees only the
			// service its own broadcast started.
			assertEquals(service.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());
		}
		context().sendBroadcast(new Intent("com.draletia.action.ACTION_REFRESH_NOTHING"));
		shadowOf(Looper.getMainLooper()).idle();
		// Null means the unknown action started no service, and that the loop left nothing
		// unconsumed.
		assertNull(shadowOf(context()).getNextStartedService());

		long ann = logInAs("Ann");
		MyFacesViewer screen = Robolectric.buildActivity(MyFacesViewer.class).setup().get();
		// Stopping the server makes the refresh fail while MyFacesViewer is open, and the failure
		// must show as the error_get_latest toast.
		stopServer();
		sendBroadcastAndRun(new Intent(MyStatusRefreshService.ACTION_REFRESH_STRING).putExtra("targetId", ann),
				MyStatusRefreshService.class);
		assertEquals(screen.getString(R.string.error_get_latest), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theAlarmRefreshesHomeAndNotifiesWhatIsNew() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		long cat = newUser("Cat");
		befriend(ann, bob);
		String face = postFaceOnServer(ann, "Mine", false);
		// Bob answers Ann's own face, giving her a response she has not seen.
		serverCall(bob, R.string.post_face_response_url, picture(), new StringPart("statusId", face));
		serverCall(bob, R.string.post_message_url, picture(), new StringPart("friendId", Long.toString(ann)));
		// Cat, who is not Ann's friend, sends her a friend request.
		serverCall(cat, R.string.post_friend_request_url, picture(), new StringPart("friendId", Long.toString(ann)));

		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Both the boot broadcast and the reset action lead to alarm setup, yet only one alarm may
		// remain, so a second setup must replace the first rather than add to it.
		context().sendBroadcast(new Intent("com.draletia.action.RESET_DRALETIA_SERVICE_ALARM"));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());

		// Sends the alarm's PendingIntent as the alarm manager would when it fires.
		alarms.getNextScheduledAlarm().operation.send();
		runService(HomeChainingRefreshService.class);
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(manager).getNotification(StatusRefreshService.NOTIFICATION_ID_NEW_FACE_RESPONSE));
		assertNotNull(shadowOf(manager).getNotification(MessagesRefreshService.NOTIFICATION_ID_NEW_MESSAGE));
		// Exactly three: the two checked above and one more, and the friend request is the only
		// other seeded item.
		assertEquals(3, shadowOf(manager).size());
	}
}
