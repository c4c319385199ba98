/*
 * Sets up each Robolectric test: clears both face caches, starts a StubServer on port 8765 and
 * registers a media-store provider. After the test it stops the server and drops the database
 * singleton. Helpers drive the app's own server client to register users, befriend them and post
 * faces, and they act as camera, crop app and service host for the screens. waitFor ties these
 * together: it idles the main looper so that AsyncTask results and broadcasts get delivered,
 * polling a condition until it holds or ten seconds pass.
 */
package com.draletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.draletia.activity.PostFace;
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
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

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

	/**
	 * Null once stopServer has run, which tells tearDown not to stop it again.
	 */
	protected StubServer server;

	/** The device's media store, which Android asks to scan the file handed to the camera. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Answers any call by wrapping the path argument as a file Uri under EXTRA_STREAM; every
		 * other method does nothing.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void startServer() throws Exception {
		// A fresh app process: no faces cached from an earlier test.
		FaceCache.sFaceGridCache.clear();
		FaceCache.sFaceViewerCache.clear();
		// Each test gets its own server on this port, so users, faces and friendships start empty.
		server = StubServer.start(8765);
		// Registers MediaStoreProvider under the media store authority so that calls the app makes
		// there resolve during tests.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	@After
	public void tearDown() throws Exception {
		// A test that already called stopServer leaves server null.
		if (server != null) {
			stopServer();
		}
		// Drops the database singleton so that the next test opens a new one.
		DraletiaDbAdapter.destroyInstance();
	}

	/**
	 * Stops the server once the tasks already queued have run: a request in flight as the server
	 * stops may never be answered, and would hold up every later task.
	 */
	protected void stopServer() throws Exception {
		// This empty task joins the serial AsyncTask queue; once it has run, every task queued
		// before it has run too.
		FutureTask<Void> queued = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(queued);
		// Waits at most ten seconds and throws TimeoutException otherwise, so a stuck request
		// fails the test instead of hanging it.
		queued.get(10, TimeUnit.SECONDS);
		server.stop();
		server = null;
	}

	protected Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, for up to ten seconds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked after each idle, so one that is already true returns after a
		// single idle.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Fails the test once ten seconds pass without the condition holding; otherwise it
			// retries every 20 ms.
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
		// The id comes from the server's own records, looked up by email, not from the reply.
		return server.userIdByEmail(email);
	}

	/** Registers a user named first Lee, with the password "secret". */
	protected long newUser(String first) {
		return signUpOnServer(first.toLowerCase() + "@example.com", "secret", first, "Lee");
	}

	/** Registers a user and logs them in on the device. */
	protected long logInAs(String first) throws Exception {
		long id = newUser(first);
		logIn(first.toLowerCase() + "@example.com", "secret");
		return id;
	}

	/** Calls the server as the given user (whose password is "secret"), as DraletiaServer does. */
	protected Element serverCall(long userId, int url, Part... parts) {
		List<Part> all = new ArrayList<Part>();
		// userId and password go ahead of the call's own parts.
		all.add(new StringPart("userId", Long.toString(userId)));
		all.add(new StringPart("password", "secret"));
		all.addAll(Arrays.asList(parts));
		return DraletiaServer.getServerXML(context(), context().getString(url), all, false);
	}

	/** Posts a face as the given user and returns its id. */
	protected String postFaceOnServer(long userId, String caption, boolean isPublic) throws Exception {
		// Returns the id attribute of the reply's root element; type is sent as "public" or
		// "private", and apr as "true".
		return serverCall(userId, R.string.post_server_url, picture(), new StringPart("caption", caption),
				new StringPart("type", isPublic ? "public" : "private"), new StringPart("apr", "true")).getAttribute("id");
	}

	/** Makes the two users friends: the second asks, the first accepts. */
	protected void befriend(long userId, long otherUserId) throws Exception {
		// The request goes from otherUserId to userId, and the accept then passes the asker's id
		// as requestId.
		serverCall(otherUserId, R.string.post_friend_request_url, picture(), new StringPart("friendId", Long.toString(userId)));
		serverCall(userId, R.string.friend_request_respond_url, new StringPart("requestId", Long.toString(otherUserId)),
				new StringPart("status", "accepted"));
	}

	protected Part picture() throws Exception {
		// Each call writes a new temporary JPEG.
		return new FilePart("imageFile", writeJpeg(File.createTempFile("face", ".jpg")));
	}

	/** Plays the camera and crop apps for a posting screen: a picture into the asked file, then its crop. */
	protected void takePicture(PostFace screen) throws Exception {
		screen.findViewById(R.id.camera_button).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// EXTRA_OUTPUT names the file the screen expects; the picture is written there before the
		// result comes back, as a real camera would.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(output.getPath()));
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries a 300 by 300 bitmap in its "data" extra.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
	}

	/** Writes a small picture, as the camera or crop app would. */
	protected File writeJpeg(File file) throws Exception {
		// A 40 by 40 bitmap in a single colour, saved as JPEG at quality 90.
		Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/**
	 * Plays the host's part for a started service: runs the next start of that class, leaving the
	 * other started services aside, and returns its intent.
	 */
	protected <T extends IntentService> Intent runService(Class<T> cls) throws Exception {
		// A one-slot array so that the lambda can hand the intent out.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			// Drains the started services in order, so starts of other classes met during the
			// search are consumed and dropped.
			while ((next = shadowOf(context()).getNextStartedService()) != null) {
				if (cls.getName().equals(next.getComponent().getClassName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		// Runs the service's handler on this thread with the found intent, then idles so that
		// broadcasts it sent are delivered.
		Robolectric.buildIntentService(cls, found[0]).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return found[0];
	}

	/** Sends a refresh broadcast, as a screen does, and runs the service it starts. */
	protected <T extends IntentService> Intent sendBroadcastAndRun(Intent broadcast, Class<T> cls) throws Exception {
		context().sendBroadcast(broadcast);
		return runService(cls);
	}

	/** The text a screen shows in a view. */
	protected String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Counts a query's rows and closes it. */
	protected int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Logs the user in through LoginTask, which stores the login and settings. */
	protected void logIn(String email, String password) throws Exception {
		// The receiver unregisters itself on the first LOGIN_COMPLETE, so only one completion
		// counts.
		boolean[] done = new boolean[1];
		context().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context ctx, Intent intent) {
				done[0] = true;
				context().unregisterReceiver(this);
			}
		}, new IntentFilter(LoginTask.LOGIN_COMPLETE));
		new LoginTask(context(), email, password, false).execute();
		// Returns only after the login broadcast arrives, or fails after ten seconds.
		waitFor(() -> done[0]);
	}
}
