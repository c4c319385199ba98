package com.draletia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.multipart.FilePart;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.stubserver.StubServer;
import com.draletia.task.LoginTask;
import com.draletia.util.DraletiaServer;
import com.draletia.util.FaceCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		// A fresh app process: no faces cached from an earlier test.
		FaceCache.sFaceGridCache.clear();
		FaceCache.sFaceViewerCache.clear();
		server = StubServer.start(8765);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
		DraletiaDbAdapter.destroyInstance();
	}

	protected Application context() {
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

	/** Writes a small picture, as the camera or crop app would. */
	protected File writeJpeg(File file) throws Exception {
		Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Posts a face for the logged-in user the way PostFaceService does. */
	protected void postFaceOnServer(String caption, boolean isPublic) throws Exception {
		List<Part> parts = new ArrayList<Part>();
		parts.add(new FilePart("imageFile", writeJpeg(File.createTempFile("face", ".jpg"))));
		parts.add(new StringPart("caption", caption));
		if (isPublic) {
			parts.add(new StringPart("type", "public"));
		}
		assertTrue(DraletiaServer.getServerResponse(context(), context().getString(R.string.post_server_url), parts));
	}

	/**
	 * Plays the host's part for a started service: runs the next start of that class, leaving the
	 * other started services aside, and returns its intent.
	 */
	protected <T extends IntentService> Intent runService(Class<T> cls) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertTrue("not started: " + cls.getName(), intent != null);
		} while (!cls.getName().equals(intent.getComponent().getClassName()));
		Robolectric.buildIntentService(cls, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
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
