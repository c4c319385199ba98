package com.draletia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.stubserver.StubServer;
import com.draletia.task.LoginTask;
import com.draletia.util.DraletiaServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the app against the stand-in server: a fresh server and database for
 * each test, and waits that let AsyncTasks and services finish on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(8765);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
		DraletiaDbAdapter.destroyInstance();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, for up to ten seconds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Registers a user on the server the way RegisterTask does, and returns the user's id. */
	protected long signUpOnServer(String email, String password, String first, String last) {
		DraletiaServer.getServerXML(context(), context().getString(R.string.signup_server_url),
				Arrays.<Part>asList(new StringPart("email", email), new StringPart("pw", password),
						new StringPart("firstName", first), new StringPart("lastName", last),
						new StringPart("gender", "f")), false);
		return server.userIdByEmail(email);
	}

	/** Logs the user in through LoginTask, which stores the login and settings. */
	protected void logIn(String email, String password) throws Exception {
		new LoginTask(context(), email, password, false).execute();
		final DraletiaDbAdapter db = DraletiaDbAdapter.getInstance(context());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return db.checkIsLogin() > 0;
			}
		});
	}
}
