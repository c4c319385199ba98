/*
 * Logs in with an email and password by posting them as multipart form fields to the login URL,
 * parsing the XML reply and storing the returned user and settings in the local database. Every
 * outcome ends in one LOGIN_COMPLETE broadcast carrying the "auto" flag, a success flag and, on
 * success, the user id or, after an exception, a short error message; receivers learn the result
 * only from that broadcast. The HTTP client is created per run and shut down whatever happens.
 */
package com.draletia.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.User;
import com.draletia.bean.UserSettings;
import com.draletia.multipart.MultipartEntity;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.util.DraletiaConstants;

import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class LoginTask extends AsyncTask<Void, Void, Void> {

    public static final String LOGIN_COMPLETE = "com.draletia.LOGIN_COMPLETE";
    
    public static final String POST_PARAM_NAME_PASSWORD = "pw";
    public static final String POST_PARAM_NAME_EMAIL = "email";

    private Context mCtx;
    private String mEmailInput;
    private String mPwInput;
    /**
     * Copied unchanged into the broadcast as the "auto" extra.
     */
    private boolean mIsAutoPost;
    private DraletiaDbAdapter mDbAdapter;
    
    public LoginTask(Context ctx, String emailInput, String pwInput, boolean isAutoPost) {
        mCtx = ctx;
        mEmailInput = emailInput;
        mPwInput = pwInput;
        mIsAutoPost = isAutoPost;
        mDbAdapter = DraletiaDbAdapter.getInstance(mCtx);
    }
    
    @Override
    protected Void doInBackground(Void... params) {

        String postLoginURL = mCtx.getString(R.string.login_server_url);
        HttpClient httpClient = new DefaultHttpClient();

        // Built before the request so every path, whether success, refusal or exception, fills in
        // and sends the same intent.
        Intent loginSuccess = new Intent(LOGIN_COMPLETE);
        loginSuccess.putExtra("auto", mIsAutoPost);
        
        try {
            HttpPost post = new HttpPost(postLoginURL);

            Part[] parts = { 
                new StringPart(POST_PARAM_NAME_EMAIL, mEmailInput), 
                new StringPart(POST_PARAM_NAME_PASSWORD, mPwInput) 
            };
            
            post.setEntity(new MultipartEntity(parts, post.getParams()));
            HttpResponse response = httpClient.execute(post);

            // Any status other than 200 counts as a failed login, with no message extra.
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {

                InputStream responseIs = response.getEntity().getContent();
                DocumentBuilder db = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder();
                // The reply's root element carries all user details and settings as attributes;
                // each is required, so a missing one throws and is reported as a failure by the
                // catch below.
                Document responseDoc = db.parse(responseIs);

                Element docEle = responseDoc.getDocumentElement();  
                NamedNodeMap userDetails = docEle.getAttributes();

                String userId = userDetails.getNamedItem("id").getNodeValue();
                String firstName = userDetails.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_FIRST_NAME).getNodeValue();
                String lastName = userDetails.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_LAST_NAME).getNodeValue();
                String email = userDetails.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_EMAIL).getNodeValue();
                String gender = userDetails.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_GENDER).getNodeValue();
                
                User loginUser = new User();
                loginUser.setUserId(userId);
                loginUser.setFirstName(firstName);
                loginUser.setLastName(lastName);
                loginUser.setEmail(email);
                loginUser.setGender(gender);
                
                Boolean isPublicFacesVisible = Boolean.parseBoolean(userDetails.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_PUBLIC_FACES_VISIBLE).getNodeValue());
                String widgetFaceType = userDetails.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_WIDGET_TYPE).getNodeValue();
                Boolean isEmailFaceResponses = Boolean.parseBoolean(userDetails.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_EMAIL_FACE_RESPONSES).getNodeValue());
                Boolean isEmailFriendRequests = Boolean.parseBoolean(userDetails.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_EMAIL_FRIEND_REQUESTS).getNodeValue());
                Boolean isTwitterEnabled = Boolean.parseBoolean(userDetails.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_IS_TWITTER_ENABLED).getNodeValue());
                Boolean isFacebookEnabled = Boolean.parseBoolean(userDetails.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_IS_FACEBOOK_ENABLED).getNodeValue());
                
                // Settings are read from the database, updated in place with the server's values
                // and written back, so any stored setting not named here keeps its value.
                UserSettings settings = mDbAdapter.readUserSettings();
                // valueOf needs the widget type text to match a FaceType constant name exactly,
                // case included; any other text throws IllegalArgumentException and the login is
                // reported as failed.
                settings.setWidgetFaceType(UserSettings.FaceType.valueOf(widgetFaceType));
                settings.setPublicFacesVisible(isPublicFacesVisible);
                settings.setEmailFaceResponses(isEmailFaceResponses);
                settings.setEmailFriendRequests(isEmailFriendRequests);
                settings.setTwitterEnabled(isTwitterEnabled);
                settings.setFacebookEnabled(isFacebookEnabled);
                mDbAdapter.updateUserSettings(settings);
                
                // The user is stored and "success" set only once the settings are read, so a reply
                // that fails there leaves no login behind the reported failure.
                mDbAdapter.loginUser(loginUser, mPwInput);
                loginSuccess.putExtra("user_id", userId);
                loginSuccess.putExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, true);
                
            } else {
                loginSuccess.putExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, false);
            }

        } catch (Exception ex) {
            loginSuccess.putExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, false);
            // The message is only the first stack frame of the exception, a code location rather
            // than the exception's own text.
            loginSuccess.putExtra(DraletiaConstants.EXTRA_MESSAGE_KEY, ex.getStackTrace()[0].toString());
            Log.e("LoginTask", "Error occurred logging in", ex);
        } finally {
            // When HttpClient instance is no longer needed,
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
            httpClient.getConnectionManager().shutdown();
        }

        // Sent from the background thread after the client has been shut down; the task itself
        // returns null, so this broadcast is the only way the result leaves it.
        mCtx.sendBroadcast(loginSuccess);
        return null;
    }
}
