/*
 * Stand-in for the app's server, which can't be had: a small working replacement written from the
 * app's callers. It keeps users, faces (statuses and
 * messages), responses, friendships, friend requests, hidden users, reports, settings and uploaded
 * files in memory and computes every answer from them.
 *
 * Tests: StubServer server = StubServer.start(8765); ... server.stop();
 * By hand: mvn -B test-compile exec:java -Dexec.mainClass=com.draletia.stubserver.StubServer -Dexec.classpathScope=test
 */
package com.draletia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class StubServer {
	public static final int DEFAULT_PORT = 8765;

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneOffset.ofHours(-8));
	private static final List<String> FLAG_TYPES = Arrays.asList("status", "response", "friend", "friend-request");

	static final class User {
		long id;
		String email, password, first, last, gender;
		boolean publicFacesVisible = true;
		String widgetType = "PUBLIC";
		boolean emailFaceResponses = true, emailFriendRequests = true, twitterEnabled, facebookEnabled;
		String twitterToken, twitterSecret, facebookToken;
		final Set<Long> friends = new HashSet<Long>();
		final Set<Long> hidden = new HashSet<Long>();
	}

	/** A status, or a message when recipientId is not 0. */
	static final class Face {
		long id, userId, recipientId, date;
		String image, audio, caption;
		boolean isPublic, publicResponses, read;

		boolean isMessage() {
			return recipientId != 0;
		}
	}

	static final class Response {
		long id, faceId, userId, date;
		String image, audio, caption;
		final Set<Long> viewedBy = new HashSet<Long>();
	}

	static final class FriendRequest {
		long fromId, toId, date;
		String image, audio, caption;
	}

	static final class Report {
		long userId;
		String reason, type, id;
	}

	static final class StoredFile {
		final String contentType;
		final byte[] bytes;

		StoredFile(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	/** Ends a call with a status code other than 200. */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Map<Long, User> mUsers = new LinkedHashMap<Long, User>();
	private final TreeMap<Long, Face> mFaces = new TreeMap<Long, Face>();
	private final TreeMap<Long, Response> mResponses = new TreeMap<Long, Response>();
	private final List<FriendRequest> mRequests = new ArrayList<FriendRequest>();
	private final List<Report> mReports = new ArrayList<Report>();
	private final Map<String, StoredFile> mFiles = new HashMap<String, StoredFile>();
	private long mUserSeq, mFaceSeq, mResponseSeq, mFileSeq;

	private HttpServer mHttp;
	private String mBaseUrl;

	public static StubServer start() throws IOException {
		return start(DEFAULT_PORT);
	}

	/** Starts a fresh, empty server on 127.0.0.1 (port 0 picks a free port). */
	public static StubServer start(int port) throws IOException {
		StubServer server = new StubServer();
		server.mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.mHttp.createContext("/", server::handle);
		server.mHttp.start();
		server.mBaseUrl = "http://127.0.0.1:" + server.mHttp.getAddress().getPort();
		return server;
	}

	/** Stops at once and frees the port. */
	public void stop() {
		mHttp.stop(0);
	}

	public static void main(String[] args) throws Exception {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Stand-in server listening on " + server.getBaseUrl());
		Thread.currentThread().join();
	}

	// ---- plain accessors for tests ----

	public String getBaseUrl() {
		return mBaseUrl;
	}

	/** The id of the user with this email, or 0. */
	public synchronized long userIdByEmail(String email) {
		User user = userByEmail(email);
		return user == null ? 0 : user.id;
	}

	public synchronized boolean areFriends(long userId, long otherUserId) {
		User user = mUsers.get(userId);
		return user != null && user.friends.contains(otherUserId);
	}

	public synchronized int userCount() {
		return mUsers.size();
	}

	public synchronized int faceCount() {
		return mFaces.size();
	}

	public synchronized int responseCount() {
		return mResponses.size();
	}

	public synchronized int friendRequestCount() {
		return mRequests.size();
	}

	public synchronized int reportCount() {
		return mReports.size();
	}

	public synchronized int fileCount() {
		return mFiles.size();
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			int code = 200;
			String contentType;
			byte[] reply;
			try {
				synchronized (this) {
					if ("GET".equals(exchange.getRequestMethod())) {
						StoredFile file = get(path);
						contentType = file.contentType;
						reply = file.bytes;
					} else {
						FormData form = FormData.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
						contentType = "text/xml; charset=UTF-8";
						reply = call(path, form).toString().getBytes(StandardCharsets.UTF_8);
					}
				}
			} catch (Fail fail) {
				code = fail.code;
				contentType = "text/plain; charset=UTF-8";
				reply = (fail.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
			} catch (RuntimeException e) {
				code = 500;
				contentType = "text/plain; charset=UTF-8";
				reply = (e + "\n").getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
			if (reply.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
			}
		} finally {
			exchange.close();
		}
	}

	private StoredFile get(String path) {
		if (path.startsWith("/files/")) {
			StoredFile file = mFiles.get(path.substring("/files/".length()));
			if (file == null) {
				throw new Fail(404, "no such file");
			}
			return file;
		}
		if (path.startsWith("/face/") || path.startsWith("/response/")) {
			boolean isFace = path.startsWith("/face/");
			long id = parseId(path.substring(path.indexOf('/', 1) + 1));
			String image, audio, caption;
			long userId;
			if (isFace && mFaces.containsKey(id)) {
				Face face = mFaces.get(id);
				image = face.image;
				audio = face.audio;
				caption = face.caption;
				userId = face.userId;
			} else if (!isFace && mResponses.containsKey(id)) {
				Response response = mResponses.get(id);
				image = response.image;
				audio = response.audio;
				caption = response.caption;
				userId = response.userId;
			} else {
				throw new Fail(404, "no such face");
			}
			User user = mUsers.get(userId);
			String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + Xml.escape(user.first + " " + user.last)
					+ "</title></head><body><img src=\"" + Xml.escape(fileUrl(image)) + "\" alt=\"face\"><p>" + Xml.escape(caption) + "</p>"
					+ (audio == null ? "" : "<audio controls src=\"" + Xml.escape(fileUrl(audio)) + "\"></audio>") + "</body></html>";
			return new StoredFile("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
		}
		throw new Fail(404, "no such page");
	}

	private Xml call(String path, FormData f) {
		switch (path) {
		case "/signup": return signup(f);
		case "/login": return login(f);
		case "/forgot-password": return forgotPassword(f);
		case "/search-friends": return searchFriends(f);
		case "/latest": return latest(f);
		case "/target-user-faces": return targetUserFaces(f, false);
		case "/target-user-public-faces": return targetUserFaces(f, true);
		case "/public-faces": return publicFaces(f);
		case "/messages": return messages(f);
		case "/friends": return friends(f);
		case "/friend-requests": return friendRequests(f);
		case "/friend-request-respond": return friendRequestRespond(f);
		case "/post-face": return postFace(f);
		case "/post-face-response": return postFaceResponse(f);
		case "/post-message": return postMessage(f);
		case "/post-friend-request": return postFriendRequest(f);
		case "/delete-face": return deleteFace(f);
		case "/delete-response": return deleteResponse(f);
		case "/delete-friend": return deleteFriend(f);
		case "/hide-user": return hideUser(f);
		case "/update-face": return updateFace(f);
		case "/edit-profile": return editProfile(f);
		case "/flag-content": return flagContent(f);
		case "/message-viewed": return messageViewed(f);
		case "/response-viewed": return responseViewed(f);
		default: throw new Fail(404, "no such call");
		}
	}

	// ---- calls: account ----

	private Xml signup(FormData f) {
		String email = f.text("email");
		String password = f.get("pw") == null ? "" : f.get("pw");
		String first = f.text("firstName");
		String last = f.text("lastName");
		String gender = f.text("gender");
		List<String> errors = new ArrayList<String>();
		if (email.isEmpty()) {
			errors.add("Email can't be empty.");
		} else if (userByEmail(email) != null) {
			errors.add("That email is already taken.");
		}
		if (password.isEmpty()) {
			errors.add("Password can't be empty.");
		}
		if (first.isEmpty()) {
			errors.add("First name can't be empty.");
		}
		if (last.isEmpty()) {
			errors.add("Last name can't be empty.");
		}
		if (!gender.equals("m") && !gender.equals("f")) {
			errors.add("Gender must be m or f.");
		}
		if (errors.isEmpty()) {
			User user = new User();
			user.id = ++mUserSeq;
			user.email = email;
			user.password = password;
			user.first = first;
			user.last = last;
			user.gender = gender;
			mUsers.put(user.id, user);
		}
		return result("signup", errors);
	}

	private Xml login(FormData f) {
		String email = required(f, "email");
		String password = required(f, "pw");
		User user = userByEmail(email.trim());
		if (user == null || !user.password.equals(password)) {
			throw new Fail(401, "wrong email or password");
		}
		return new Xml().start("user").attr("id", user.id).attr("first", user.first).attr("last", user.last)
				.attr("email", user.email).attr("gender", user.gender)
				.attr("isPublicFacesVisible", user.publicFacesVisible).attr("widgetType", user.widgetType)
				.attr("isEmailFaceResponses", user.emailFaceResponses).attr("isEmailFriendRequests", user.emailFriendRequests)
				.attr("isTwitterEnabled", user.twitterEnabled).attr("isFacebookEnabled", user.facebookEnabled);
	}

	private Xml forgotPassword(FormData f) {
		return new Xml().start("forgotPassword").attr("success", userByEmail(required(f, "email").trim()) != null);
	}

	private Xml editProfile(FormData f) {
		User user = auth(f);
		String email = f.text("email");
		String first = f.text("first");
		String last = f.text("last");
		String widgetType = f.get("wt");
		List<String> errors = new ArrayList<String>();
		if (email.isEmpty()) {
			errors.add("Email can't be empty.");
		} else {
			User owner = userByEmail(email);
			if (owner != null && owner != user) {
				errors.add("That email is already taken.");
			}
		}
		if (first.isEmpty()) {
			errors.add("First name can't be empty.");
		}
		if (last.isEmpty()) {
			errors.add("Last name can't be empty.");
		}
		if (widgetType != null && !widgetType.equals("PUBLIC") && !widgetType.equals("PRIVATE")) {
			errors.add("Widget type must be PUBLIC or PRIVATE.");
		}
		if (errors.isEmpty()) {
			user.email = email;
			user.first = first;
			user.last = last;
			String newPassword = f.get("newpw");
			if (newPassword != null && !newPassword.isEmpty()) {
				user.password = newPassword;
			}
			if (widgetType != null) {
				user.widgetType = widgetType;
			}
			user.publicFacesVisible = flag(f, "isPublicFacesVisible", user.publicFacesVisible);
			user.emailFaceResponses = flag(f, "isEmailFaceResponses", user.emailFaceResponses);
			user.emailFriendRequests = flag(f, "isEmailFriendRequests", user.emailFriendRequests);
			storeSharing(user, f, false);
		}
		return result("profile", errors);
	}

	// ---- calls: reading faces ----

	private Xml searchFriends(FormData f) {
		String query = required(f, "query").trim().toLowerCase();
		Xml xml = new Xml().start("users");
		for (User user : mUsers.values()) {
			if (user.first.toLowerCase().contains(query) || user.last.toLowerCase().contains(query)
					|| (user.first + " " + user.last).toLowerCase().contains(query)) {
				xml.start("user").attr("id", user.id).attr("latestFaceURL", latestFaceUrl(user))
						.attr("first", user.first).attr("last", user.last).end();
			}
		}
		return xml;
	}

	private Xml latest(FormData f) {
		User user = auth(f);
		Xml xml = new Xml().start("statuses");
		for (Face face : mFaces.descendingMap().values()) {
			if (!face.isMessage() && (face.userId == user.id || user.friends.contains(face.userId))) {
				writeFace(xml, face, user);
			}
		}
		return xml;
	}

	private Xml targetUserFaces(FormData f, boolean publicOnly) {
		User user = auth(f);
		User target = user(f, "targetId");
		boolean all = !publicOnly && (target.id == user.id || target.friends.contains(user.id));
		Xml xml = new Xml().start("statuses");
		for (Face face : mFaces.descendingMap().values()) {
			if (!face.isMessage() && face.userId == target.id && (all || face.isPublic)) {
				writeFace(xml, face, user);
			}
		}
		return xml;
	}

	private Xml publicFaces(FormData f) {
		User user = optionalAuth(f);
		int limit = limit(f);
		Xml xml = new Xml().start("statuses");
		for (Face face : mFaces.descendingMap().values()) {
			if (limit <= 0) {
				break;
			}
			if (!face.isMessage() && face.isPublic && (user == null || !user.hidden.contains(face.userId))) {
				writeFace(xml, face, user);
				limit--;
			}
		}
		return xml;
	}

	private Xml messages(FormData f) {
		User user = auth(f);
		int limit = limit(f);
		Xml xml = new Xml().start("messages");
		for (Face face : mFaces.descendingMap().values()) {
			if (limit <= 0) {
				break;
			}
			if (face.isMessage() && (face.userId == user.id || face.recipientId == user.id)) {
				writeFace(xml, face, user);
				limit--;
			}
		}
		return xml;
	}

	private Xml friends(FormData f) {
		User user = auth(f);
		User target = f.get("targetId") == null ? user : user(f, "targetId");
		Xml xml = new Xml().start("friends");
		for (User friend : mUsers.values()) {
			if (target.friends.contains(friend.id)) {
				xml.start("friend").attr("id", friend.id).attr("first", friend.first).attr("last", friend.last)
						.attr("latestFaceURL", latestFaceUrl(friend)).attr("gender", friend.gender).end();
			}
		}
		return xml;
	}

	private Xml friendRequests(FormData f) {
		User user = auth(f);
		Xml xml = new Xml().start("friendRequests");
		for (FriendRequest request : mRequests) {
			if (request.toId == user.id) {
				User from = mUsers.get(request.fromId);
				xml.start("friendRequest").attr("id", from.id).attr("imageURL", fileUrl(request.image))
						.attr("first", from.first).attr("last", from.last).attr("date", date(request.date))
						.attr("caption", request.caption).attr("audioURL", fileUrl(request.audio)).end();
			}
		}
		return xml;
	}

	// ---- calls: posting ----

	private Xml postFace(FormData f) {
		User user = auth(f);
		FormData.Upload image = image(f);
		Face face = newFace(user, f, image);
		face.isPublic = "public".equals(f.text("type"));
		face.publicResponses = "true".equals(f.text("apr"));
		storeSharing(user, f, true);
		return done().attr("id", face.id);
	}

	private Xml postFaceResponse(FormData f) {
		User user = auth(f);
		long faceId = id(f, "statusId");
		FormData.Upload image = image(f);
		Face face = face(faceId);
		boolean allowed = face.isMessage()
				? user.id == face.userId || user.id == face.recipientId
				: user.id == face.userId || user.friends.contains(face.userId) || (face.isPublic && face.publicResponses);
		if (!allowed) {
			throw new Fail(403, "not allowed to respond to this face");
		}
		Response response = new Response();
		response.id = ++mResponseSeq;
		response.faceId = face.id;
		response.userId = user.id;
		response.date = System.currentTimeMillis();
		response.image = saveFile(image, ".jpg");
		response.audio = saveFile(f.file("audioFile"), ".3gp");
		response.caption = f.text("caption");
		mResponses.put(response.id, response);
		return done().attr("id", response.id);
	}

	private Xml postMessage(FormData f) {
		User user = auth(f);
		long friendId = id(f, "friendId");
		FormData.Upload image = image(f);
		if (!user.friends.contains(friendId)) {
			throw new Fail(403, "can only send messages to friends");
		}
		Face face = newFace(user, f, image);
		face.recipientId = friendId;
		return done().attr("id", face.id);
	}

	private Xml postFriendRequest(FormData f) {
		User user = auth(f);
		long friendId = id(f, "friendId");
		FormData.Upload image = image(f);
		if (friendId == user.id || !mUsers.containsKey(friendId) || user.friends.contains(friendId)) {
			throw new Fail(400, "can't ask this user");
		}
		removeRequest(user.id, friendId);
		FriendRequest request = new FriendRequest();
		request.fromId = user.id;
		request.toId = friendId;
		request.date = System.currentTimeMillis();
		request.image = saveFile(image, ".jpg");
		request.audio = saveFile(f.file("audioFile"), ".3gp");
		request.caption = f.text("caption");
		mRequests.add(request);
		return done();
	}

	private Xml friendRequestRespond(FormData f) {
		User user = auth(f);
		long requesterId = id(f, "requestId");
		String status = required(f, "status");
		if (!status.equals("accepted") && !status.equals("rejected")) {
			throw new Fail(400, "status must be accepted or rejected");
		}
		FriendRequest request = removeRequest(requesterId, user.id);
		if (request == null) {
			throw new Fail(404, "no such friend request");
		}
		if (status.equals("accepted")) {
			User requester = mUsers.get(requesterId);
			user.friends.add(requester.id);
			requester.friends.add(user.id);
			removeRequest(user.id, requester.id);
		}
		return done();
	}

	// ---- calls: changing and deleting ----

	private Xml deleteFace(FormData f) {
		User user = auth(f);
		Face face = face(id(f, "statusId"));
		if (face.userId != user.id && !(face.isMessage() && face.recipientId == user.id)) {
			throw new Fail(403, "not your face");
		}
		mFaces.remove(face.id);
		mFiles.remove(face.image);
		if (face.audio != null) {
			mFiles.remove(face.audio);
		}
		for (Iterator<Response> it = mResponses.values().iterator(); it.hasNext();) {
			Response response = it.next();
			if (response.faceId == face.id) {
				it.remove();
				removeFiles(response);
			}
		}
		return done();
	}

	private Xml deleteResponse(FormData f) {
		User user = auth(f);
		Response response = response(id(f, "responseId"));
		Face face = mFaces.get(response.faceId);
		if (response.userId != user.id && face.userId != user.id) {
			throw new Fail(403, "not your response or face");
		}
		mResponses.remove(response.id);
		removeFiles(response);
		return done();
	}

	private Xml deleteFriend(FormData f) {
		User user = auth(f);
		User friend = user(f, "friendId");
		user.friends.remove(friend.id);
		friend.friends.remove(user.id);
		return done();
	}

	private Xml hideUser(FormData f) {
		User user = auth(f);
		User other = user(f, "otherUserId");
		if (other == user) {
			throw new Fail(400, "can't hide oneself");
		}
		user.hidden.add(other.id);
		return done();
	}

	private Xml updateFace(FormData f) {
		User user = auth(f);
		long faceId = id(f, "statusId");
		String type = required(f, "type");
		if (!type.equals("public") && !type.equals("private")) {
			throw new Fail(400, "type must be public or private");
		}
		Face face = face(faceId);
		if (face.userId != user.id || face.isMessage()) {
			throw new Fail(403, "not your status");
		}
		face.isPublic = type.equals("public");
		face.publicResponses = "true".equals(f.text("apr"));
		return done();
	}

	private Xml flagContent(FormData f) {
		User user = auth(f);
		String reason = required(f, "r");
		String type = required(f, "t");
		long id = id(f, "id");
		if (!FLAG_TYPES.contains(type)) {
			throw new Fail(400, "t must be one of " + FLAG_TYPES);
		}
		boolean exists = type.equals("status") ? mFaces.containsKey(id)
				: type.equals("response") ? mResponses.containsKey(id) : mUsers.containsKey(id);
		if (!exists) {
			throw new Fail(404, "no such " + type);
		}
		Report report = new Report();
		report.userId = user.id;
		report.reason = reason;
		report.type = type;
		report.id = Long.toString(id);
		mReports.add(report);
		return done();
	}

	private Xml messageViewed(FormData f) {
		User user = auth(f);
		Face face = face(id(f, "messageId"));
		if (!face.isMessage()) {
			throw new Fail(404, "no such message");
		}
		if (face.recipientId != user.id) {
			throw new Fail(403, "not the recipient");
		}
		face.read = true;
		return done();
	}

	private Xml responseViewed(FormData f) {
		User user = auth(f);
		response(id(f, "responseId")).viewedBy.add(user.id);
		return done();
	}

	// ---- helpers ----

	private User auth(FormData f) {
		User user = optionalAuth(f);
		if (user == null) {
			throw new Fail(401, "not logged in");
		}
		return user;
	}

	/** The user the userId and password parts name, or null when they match no user. */
	private User optionalAuth(FormData f) {
		User user = mUsers.get(parseId(f.text("userId")));
		return user != null && user.password.equals(f.get("password")) ? user : null;
	}

	private User userByEmail(String email) {
		for (User user : mUsers.values()) {
			if (user.email.equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	private static String required(FormData f, String name) {
		String value = f.get(name);
		if (value == null || value.trim().isEmpty()) {
			throw new Fail(400, "missing " + name);
		}
		return value;
	}

	private static long id(FormData f, String name) {
		long id = parseId(required(f, name).trim());
		if (id <= 0) {
			throw new Fail(400, "bad " + name);
		}
		return id;
	}

	private static long parseId(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static int limit(FormData f) {
		try {
			int limit = Integer.parseInt(required(f, "limit").trim());
			if (limit >= 0) {
				return limit;
			}
		} catch (NumberFormatException e) {
			// falls through to 400
		}
		throw new Fail(400, "bad limit");
	}

	private static boolean flag(FormData f, String name, boolean current) {
		String value = f.get(name);
		return value == null ? current : "true".equals(value.trim());
	}

	private static FormData.Upload image(FormData f) {
		FormData.Upload image = f.file("imageFile");
		if (image == null) {
			throw new Fail(400, "missing imageFile");
		}
		return image;
	}

	private User user(FormData f, String name) {
		User user = mUsers.get(id(f, name));
		if (user == null) {
			throw new Fail(404, "no such user");
		}
		return user;
	}

	private Face face(long id) {
		Face face = mFaces.get(id);
		if (face == null) {
			throw new Fail(404, "no such face");
		}
		return face;
	}

	private Response response(long id) {
		Response response = mResponses.get(id);
		if (response == null) {
			throw new Fail(404, "no such response");
		}
		return response;
	}

	private Face newFace(User user, FormData f, FormData.Upload image) {
		Face face = new Face();
		face.id = ++mFaceSeq;
		face.userId = user.id;
		face.date = System.currentTimeMillis();
		face.image = saveFile(image, ".jpg");
		face.audio = saveFile(f.file("audioFile"), ".3gp");
		face.caption = f.text("caption");
		mFaces.put(face.id, face);
		return face;
	}

	/**
	 * Stores the sharing parts. From a post only a "true" switches sharing on; from the profile the
	 * sent value is stored. Tokens are kept when sent.
	 */
	private static void storeSharing(User user, FormData f, boolean onlySwitchOn) {
		if (!onlySwitchOn || "true".equals(f.text("isTwitterEnabled"))) {
			user.twitterEnabled = flag(f, "isTwitterEnabled", user.twitterEnabled);
		}
		if (!onlySwitchOn || "true".equals(f.text("isFacebookEnabled"))) {
			user.facebookEnabled = flag(f, "isFacebookEnabled", user.facebookEnabled);
		}
		if (!f.text("shareTokenTwitter").isEmpty()) {
			user.twitterToken = f.text("shareTokenTwitter");
		}
		if (!f.text("shareSecretTwitter").isEmpty()) {
			user.twitterSecret = f.text("shareSecretTwitter");
		}
		if (!f.text("shareTokenFacebook").isEmpty()) {
			user.facebookToken = f.text("shareTokenFacebook");
		}
	}

	/** Pending request from one user to another, removed; null when there is none. */
	private FriendRequest removeRequest(long fromId, long toId) {
		for (Iterator<FriendRequest> it = mRequests.iterator(); it.hasNext();) {
			FriendRequest request = it.next();
			if (request.fromId == fromId && request.toId == toId) {
				it.remove();
				return request;
			}
		}
		return null;
	}

	/** Keeps an upload and returns its file name, or null when there is no upload. */
	private String saveFile(FormData.Upload upload, String defaultExtension) {
		if (upload == null) {
			return null;
		}
		int dot = upload.fileName.lastIndexOf('.');
		String extension = dot >= 0 && upload.fileName.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")
				? upload.fileName.substring(dot).toLowerCase() : defaultExtension;
		String contentType;
		switch (extension) {
		case ".jpg": case ".jpeg": contentType = "image/jpeg"; break;
		case ".png": contentType = "image/png"; break;
		case ".3gp": contentType = "audio/3gpp"; break;
		case ".wav": contentType = "audio/wav"; break;
		default: contentType = "application/octet-stream";
		}
		String name = (++mFileSeq) + extension;
		mFiles.put(name, new StoredFile(contentType, upload.bytes));
		return name;
	}

	private void removeFiles(Response response) {
		mFiles.remove(response.image);
		if (response.audio != null) {
			mFiles.remove(response.audio);
		}
	}

	private String fileUrl(String name) {
		return name == null ? "" : mBaseUrl + "/files/" + name;
	}

	private static String date(long millis) {
		return DATE.format(Instant.ofEpochMilli(millis));
	}

	/** The imageURL of the user's newest status, or "". */
	private String latestFaceUrl(User user) {
		for (Face face : mFaces.descendingMap().values()) {
			if (!face.isMessage() && face.userId == user.id) {
				return fileUrl(face.image);
			}
		}
		return "";
	}

	/** A status or message element with one response child per response, as seen by the asker. */
	private void writeFace(Xml xml, Face face, User asker) {
		User owner = mUsers.get(face.userId);
		xml.start(face.isMessage() ? "message" : "status").attr("id", face.id)
				.attr("audioURL", fileUrl(face.audio)).attr("imageURL", fileUrl(face.image))
				.attr("first", owner.first).attr("last", owner.last).attr("date", date(face.date))
				.attr("caption", face.caption).attr("userId", owner.id).attr("gender", owner.gender)
				.attr("type", face.isPublic ? "public" : "private").attr("allowPublicResponses", face.publicResponses)
				.attr("quickURL", mBaseUrl + "/face/" + face.id);
		if (face.isMessage()) {
			User recipient = mUsers.get(face.recipientId);
			xml.attr("hasRead", face.read).attr("recipientFirstName", recipient.first)
					.attr("recipientLastName", recipient.last);
		}
		for (Response response : mResponses.values()) {
			if (response.faceId == face.id) {
				User writer = mUsers.get(response.userId);
				// Nobody asking (public faces without login) sees no response as new.
				boolean isNew = asker != null && asker.id != writer.id && !response.viewedBy.contains(asker.id);
				xml.start("response").attr("id", response.id)
						.attr("audioURL", fileUrl(response.audio)).attr("imageURL", fileUrl(response.image))
						.attr("first", writer.first).attr("last", writer.last).attr("date", date(response.date))
						.attr("caption", response.caption).attr("userId", writer.id).attr("isNew", isNew)
						.attr("gender", writer.gender).attr("quickURL", mBaseUrl + "/response/" + response.id).end();
			}
		}
		xml.end();
	}

	private static Xml done() {
		return new Xml().start("result").attr("success", true);
	}

	/** Root with success, and one error child with msg per problem. */
	private static Xml result(String root, List<String> errors) {
		Xml xml = new Xml().start(root).attr("success", errors.isEmpty());
		for (String error : errors) {
			xml.start("error").attr("msg", error).end();
		}
		return xml;
	}
}
