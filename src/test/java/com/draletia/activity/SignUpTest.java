/*
 * Exercises sign-up from the form through the test server to Login, which turns the returned
 * result into an automatic login, and also the form checks, server refusals and the terms screen.
 * fillForm builds a fresh SignUp and fills every field, always with the name Ann Lee.
 * submitAndWaitForDialog returns the shown alert as "title: message" and leaves it showing.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.draletia.R;
import com.draletia.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignUpTest extends ServerTestCase {

	private SignUp fillForm(String email, String password, String confirm, boolean terms, boolean age) {
		SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
		((EditText) signUp.findViewById(R.id.email_address_field)).setText(email);
		((EditText) signUp.findViewById(R.id.password_field)).setText(password);
		((EditText) signUp.findViewById(R.id.password_confirm_field)).setText(confirm);
		((EditText) signUp.findViewById(R.id.first_name_field)).setText("Ann");
		((EditText) signUp.findViewById(R.id.last_name_field)).setText("Lee");
		((CheckBox) signUp.findViewById(R.id.terms_checkbox)).setChecked(terms);
		((CheckBox) signUp.findViewById(R.id.minimum_age_checkbox)).setChecked(age);
		return signUp;
	}

	private String submitAndWaitForDialog(SignUp signUp) throws Exception {
		signUp.findViewById(R.id.submit_button).performClick();
		// The progress dialog shown during submit is itself an AlertDialog, so it is skipped to
		// wait for the dialog that carries the outcome.
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + ": "
				+ shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	@Test
	public void signUpRegistersTheUserAndLoginLogsThemIn() throws Exception {
		SignUp signUp = fillForm("ann@example.com", "secret", "secret", true, true);
		signUp.findViewById(R.id.submit_button).performClick();
		waitFor(() -> signUp.isFinishing());
		// A positive user id shows the server stored the account.
		assertTrue(server.userIdByEmail("ann@example.com") > 0);
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
		// The result intent is kept so it can be handed to Login as if SignUp had returned it
		// there.
		Intent result = shadowOf(signUp).getResultIntent();

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.sign_up_button).performClick();
		Intent asked = shadowOf(login).getNextStartedActivity();
		assertEquals(SignUp.class.getName(), asked.getComponent().getClassName());
		// Delivering that result makes Login log in, finish and open TabbedNav with the "auto"
		// extra set.
		shadowOf(login).receiveResult(asked, Activity.RESULT_OK, result);
		waitFor(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(TabbedNav.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("auto", false));
	}

	@Test
	public void aFormPausedWhileSubmittingStillGetsTheResult() throws Exception {
		SignUp signUp = fillForm("ann@example.com", "secret", "secret", true, true);
		signUp.findViewById(R.id.submit_button).performClick();
		// Pausing right after the click checks that the submission's result still reaches the
		// activity, which then finishes with RESULT_OK.
		new Instrumentation().callActivityOnPause(signUp);
		waitFor(() -> signUp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
	}

	@Test
	public void formChecksListEveryProblemAndSendNothing() throws Exception {
		// Empty email, mismatched passwords and both boxes unticked make every check fail, and all
		// four messages must appear in one dialog.
		SignUp signUp = fillForm("", "secret", "other", false, false);
		String shown = submitAndWaitForDialog(signUp);
		assertTrue(shown.startsWith(signUp.getString(R.string.invalid_input)));
		assertTrue(shown.contains(signUp.getString(R.string.validation_required_all)));
		assertTrue(shown.contains(signUp.getString(R.string.validation_pw_confirm)));
		assertTrue(shown.contains(signUp.getString(R.string.validation_terms)));
		assertTrue(shown.contains(signUp.getString(R.string.validation_min_age)));
		// No user on the server shows that an invalid form sends nothing.
		assertEquals(0, server.userCount());
	}

	@Test
	public void takenEmailShowsTheServersMessageAndNoReplyTheSubmitError() throws Exception {
		signUpOnServer("ann@example.com", "secret", "Ann", "Lee");
		SignUp signUp = fillForm("ann@example.com", "secret", "secret", true, true);
		String shown = submitAndWaitForDialog(signUp);
		assertTrue(shown, shown.startsWith(signUp.getString(R.string.invalid_input)));
		assertTrue(shown, shown.toLowerCase().contains("email"));
		// The count stays at the one account made before the form was sent.
		assertEquals(1, server.userCount());

		stopServer();
		// The same form is sent again with the server stopped, and the failed connection gives the
		// generic submit error.
		shown = submitAndWaitForDialog(signUp);
		assertEquals(signUp.getString(R.string.submit_error) + ": " + signUp.getString(R.string.submit_error_message), shown);
	}

	@Test
	public void termsPromptOpensTheTermsText() {
		SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
		signUp.findViewById(R.id.terms_prompt).performClick();
		Intent terms = shadowOf(signUp).getNextStartedActivity();
		assertEquals(TermsViewer.class.getName(), terms.getComponent().getClassName());

		TermsViewer viewer = Robolectric.buildActivity(TermsViewer.class, terms).setup().get();
		// The terms text is searched in all the text of the viewer's window, not in one particular
		// view.
		assertTrue(shadowOf(viewer.getWindow().getDecorView()).innerText().contains(viewer.getString(R.string.terms_of_use_text)));
	}
}
