/*
 * Exercises the Login activity against the test server: credential login and the
 * forgotten-password dialog. Results are read from the started intent, the local database, alert
 * dialogs and toasts. Helpers build a Login with its fields filled, poll for a dialog by title,
 * and drive the forgot-password dialog through its positive button.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.draletia.R;
import com.draletia.ServerTestCase;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTestCase {

	/**
	 * Each call builds a new Login; the fields are set after setup because the views exist only
	 * once the activity is created.
	 */
	private Login typeLogin(String email, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.email_field)).setText(email);
		((EditText) login.findViewById(R.id.password_field)).setText(password);
		return login;
	}

	/**
	 * Polls until the latest alert dialog is showing with exactly this title, then returns its
	 * message; matching the title keeps a dialog left from an earlier step from ending the wait.
	 */
	private String waitForDialog(final String title) throws Exception {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Assumes the hint click has made the email dialog the latest one, since its field and
	 * positive button are taken from getLatestAlertDialog.
	 */
	private void askForgottenPassword(Login login, String email) {
		login.findViewById(R.id.forgot_pw_hint_text).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_email_field)).setText(email);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void knownUserIsStoredAndTabbedNavStarts() throws Exception {
		long id = signUpOnServer("ann@example.com", "secret", "Ann", "Lee");
		Login login = typeLogin("ann@example.com", "secret");
		login.findViewById(R.id.login_button).performClick();
		// Login completes in the background, so the test waits for the activity to finish before
		// reading the intent it started.
		waitFor(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(TabbedNav.class.getName(), next.getComponent().getClassName());
		// The default of false makes a missing successful-login extra fail the check.
		assertTrue(next.getBooleanExtra(Login.EXTRA_KEY_SUCCESSFUL_LOGIN, false));

		DraletiaDbAdapter db = DraletiaDbAdapter.getInstance(login);
		// checkIsLogin returns the stored user id, which must match the id the server issued at
		// sign-up.
		assertEquals(id, db.checkIsLogin().longValue());
		assertEquals("Ann Lee", db.getLoginUser().getFullName());
		assertEquals("secret", db.getLoginUserPassword());
		// A fresh login stores these defaults: public widget faces and friend-request emails on.
		assertEquals(UserSettings.FaceType.PUBLIC, db.readUserSettings().getWidgetFaceType());
		assertTrue(db.readUserSettings().isEmailFriendRequests());
	}

	@Test
	public void wrongPasswordShowsInvalidUserAndEmptyFieldSendsNothing() throws Exception {
		signUpOnServer("ann@example.com", "secret", "Ann", "Lee");
		Login login = typeLogin("ann@example.com", "");
		login.findViewById(R.id.login_button).performClick();
		// An empty password raises no dialog at all, checked right after the click.
		assertNull(ShadowAlertDialog.getLatestDialog());

		((EditText) login.findViewById(R.id.password_field)).setText("wrong");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.invalid_user_dialog_message),
				waitForDialog(login.getString(R.string.invalid_user_dialog_title)));
		// After a rejected login, checkIsLogin reports 0: no user is stored.
		assertEquals(0, DraletiaDbAdapter.getInstance(login).checkIsLogin().longValue());
	}

	@Test
	public void forgotPasswordAnswersKnownAndUnknownEmails() throws Exception {
		signUpOnServer("ann@example.com", "secret", "Ann", "Lee");
		// Both fields stay empty because the forgotten-password flow takes its email from the
		// dialog.
		Login login = typeLogin("", "");
		askForgottenPassword(login, "ann@example.com");
		assertEquals(login.getString(R.string.forgot_pw_submitted_message),
				waitForDialog(login.getString(R.string.forgot_pw_submitted_title)));

		// An email the server does not know gets its own title and message, not the submitted
		// pair.
		askForgottenPassword(login, "bob@example.com");
		assertEquals(login.getString(R.string.forgot_pw_unknown_email_message),
				waitForDialog(login.getString(R.string.forgot_pw_unknown_email_title)));
	}

	@Test
	public void forgotPasswordNeedsAnEmailAndReportsNoReply() throws Exception {
		Login login = typeLogin("", "");
		askForgottenPassword(login, "");
		// An empty email is answered by a toast instead of a dialog.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(login.getString(R.string.forgot_pw_email_required_message), ShadowToast.getTextOfLatestToast());

		// With the server stopped the request gets no answer, reported under the server-error
		// title.
		stopServer();
		askForgottenPassword(login, "ann@example.com");
		assertEquals(login.getString(R.string.forgot_pw_error_msg),
				waitForDialog(login.getString(R.string.server_error)));
	}
}
