/*
 * Drives the profile editor, logout and the sharing sign-ins end to end against the test server
 * that ServerTestCase provides. Each test logs a user in, builds the activities with Robolectric,
 * clicks real views and uses waitFor for work that finishes asynchronously. It checks the local
 * database, and also what a later login brings back from the server. The two helpers fill a field
 * by id and turn a submit into the shown alert's text, "title: message", so dialog expectations
 * are written as one string.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.UserSettings;
import com.draletia.multipart.StringPart;
import com.draletia.service.MessagesRefreshService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends ServerTestCase {

	/**
	 * Replaces the field's whole text, so an empty string clears it.
	 */
	private void type(EditProfile editor, int id, String value) {
		((EditText) editor.findViewById(id)).setText(value);
	}

	/**
	 * Clicks submit and blocks until an outcome dialog shows, then returns its title and message
	 * joined by ": " and dismisses it so the next submit starts clear.
	 */
	private String submitAndWaitForDialog(EditProfile editor) throws Exception {
		editor.findViewById(R.id.submit_button).performClick();
		// ProgressDialog is itself an AlertDialog, so the latest dialog may be the progress one
		// shown during submit; excluding it waits for the dialog that carries the result.
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String shown = shadowOf(dialog).getTitle() + ": " + ((TextView) dialog.findViewById(android.R.id.message)).getText();
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it first makes it; Android does on every
		// show. Removing it makes the next show prepare it again.
		editor.removeDialog(EditProfile.SUBMIT_INVALID_DIALOG_KEY);
		return shown;
	}

	@Test
	public void editedProfileIsSavedHereAndOnTheServer() throws Exception {
		logInAs("Ann");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		shadowOf(home).clickMenuItem(BaseActivity.MENU_EDIT_PROFILE_ID);
		// The menu item only starts EditProfile; that started intent is built into the activity
		// here so Home can later receive its result.
		Intent open = shadowOf(home).getNextStartedActivity();
		EditProfile editor = Robolectric.buildActivity(EditProfile.class, open).setup().get();
		assertEquals("ann@example.com", ((EditText) editor.findViewById(R.id.email_address_field)).getText().toString());
		assertTrue(((RadioButton) editor.findViewById(R.id.edit_profile_widget_type_public)).isChecked());

		type(editor, R.id.password_field, "secret");
		type(editor, R.id.first_name_field, "Anne");
		// The trailing space in both new-password fields checks that the stored password is
		// trimmed to "newpass".
		type(editor, R.id.password_new_field, "newpass ");
		type(editor, R.id.password_new_confirm_field, "newpass ");
		((RadioButton) editor.findViewById(R.id.edit_profile_widget_type_private)).setChecked(true);
		// The click turns email on face responses off; the last assertions expect it false while
		// email on friend requests stays true.
		editor.findViewById(R.id.edit_profile_email_face_responses).performClick();
		editor.findViewById(R.id.submit_button).performClick();
		// Waiting on isFinishing lets the asynchronous save complete before the local data is
		// read.
		waitFor(() -> editor.isFinishing());
		assertEquals(EditProfile.RESULT_PROFILE_UPDATED, shadowOf(editor).getResultCode());

		DraletiaDbAdapter db = DraletiaDbAdapter.getInstance(context());
		// Only the first name changed, so the full name pairs "Anne" with the kept last name.
		assertEquals("Anne Lee", db.getLoginUser().getFullName());
		assertEquals("newpass", db.getLoginUserPassword());
		assertEquals(UserSettings.FaceType.PRIVATE, db.readUserSettings().getWidgetFaceType());
		// Handing the editor's result back to Home must refresh its greeting from the saved user.
		shadowOf(home).receiveResult(open, EditProfile.RESULT_PROFILE_UPDATED, null);
		assertEquals("Anne Lee", text(home, R.id.login_user_hello));

		// Dropping the local settings and logging in again shows the private face type and email
		// choices were stored on the server, not only locally.
		db.deleteUserSettings();
		logIn("ann@example.com", "newpass");
		assertEquals(UserSettings.FaceType.PRIVATE, db.readUserSettings().getWidgetFaceType());
		assertFalse(db.readUserSettings().isEmailFaceResponses());
		assertTrue(db.readUserSettings().isEmailFriendRequests());
	}

	@Test
	public void formChecksAndServerAnswersShowInTheirDialogs() throws Exception {
		logInAs("Ann");
		newUser("Bob");
		EditProfile editor = Robolectric.buildActivity(EditProfile.class).setup().get();
		// An untouched form has an empty current password, which is reported first.
		assertEquals(editor.getString(R.string.invalid_input) + ": " + editor.getString(R.string.edit_profile_validation_password) + "\n\n",
				submitAndWaitForDialog(editor));
		type(editor, R.id.password_field, "wrong");
		type(editor, R.id.first_name_field, "");
		// With a wrong password only the incorrect-password message appears, although the first
		// name was also just cleared.
		assertEquals(editor.getString(R.string.invalid_input) + ": " + editor.getString(R.string.edit_profile_password_incorrect) + "\n\n",
				submitAndWaitForDialog(editor));
		type(editor, R.id.password_field, "secret");
		type(editor, R.id.password_new_field, "a");
		// Once the password is right, the empty first name and the unconfirmed new password are
		// reported together, each message followed by a blank line.
		assertEquals(editor.getString(R.string.invalid_input) + ": " + editor.getString(R.string.edit_profile_validation_required) + "\n\n"
				+ editor.getString(R.string.edit_profile_validation_pw_confirm) + "\n\n", submitAndWaitForDialog(editor));

		type(editor, R.id.first_name_field, "Ann");
		type(editor, R.id.password_new_field, "");
		// Bob already has this email, so the server refuses it; only the mention of mail is
		// checked, and Ann's stored email must not change.
		type(editor, R.id.email_address_field, "bob@example.com");
		String refused = submitAndWaitForDialog(editor);
		assertTrue(refused, refused.startsWith(editor.getString(R.string.invalid_input) + ": ") && refused.contains("mail"));
		assertEquals("ann@example.com", DraletiaDbAdapter.getInstance(context()).getLoginUser().getEmail());

		// With the server gone the generic submit error replaces any validation message, and the
		// editor stays open.
		stopServer();
		type(editor, R.id.email_address_field, "ann@example.com");
		assertEquals(editor.getString(R.string.submit_error) + ": " + editor.getString(R.string.submit_error_message),
				submitAndWaitForDialog(editor));
		assertFalse(editor.isFinishing());
	}

	@Test
	public void logoutClearsTheLoginAndOpensLogin() throws Exception {
		long ann = logInAs("Ann");
		long bob = newUser("Bob");
		befriend(ann, bob);
		// Bob posts to Ann and the refresh stores it, giving logout one message to remove.
		serverCall(bob, R.string.post_message_url, picture(), new StringPart("friendId", Long.toString(ann)));
		sendBroadcastAndRun(new Intent(MessagesRefreshService.ACTION_REFRESH_STRING), MessagesRefreshService.class);
		DraletiaDbAdapter db = DraletiaDbAdapter.getInstance(context());
		assertEquals(1, count(db.fetchAllMessages()));
		// An empty private file lets the file-list check show that logout deletes the app's files.
		context().openFileOutput("1.jpg", 0).close();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		shadowOf(home).clickMenuItem(BaseActivity.MENU_LOGOUT_ID);
		waitFor(() -> home.isFinishing());
		assertEquals(0, db.checkIsLogin().longValue());
		assertEquals(0, count(db.fetchAllMessages()));
		assertTrue(db.isUserSettingsBlank());
		assertEquals(0, context().fileList().length);
		assertTrue(shadowOf(context()).getBroadcastIntents().stream()
				.anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));
		assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// With no login stored, the starting activity sends the user to Login.
		Starter starter = Robolectric.buildActivity(Starter.class).setup().get();
		assertEquals(Login.class.getName(), shadowOf(starter).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sharingSignInsFailOrCancelAndUntickTheirBoxes() throws Exception {
		logInAs("Ann");
		ActivityController<EditProfile> controller = Robolectric.buildActivity(EditProfile.class).setup();
		EditProfile editor = controller.get();
		CheckBox facebook = (CheckBox) editor.findViewById(R.id.enable_facebook_checkbox);
		facebook.performClick();
		// Ticking Facebook starts an activity whose data is the app's own callback URI.
		Intent callback = shadowOf(editor).getNextStartedActivity();
		assertEquals("draletia://facebook", callback.getDataString());
		// Delivering that intent back unchanged, with no sign-in result in it, must untick the
		// box.
		controller.newIntent(callback);
		assertFalse(facebook.isChecked());

		editor.findViewById(R.id.enable_twitter_checkbox).performClick();
		// The Twitter sign-in fails here and reports it through a toast that can arrive after the
		// click returns.
		waitFor(() -> editor.getString(R.string.enable_oauth_error).equals(ShadowToast.getTextOfLatestToast()));

		ActivityController<PostFace> posting = Robolectric.buildActivity(PostFace.class).setup();
		CheckBox postFacebook = (CheckBox) posting.get().findViewById(R.id.post_facebook_checkbox);
		// On the posting screen the label beside the checkbox starts the same flow with its own
		// callback URI.
		posting.get().findViewById(R.id.post_facebook_text).performClick();
		callback = shadowOf(posting.get()).getNextStartedActivity();
		assertEquals("draletia://facebook-post-face", callback.getDataString());
		posting.newIntent(callback);
		assertFalse(postFacebook.isChecked());
	}
}
