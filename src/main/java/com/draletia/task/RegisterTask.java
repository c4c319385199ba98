/*
 * Posts a sign-up form to the server off the UI thread and reports the outcome as one
 * SUBMIT_COMPLETE broadcast limited to this app's package. The constructor only stores the raw
 * inputs. doInBackground trims them into multipart fields, sends them and reads the XML reply. If
 * the root has a "success" attribute equal to "true", the user is registered; otherwise the root's
 * children carry validation messages. Transport failures and non-200 replies set the error flag
 * and use a generic resource message instead of the server's text.
 */
package com.draletia.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.draletia.R;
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
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Submits a new user's info to register them with the app.
 */
public class RegisterTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Registration sends the password under "pw", not DraletiaConstants.POST_PARAM_NAME_PASSWORD
	 * ("password"). Renaming either one changes the field name the server receives.
	 */
	public static final String POST_PARAM_NAME_PASSWORD = "pw";
	
	// The intent to indicate that submission is completed and has broadcasted its result to the caller
	public static final String SUBMIT_COMPLETE = "com.draletia.SUBMIT_COMPLETE"; 
	
	private Context mCtx;
	private String mEmailInput;
	private String mPwInput;
	private String mFirstNameInput;
	private String mLastNameInput;
	private String mGenderInput;

	public RegisterTask(Context ctx, String emailInput, String pwInput, String firstNameInput, String lastNameInput, String genderInput) {
		mCtx = ctx;
		mEmailInput = emailInput;
		mPwInput = pwInput;
		mFirstNameInput = firstNameInput;
		mLastNameInput = lastNameInput;
		mGenderInput = genderInput;
	}


	@Override
	protected Void doInBackground(Void... params) {
		String postSignUpURL = mCtx.getString(R.string.signup_server_url);
		HttpClient httpClient = new DefaultHttpClient();
		// Both timeouts are 15000 ms (15 s), one for connecting and one for waiting on data; if
		// either expires, execute throws and the catch below reports the generic error.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        
        // Built before the request so each branch below only adds extras to this one intent.
        Intent submitResult = new Intent(SUBMIT_COMPLETE);
        
		try {
			HttpPost post = new HttpPost(postSignUpURL);
			
			Part emailPart = new StringPart(DraletiaConstants.POST_PARAM_NAME_EMAIL, mEmailInput.trim());
			Part pwPart = new StringPart(POST_PARAM_NAME_PASSWORD, mPwInput.trim());
			Part firstNamePart = new StringPart(DraletiaConstants.POST_PARAM_NAME_FIRST_NAME, mFirstNameInput.trim());
			Part lastNamePart = new StringPart(DraletiaConstants.POST_PARAM_NAME_LAST_NAME, mLastNameInput.trim());
			Part genderPart = new StringPart(DraletiaConstants.POST_PARAM_NAME_GENDER, mGenderInput.trim());
			
			MultipartEntity multipartEntity = new MultipartEntity(new Part[]{emailPart, pwPart, firstNamePart, lastNamePart, genderPart}, post.getParams());
			
			post.setEntity(multipartEntity);
			HttpResponse fromServer = httpClient.execute(post);
			
			if (fromServer.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Translate response into a DOM
				InputStream responseIs = fromServer.getEntity().getContent();
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document dom = db.parse(responseIs);
				
				// Read results from the DOM
				Element resultElement = dom.getDocumentElement();
				// A missing attribute reads as an empty string, which is not "true", so such a
				// reply counts as a rejection.
				boolean isSuccess = resultElement.getAttribute(DraletiaConstants.EXTRA_SUCCESS_KEY).equals("true");
				
				if (isSuccess) {
					// Let the caller know we succeeded
					submitResult.putExtra("email", mEmailInput);
					// These extras carry the inputs as typed, before trimming, under literal keys
					// equal to the values of DraletiaConstants.POST_PARAM_NAME_EMAIL and
					// POST_PARAM_NAME_PASSWORD.
					submitResult.putExtra("password", mPwInput);				
					submitResult.putExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, true);
				} else {
					// Parse errors from response
					StringBuilder validationErrorStr = new StringBuilder();
					NodeList errorNodes = resultElement.getChildNodes();
				
					int length = errorNodes.getLength();
					for (int i = 0; i < length; i++) {
						// Each child adds its msg text and then two newlines, so messages "A" and
						// "B" become "A\n\nB\n\n", ending in a blank line.
						validationErrorStr.append(errorNodes.item(i).getAttributes().getNamedItem("msg").getNodeValue()).append("\n\n");
					}
					
					// Send intent result with friendly errors
					submitResult.putExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, false);
					// The error flag is not set here, so receivers can tell a rejected form
					// (message only) from a failed request (error flag set).
					submitResult.putExtra(DraletiaConstants.EXTRA_MESSAGE_KEY, validationErrorStr.toString());
				}
			} else {
				submitResult.putExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, false);
				submitResult.putExtra(DraletiaConstants.EXTRA_ERROR_KEY, true);
				submitResult.putExtra(DraletiaConstants.EXTRA_MESSAGE_KEY, mCtx.getString(R.string.submit_error_message));
			}
		
		} catch (Exception ex) {
			// No reply is reported like a non-200 one, with the error flag set.
			ex.printStackTrace();
			submitResult.putExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, false);
			submitResult.putExtra(DraletiaConstants.EXTRA_ERROR_KEY, true);
			submitResult.putExtra(DraletiaConstants.EXTRA_MESSAGE_KEY, mCtx.getString(R.string.submit_error_message));
		} finally {
			// Runs whether execute returned or threw, releasing the client's connections; the
			// client is not used after this.
			httpClient.getConnectionManager().shutdown();
		}
		
		// Let caller know we're complete
		submitResult.setPackage(mCtx.getPackageName());
		mCtx.sendBroadcast(submitResult);
		
		return null;
	}


}
