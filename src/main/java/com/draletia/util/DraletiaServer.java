/*
 * Sends multipart HTTP POST requests to a server and turns the reply into either the root element
 * of a parsed XML document or a simple success flag. Every public overload funnels into one of two
 * four-argument methods, and both of those use prepareDraletiaPost to create the client and attach
 * the body. When login is requested and a user is stored locally, that body begins with the user's
 * id and password. Each call creates its own client and shuts down its connection manager in a
 * finally block, so no connection state carries over between calls. Failures are logged and
 * returned as null or false instead of being thrown.
 */
package com.draletia.util;

import android.content.Context;
import android.util.Log;

import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.multipart.MultipartEntity;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DraletiaServer {
	/**
	 * Tag used for every log line in this class.
	 */
	public static final String TAG = DraletiaServer.class.getCanonicalName();

    /**
     * Posts no extra parameters and includes the stored login credentials by default.
     */
    public static Element getServerXML(Context context,
                                       String url) {
        return getServerXML(context, url, new ArrayList<Part>());
    }
    
    public static Element getServerXML(Context context,
                                       String url,
                                       boolean logUserIn) {
        return getServerXML(context, url, new ArrayList<Part>(), logUserIn);
    }

    public static Element getServerXML(Context context,
                                       String url,
                                       List<Part> additionalPostParams) {
        return getServerXML(context, url, additionalPostParams, true);
    }
    
    /**
     * Returns the root element only when the status is exactly 200 and the body parses as XML. Any
     * other status, and every caught exception, falls through to the final return of null, so
     * callers must check for null.
     */
    public static Element getServerXML(Context context,
                                       String url,
                                       List<Part> additionalPostParams,
                                       boolean logUserIn) {
        HttpPost post = new HttpPost(url);

        HttpClient httpClient = null;
        try {
            // The multipart entity has to be attached to the post before execute below, because
            // prepareDraletiaPost only sets it and does not send anything.
            httpClient = prepareDraletiaPost(context, additionalPostParams, post, logUserIn);

            HttpResponse serverResponse = httpClient.execute(post);

            StatusLine statusLine = serverResponse.getStatusLine();
            int responseCode = statusLine.getStatusCode();
            // Only 200 counts as success; a 201 or 204, for example, takes the error branch and
            // yields null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Pull XML as string from server
                InputStream responseIs = serverResponse.getEntity().getContent();

                // Turn XML string into object model
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // The whole response stream is consumed here, before the finally block shuts the
                // connection down. A malformed body raises SAXException, which is caught below.
                Document dom = db.parse(responseIs);

                return dom.getDocumentElement();
            }
            else {
                Log.e(TAG,
                        "Error response from server: " + statusLine.getReasonPhrase());
            }
        }
        catch(IllegalArgumentException ex) {
            Log.e(TAG,
                    "Empty DB info on connect",
                    ex);
        }
        catch (IOException ex) {
            Log.e(TAG,
                    "Error on server connect",
                    ex);
        } catch (ParserConfigurationException ex) {
            Log.e(TAG,
                    "Error creating DocumentBuilder",
                    ex);
        } catch (SAXException ex) {
            Log.e(TAG,
                    "Error parsing response document",
                    ex);
        } finally {
            // httpClient is still null if prepareDraletiaPost threw before returning, so the
            // shutdown must be guarded.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        // Reached after a non-200 status or any caught exception.
        return null;
    }

    public static boolean getServerResponse(Context context,
                                            String url,
                                            List<Part> additionalPostParams) {
        return getServerResponse(context, url, additionalPostParams, true);
    }
    
    /**
     * Same request path as getServerXML, but the body is never read; the result is true only for
     * status 200. No XML parsing happens here, so only the two exceptions raised before or during
     * the request are caught.
     */
    public static boolean getServerResponse(Context context,
            String url,
            List<Part> additionalPostParams,
            boolean logUserIn) {
		HttpPost post = new HttpPost(url);
		
		HttpClient httpClient = null;
		try {
			httpClient = prepareDraletiaPost(context, additionalPostParams, post, logUserIn);
				
			HttpResponse serverResponse = httpClient.execute(post);
			
			StatusLine statusLine = serverResponse.getStatusLine();
			int responseCode = statusLine.getStatusCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {
				return true;
			}
			else {
				Log.e(TAG, "Error response from server: " + statusLine.getReasonPhrase());
				return false;
			}
		}
		catch(IllegalArgumentException ex) {
			Log.e(TAG, "Empty DB info on connect", ex);
		}
		catch(IOException ex) {
			Log.e(TAG, "Error on server connect", ex);
		}
		finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		
		return false;
	}
	
	/**
	 * Builds the part list with credentials first, when they are used, followed by the caller's
	 * parts in their given order; duplicate names are not merged and are all sent. Returns a new
	 * client that the caller must shut down.
	 */
	private static HttpClient prepareDraletiaPost(Context context, List<Part> additionalPostParams, HttpPost post, boolean logUserIn) {
		HttpClient httpClient = new DefaultHttpClient();
		
		List<Part> parts = new ArrayList<Part>();
		if(logUserIn) {
		    DraletiaDbAdapter dbAdapter = DraletiaDbAdapter.getInstance(context);
	
	        Long userId = dbAdapter.checkIsLogin();
	
	        // A non-positive id means no stored login, and the request then goes out without
	        // credentials instead of failing.
	        if(userId > 0) {
	           String password = dbAdapter.getLoginUserPassword();
	           parts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_USERID, userId.toString()));
	           parts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_PASSWORD, password));
	        }
		}
        
		// additionalPostParams must be non-null, since addAll on a null list throws
		// NullPointerException. The public overloads pass an empty list when the caller has no
		// extras.
		parts.addAll(additionalPostParams);
		
        // The entity is built from the post's own HTTP params, so it has to be set on the same
        // post object that is later executed.
        post.setEntity(new MultipartEntity(parts.toArray(new Part[0])
        								   ,post.getParams()));
		return httpClient;
	}

    /**
     * Parses a fixed one-element document with the tag empty. Unlike the request methods, this one
     * lets parser exceptions propagate to the caller.
     */
    public static Element createEmptyDocument()
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document dom = db.parse(new ByteArrayInputStream(
                                                        "<empty></empty>".getBytes()));
        return dom.getDocumentElement();
    }
}
