/*
 * Sends a search query to the server, replaces the locally cached search results with the users
 * listed in the XML reply, then broadcasts SEARCH_COMPLETE with a success flag. doInBackground
 * holds a lock on the class while searchFriends runs, so two searches never interleave their
 * clear-and-insert on the cache of the DraletiaDbAdapter instance. On a non-200 reply, or an
 * exception before the clear step, the previous results stay. A failure partway through the loop
 * leaves only the matches inserted so far.
 */
package com.draletia.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.multipart.MultipartEntity;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.util.DraletiaConstants;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Searches users by query, caches the matches through DraletiaDbAdapter and broadcasts
 * SEARCH_COMPLETE.
 */
public class SearchFriendsTask extends AsyncTask<Void, Void, Void> {

	public static final String POST_PARAM_NAME_QUERY = "query";
	public static final String SEARCH_COMPLETE = "com.draletia.SEARCH_COMPLETE";
	
	private Context mCtx;
	private String mSearchInput;
	private DraletiaDbAdapter mDbAdapter;
	
	public SearchFriendsTask(Context ctx, String query) {
		mCtx = ctx;
		mSearchInput = query;
		// Taken from getInstance in the constructor, so each task writes through the same adapter.
		mDbAdapter = DraletiaDbAdapter.getInstance(mCtx);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Locks on the class, so overlapping tasks run one after another.
		synchronized (SearchFriendsTask.class) {
			searchFriends();
		}
		
		return null;
	}
	
	private void searchFriends() {
		String postSearchURL = mCtx.getString(R.string.search_friends_url);
		HttpClient httpClient = new DefaultHttpClient();
		
        Intent submitResult = new Intent(SEARCH_COMPLETE);
        
		try {
			HttpPost post = new HttpPost(postSearchURL);
			
			StringPart queryPart = new StringPart(POST_PARAM_NAME_QUERY, mSearchInput.trim());
			Part[] multiPartArray = new Part[]{queryPart};
			MultipartEntity multipartEntity = new MultipartEntity(multiPartArray, post.getParams());
			
			post.setEntity(multipartEntity);
			HttpResponse fromServer = httpClient.execute(post);
			
			if (fromServer.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Set before parsing; if parsing or reading attributes throws, the catch
				// overwrites this key with false, because putExtra replaces an existing value.
				submitResult.putExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, true);
				
				// Translate response into a DOM
				InputStream responseIs = fromServer.getEntity().getContent();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The reply is parsed in full before the cache is cleared, so malformed XML leaves
				// the previous results in place.
				Document dom = db.parse(responseIs);
				
				// Read results from the DOM
				Element resultElement = dom.getDocumentElement();
				NodeList userMatches = resultElement.getChildNodes();
			
				int length = userMatches.getLength();
				
				// Clear any old search results
				mDbAdapter.clearSearchResults();
				
				for (int i = 0; i < length; i++) {
					Node userMatch = userMatches.item(i);
					// Whitespace between the match elements is skipped.
					if (userMatch.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					// Each match element must carry id, latestFaceURL, first and last attributes;
					// getNamedItem returns null for an absent one, the getNodeValue call then
					// throws, and the catch reports failure.
					String userId = userMatch.getAttributes().getNamedItem("id").getNodeValue();
					String facePath = userMatch.getAttributes().getNamedItem("latestFaceURL").getNodeValue();
					String firstName = userMatch.getAttributes().getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_FIRST_NAME).getNodeValue();
					String lastName = userMatch.getAttributes().getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_LAST_NAME).getNodeValue();

					// Cache the search result
					mDbAdapter.insertSearchResult(userId, firstName, lastName, facePath);				
				}
				
			} else {
				submitResult.putExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, false);
				submitResult.putExtra(DraletiaConstants.EXTRA_MESSAGE_KEY, mCtx.getString(R.string.submit_error_message));
			}
		} catch (Exception ex) {
			submitResult.putExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, false);
			// The message is only the text of the first stack frame (class, method and line where
			// the exception arose), not the exception's own message.
			submitResult.putExtra(DraletiaConstants.EXTRA_MESSAGE_KEY, ex.getStackTrace()[0].toString());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		// Let caller know we're complete
		mCtx.sendBroadcast(submitResult);	
	}

}
