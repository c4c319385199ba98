/*
 * Covers private faces end to end: sending one to a chosen friend, the chooser with no friends,
 * unread marking and notifications on the Messages tab, reading and answering a face, and
 * following a response notification to its viewer. Tests seed the server through serverCall,
 * refresh the tab by building MessagesViewer and running MessagesRefreshService, and read
 * notifications from the shadow NotificationManager by id. Activities that a click starts are
 * built from the next started intent, so each step continues from what the app actually sent.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.AdapterView;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.FaceMessage;
import com.draletia.multipart.StringPart;
import com.draletia.service.FriendsRefreshService;
import com.draletia.service.MessagesRefreshService;
import com.draletia.service.PostFaceResponseService;
import com.draletia.service.PostMessageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends ServerTestCase {

	/**
	 * Looks a posted notification up by the id the service posts it under.
	 */
	private Notification notification(int id) {
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	/**
	 * Builds a new tab and runs one refresh; later assertions read from the returned activity.
	 */
	private MessagesViewer refreshedMessagesTab() throws Exception {
		MessagesViewer messages = Robolectric.buildActivity(MessagesViewer.class).setup().get();
		messages.startBackgroundRefresh();
		runService(MessagesRefreshService.class);
		return messages;
	}

	/**
	 * Returns the "id" attribute of the server's reply, which later serves as the status id for
	 * responses and viewer intents.
	 */
	private String sendMessageOnServer(long from, long to, String caption) throws Exception {
		return serverCall(from, R.string.post_message_url, picture(), new StringPart("friendId", Long.toString(to)),
				new StringPart("caption", caption)).getAttribute("id");
	}

	@Test
	public void aPrivateFaceGoesToTheChosenFriend() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		befriend(ann, bob);
		// Refreshing friends first stores Bob locally, which the chooser below lists as its first
		// row.
		sendBroadcastAndRun(new Intent(FriendsRefreshService.ACTION_REFRESH_STRING), FriendsRefreshService.class);

		MessagesViewer messages = refreshedMessagesTab();
		assertTrue(messages.findViewById(R.id.empty_layout).isShown());
		messages.findViewById(R.id.compose_button).performClick();
		PostMessage post = Robolectric.buildActivity(PostMessage.class, shadowOf(messages).getNextStartedActivity()).setup().get();
		takePicture(post);
		// A picture alone leaves sending disabled until a friend is chosen.
		assertFalse(post.findViewById(R.id.post_new_status_button).isEnabled());

		post.findViewById(R.id.choose_friend_button).performClick();
		Intent choose = shadowOf(post).getNextStartedActivity();
		FriendChooserDialog chooser = Robolectric.buildActivity(FriendChooserDialog.class, choose).setup().get();
		AdapterView<?> list = (AdapterView<?>) chooser.findViewById(R.id.friend_list);
		// Tapping row 0 picks Bob and finishes the chooser at once.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(chooser.isFinishing());
		// The chooser's result code and intent are delivered to PostMessage as the system would on
		// return, which fills the friend label and enables sending.
		shadowOf(post).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("Bob Lee", text(post, R.id.friend_label));
		assertTrue(post.findViewById(R.id.post_new_status_button).isEnabled());

		post.findViewById(R.id.post_new_status_button).performClick();
		// The send service runs first and then the refresh, so the grid of the tab built earlier
		// shows the sent face.
		runService(PostMessageService.class);
		runService(MessagesRefreshService.class);
		assertEquals(1, ((AdapterView<?>) messages.findViewById(R.id.messages_grid)).getAdapter().getCount());
	}

	@Test
	public void theChooserClosesWithoutFriendsAndSendWaitsForAFriend() throws Exception {
		logInAs("Ann");
		// Ann has no friends here, so the chooser has nothing to list.
		PostMessage post = Robolectric.buildActivity(PostMessage.class).setup().get();
		takePicture(post);
		post.findViewById(R.id.choose_friend_button).performClick();
		FriendChooserDialog chooser = Robolectric.buildActivity(FriendChooserDialog.class,
				shadowOf(post).getNextStartedActivity()).setup().get();
		// The chooser finishes itself on creation and says why in a toast, leaving sending
		// disabled.
		assertTrue(chooser.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("You don't have any friends yet!"));
		assertFalse(post.findViewById(R.id.post_new_status_button).isEnabled());
	}

	@Test
	public void theMessagesTabMarksUnreadFacesAndNotifiesNewOnes() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		befriend(ann, bob);
		sendMessageOnServer(ann, bob, "To Bob");
		// The pause gives the two messages distinct times, so Bob's later message to Ann is item 0
		// and Ann's own is item 1.
		Thread.sleep(1100);
		sendMessageOnServer(bob, ann, "To Ann");

		MessagesViewer messages = refreshedMessagesTab();
		AdapterView<?> grid = (AdapterView<?>) messages.findViewById(R.id.messages_grid);
		assertEquals(2, grid.getAdapter().getCount());
		// Only the received, unread face gets this background; Ann's sent face keeps the plain
		// one.
		assertEquals(0xffad00ff, ((ColorDrawable) grid.getAdapter().getView(0, null, grid).getBackground()).getColor());
		assertEquals(0xffd0d0d0, ((ColorDrawable) grid.getAdapter().getView(1, null, grid).getBackground()).getColor());
		Notification newMessage = notification(MessagesRefreshService.NOTIFICATION_ID_NEW_MESSAGE);
		// The count is 1 because only the face Ann received counts as new.
		assertEquals("You have 1 new private face", shadowOf(newMessage).getContentText());
		Intent tap = shadowOf(newMessage.contentIntent).getSavedIntent();
		assertEquals(TabbedNav.class.getName(), tap.getComponent().getClassName());
		// Tapping the notification opens TabbedNav with tab index 3; the -1 default makes a
		// missing extra fail.
		assertEquals(3, tap.getIntExtra("tabIdx", -1));

		grid.performItemClick(null, 1, 0);
		Intent open = shadowOf(messages).getNextStartedActivity();
		assertEquals(MessageFaceViewer.class.getName(), open.getComponent().getClassName());
		// The grid position goes to the viewer in the "pos" extra.
		assertEquals(1, open.getIntExtra("pos", -1));
	}

	@Test
	public void readingMarksTheFaceReadAndAnAnswerGoesBackToTheSender() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		befriend(ann, bob);
		String toBob = sendMessageOnServer(ann, bob, "To Bob");
		Thread.sleep(1100);
		String toAnn = sendMessageOnServer(bob, ann, "To Ann");
		refreshedMessagesTab();

		// Position 1 is Ann's own sent face, whose time text names the recipient and then breaks
		// the line.
		MessageFaceViewer mine = Robolectric.buildActivity(MessageFaceViewer.class, new Intent().putExtra("pos", 1)).setup().get();
		assertTrue(text(mine, R.id.time_ago_text).startsWith("privately sent to Bob Lee\n"));

		MessageFaceViewer received = Robolectric.buildActivity(MessageFaceViewer.class, new Intent().putExtra("pos", 0)).setup().get();
		// Position 0 is the face Ann received, which shows only its age.
		assertEquals("privately sent less than 1 minute ago", text(received, R.id.time_ago_text));
		// The read mark only shows after a later refresh, so each poll sends the refresh broadcast
		// and builds a new tab until item 0 reads as read.
		waitFor(() -> {
			sendBroadcastAndRun(new Intent(MessagesRefreshService.ACTION_REFRESH_STRING), MessagesRefreshService.class);
			MessagesViewer tab = Robolectric.buildActivity(MessagesViewer.class).setup().get();
			return ((FaceMessage) ((AdapterView<?>) tab.findViewById(R.id.messages_grid)).getAdapter().getItem(0)).isRead();
		});

		received.findViewById(R.id.post_face_response_button).performClick();
		Intent respond = shadowOf(received).getNextStartedActivity();
		assertEquals(MessageFaceResponder.class.getName(), respond.getComponent().getClassName());
		// The responder is told which face to answer by the id of Bob's message to Ann.
		assertEquals(toAnn, respond.getStringExtra("status_id"));
		MessageFaceResponder responder = Robolectric.buildActivity(MessageFaceResponder.class, respond).setup().get();
		takePicture(responder);
		responder.findViewById(R.id.post_new_status_button).performClick();
		runService(PostFaceResponseService.class);
		// The server now holds exactly one response, Ann's answer.
		assertEquals(1, server.responseCount());

		// Bob answers Ann's face: a new response on a message is notified, and its viewer marks it viewed.
		serverCall(bob, R.string.post_face_response_url, picture(), new StringPart("statusId", toBob));
		// This refresh picks up Bob's response and posts the new-response notification read next.
		sendBroadcastAndRun(new Intent(MessagesRefreshService.ACTION_REFRESH_STRING), MessagesRefreshService.class);
		Intent tap = shadowOf(notification(MessagesRefreshService.NOTIFICATION_ID_NEW_MESSAGE_RESPONSE).contentIntent).getSavedIntent();
		// This activity only forwards; the intent it starts opens MessageFaceViewer on the
		// answered face.
		GoToNewestMessageFaceResponse goTo = Robolectric.buildActivity(GoToNewestMessageFaceResponse.class, tap).setup().get();
		Intent open = shadowOf(goTo).getNextStartedActivity();
		assertEquals(MessageFaceViewer.class.getName(), open.getComponent().getClassName());
		MessageFaceViewer answered = Robolectric.buildActivity(MessageFaceViewer.class, open).setup().get();
		AdapterView<?> responses = (AdapterView<?>) answered.findViewById(R.id.gridview);
		// The last response in the grid is tapped, which opens MessageFaceResponseViewer.
		responses.performItemClick(null, responses.getAdapter().getCount() - 1, 0);
		Intent viewResponse = shadowOf(answered).getNextStartedActivity();
		assertEquals(MessageFaceResponseViewer.class.getName(), viewResponse.getComponent().getClassName());
		Robolectric.buildActivity(MessageFaceResponseViewer.class, viewResponse).setup();
		// After the response viewer has opened, -1 shows no message is left with new responses.
		assertEquals(-1, DraletiaDbAdapter.getInstance(context()).fetchLatestMessageIndexWithNewResponses());
	}
}
