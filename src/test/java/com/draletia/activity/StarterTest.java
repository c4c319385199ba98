/*
 * Robolectric tests of the Starter activity's two start paths. With no stored login, Starter must
 * open Login, finish itself and schedule a repeating alarm whose PendingIntent targets
 * OnAlarmReceiver. With a user stored through DraletiaDbAdapter before the build, it must open
 * TabbedNav carrying that user's id. tearDown calls destroyInstance after every test, so each test
 * begins from a fresh getInstance.
 */
package com.draletia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.User;
import com.draletia.receiver.OnAlarmReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {

	@After
	public void tearDown() {
		DraletiaDbAdapter.destroyInstance();
	}

	@Test
	public void loggedOutStartGoesToLoginAndSetsTheRefreshAlarm() {
		Starter starter = Robolectric.buildActivity(Starter.class).setup().get();
		// Runs what was posted to the main looper during setup, so the checks below see the
		// started activity and the alarm.
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(starter).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(starter.isFinishing());

		Context context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		// 30 * 60 * 1000 = 1,800,000 ms, a repeat every 30 minutes.
		assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
		// The alarm's operation must wrap an intent for OnAlarmReceiver; shadowOf on the
		// PendingIntent exposes that saved intent.
		assertEquals(OnAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void storedLoginStartGoesToTabbedNav() {
		User user = new User("42");
		user.setFirstName("Ann");
		user.setLastName("Lee");
		user.setEmail("ann@example.com");
		user.setGender("f");
		// The login is stored before Starter is built, so it is already there when Starter decides
		// where to go.
		DraletiaDbAdapter.getInstance(RuntimeEnvironment.getApplication()).loginUser(user, "secret");

		Starter starter = Robolectric.buildActivity(Starter.class).setup().get();

		Intent next = shadowOf(starter).getNextStartedActivity();
		assertEquals(TabbedNav.class.getName(), next.getComponent().getClassName());
		// The user was created with the id string "42", and it must arrive as the long extra 42;
		// the default 0 would mean the extra is missing.
		assertEquals(42L, next.getLongExtra("user_id", 0));
	}
}
