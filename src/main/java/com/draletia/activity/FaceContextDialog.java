/*
 * Shows a list of actions for a face passed in the launching intent and carries out the one the
 * user picks. onCreate reads the face and the login user, then builds the option labels. The owner
 * of the face gets one set of options and everyone else gets another, and each set has its own
 * click listener that picks the action by searching the clicked label for known string resources.
 * An action either starts another activity and finishes, runs an update, hide, delete or unfriend
 * task with this activity as context, or shows a confirm dialog built in onCreateDialog or filled
 * in onPrepareDialog. A result from the flag dialog is passed back to the caller before this
 * activity closes.
 */
package com.draletia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.FaceMessage;
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;
import com.draletia.bean.FaceViewable;
import com.draletia.bean.User;
import com.draletia.task.DeleteFaceTask;
import com.draletia.task.DeleteFriendTask;
import com.draletia.task.HideUserTask;
import com.draletia.task.UpdateFaceTask;

import java.util.ArrayList;
import java.util.List;

public class FaceContextDialog extends BaseActivity {
	/**
	 * Request code for callers that start this activity for a result.
	 */
	public static final int REQUEST_CODE_FACE_CONTEXT_DIALOG = 23;
	/**
	 * Ids passed to showDialog, each handled by a case in onCreateDialog; the two progress ids
	 * give spinners that can't be cancelled.
	 */
	public static final int DIALOG_HIDE_USER_PROMPT = 111414;
	public static final int DIALOG_DELETE_FACE_PROMPT = 1434;
	public static final int DIALOG_MAKE_FACE_PRIVATE_PROMPT = 1525;
	public static final int DIALOG_UPDATING_FACE = 322423;
	public static final int DIALOG_DELETING_FACE = 3223;
	/**
	 * Intent extra keys: the face must be a Serializable FaceViewable and the source name a
	 * String.
	 */
	public static final String CLICKED_FACE_KEY = "clickedFace";
	public static final String SOURCE_REFRESHABLEACTIVITY = "srcActivity";
	
	/**
	 * Private id for the login prompt shown when someone tries to flag a face without being logged
	 * in.
	 */
	private static final int DIALOG_PROMPT_FLAG_LOGIN = 2;

	private DraletiaDbAdapter mDbAdapter;
	private User mCurrentUser;
	/**
	 * String form of the login id; flagFace treats "0" as no login, and it is compared with face
	 * and status owner ids.
	 */
	private String mCurrentUserId;
	
	private FaceViewable mClickedFace;
	private List<String> mFaceContextOptions;
	private ListView mOptionsList;
	/**
	 * This activity, passed to the tasks as their context.
	 */
	private Activity mCtx;
	private String srcActivityName;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and title are set before super.onCreate, so the list view looked up below
		// already exists.
		setContentView(R.layout.face_context_dialog);
		setTitle(R.string.face_context_dialog_title);
		
		mDbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
		// The login id is turned into a string so it can be compared with the string user ids
		// carried by faces.
		mCurrentUserId = mDbAdapter.checkIsLogin().toString();
		mCurrentUser = mDbAdapter.getLoginUser();
		mCtx = this;

		// initializeClickedFace calls finish when the extra is missing, but finish only schedules
		// the close, so the null check is still needed to keep initializeListView from using a
		// null face.
		initializeClickedFace();
		if (mClickedFace != null) {
			initializeListView();
		}

		super.onCreate(savedInstanceState);
	}




	private void initializeClickedFace() {
		srcActivityName = getIntent().getStringExtra(SOURCE_REFRESHABLEACTIVITY);
		mClickedFace = (FaceViewable) getIntent().getSerializableExtra(CLICKED_FACE_KEY);
		if (mClickedFace == null) {
			Log.e(getClass().getCanonicalName(), "Clicked face is null");
			finish();
		}
	}


	private void initializeListView() {
		mOptionsList = (ListView) findViewById(R.id.face_context_listview);
		mFaceContextOptions = new ArrayList<String>();
		
		// A match between the login id and the face's user id builds the owner options; any other
		// id builds the viewer options.
		if (mCurrentUserId.equals(mClickedFace.getUserId())) {
	        addMyFaceOptions();
			// The owner's own draletia entry is appended last, after the share, privacy and delete
			// options.
			mFaceContextOptions.add(getString(R.string.face_context_item_your_draletia));
			
			mOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Items are told apart by their text, not by position, because the length of
					// the list depends on the face type and its public flags.
					String clickedLabel = ((TextView) view).getText().toString();
					if (clickedLabel.contains(getString(R.string.face_context_item_your_draletia))) {
						openDraletia(mClickedFace);						
						finish();
					} else if (clickedLabel.contains(getString(R.string.face_context_item_edit_caption))) {
						editCaption();
					} else if (clickedLabel.contains(getString(R.string.face_context_item_make_private))) {
						makePrivate();
					} else if (clickedLabel.contains(getString(R.string.face_context_item_stop_public_responses))) {
						// These casts hold because the two labels are only added for FaceStatus
						// faces in addMyFaceOptions.
						stopPublicResponses((FaceStatus)mClickedFace);
					} else if (clickedLabel.contains(getString(R.string.face_context_item_allow_public_responses))) {
						allowPublicResponses((FaceStatus)mClickedFace);
					 }  else if (clickedLabel.contains(getString(R.string.face_context_item_delete_face)) ||
								clickedLabel.contains(getString(R.string.face_context_item_delete_response))) {
						deleteFace();
					} else if (clickedLabel.contains(getString(R.string.face_context_item_share_face))) {
						openFaceSharer(mClickedFace);
					}
				}
			});

		} else {
			// statuses and responses can be shared, messages can't
			if ((mClickedFace instanceof FaceStatus || mClickedFace instanceof FaceResponse) &&
					!(mClickedFace instanceof FaceMessage)) {
				mFaceContextOptions.add(getString(R.string.face_context_item_share_face));
			}
			
			// The name sits between a prefix and a suffix, so the listener below recognises this
			// item by its suffix alone, whatever the name is.
			mFaceContextOptions.add(getString(R.string.face_context_item_draletia_prefix) + " " + 
					mClickedFace.getFirstName() + getString(R.string.face_context_item_draletia_suffix));

			// isFriendsWith is asked again at each check below with a new User built from the
			// face's user id; friends get the message and unfriend items, others get the
			// ask-friend and hide items.
			if (mDbAdapter.isFriendsWith(new User(mClickedFace.getUserId()))) {
				mFaceContextOptions.add(getString(R.string.face_context_item_send_message_prefix) + " " + mClickedFace.getFirstName() + " " 
						+ getString(R.string.face_context_item_send_message_suffix));
			}
			
			if (mClickedFace instanceof FaceMessage) {
				mFaceContextOptions.add(getString(R.string.face_context_item_delete_face));
			}

			if (!mDbAdapter.isFriendsWith(new User(mClickedFace.getUserId()))) {
				mFaceContextOptions.add(getString(R.string.face_context_item_ask_to_be_friends_prefix) + " " + mClickedFace.getFirstName() + " " 
						+ getString(R.string.face_context_item_ask_to_be_friends_suffix));
			} else {
				mFaceContextOptions.add(getString(R.string.face_context_item_delete_friend));
			}

			// A response to one of the current user's own statuses can be deleted by that user
			// even though someone else wrote it.
			if (mClickedFace instanceof FaceResponse && 
					((FaceResponse)mClickedFace).getStatusUserId().equals(mCurrentUserId)) {
				mFaceContextOptions.add(getString(R.string.face_context_item_delete_response));
			}

			if (!mDbAdapter.isFriendsWith(new User(mClickedFace.getUserId()))) {
				mFaceContextOptions.add(getString(R.string.face_context_item_hide_user));
			}

			// Flag is always the last item, and it is also the listener's fallback.
			mFaceContextOptions.add(getString(R.string.face_context_item_flag_face));

			mOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String clickedLabel = ((TextView) view).getText().toString();
					// The draletia suffix is checked first. The label's prefix, name and suffix
					// are joined, so the later checks only see labels without this suffix.
					if (clickedLabel.contains(getString(R.string.face_context_item_draletia_suffix))) {
						openDraletia(mClickedFace);
						finish();
					} else if (clickedLabel.contains(getString(R.string.face_context_item_ask_to_be_friends_suffix))) {
						openFriendAsker(mClickedFace);
						finish();
					} else if (clickedLabel.contains(getString(R.string.face_context_item_delete_response))) {
						deleteFace();
					} else if (clickedLabel.contains(getString(R.string.face_context_item_delete_friend))) {
						deleteFriend();
					} else if (clickedLabel.contains(getString(R.string.face_context_item_hide_user))) {
						hideThisUser();
					} else if (clickedLabel.contains(getString(R.string.face_context_item_share_face))) {
						openFaceSharer(mClickedFace);
					} else if (clickedLabel.contains(getString(R.string.face_context_item_delete_face))) {
						deleteFace();
					} else if (clickedLabel.contains(getString(R.string.face_context_item_send_message_suffix))) {
						sendMessage();
					} else {
						// Any label that none of the checks match, the flag item included, ends up
						// here, so a new label needs its own check above this else.
						flagFace();
					} 
				}
				
			});
		}
		// Both branches fill the same list; the item layout must be a TextView because the
		// listeners cast the clicked view to one.
		mOptionsList.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_list_item, mFaceContextOptions));
	}
	
	/**
	 * The shared text is the face's quick URL, and the subject starts with the current user's full
	 * name when someone is logged in.
	 */
	private void openFaceSharer(FaceViewable face) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, face.getQuickURL());
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, (mCurrentUser != null ? mCurrentUser.getFullName()+" " : "")+getString(R.string.share_face_message_title));
		shareIntent.setType("text/plain");
		startActivity(Intent.createChooser(shareIntent, getString(R.string.face_context_item_share_face)));
		// Finishing right after starting the chooser closes this dialog while the share target
		// opens.
		finish();
	}


	private void sendMessage() {
		Intent sendMessage = new Intent(this, PostMessage.class);
		// The face itself is passed to PostMessage under the clickedFriend key.
		sendMessage.putExtra("clickedFriend", mClickedFace);
		startActivity(sendMessage);
		finish();
	}

	private void editCaption() {
		TODO_TOAST("Edit caption");
	}
	
	private void makePrivate() {
		showDialog(DIALOG_MAKE_FACE_PRIVATE_PROMPT);
	}

	private void hideThisUser() {
		showDialog(DIALOG_HIDE_USER_PROMPT);
	}

	private void stopPublicResponses(FaceStatus status) {
		// The face from the intent is changed in place before the task sends it, so the local
		// object already holds the new setting.
		status.setPublicResponses(false);
		new UpdateFaceTask(mCtx, status).execute();
	}
	
	private void allowPublicResponses(FaceStatus status) {
		status.setPublicResponses(true);
		new UpdateFaceTask(mCtx, status).execute();
	}	
	private void addMyFaceOptions() {
		if ((mClickedFace instanceof FaceStatus || mClickedFace instanceof FaceResponse) && !(mClickedFace instanceof FaceMessage)) {
			mFaceContextOptions.add(getString(R.string.face_context_item_share_face));
		}
		
		// The privacy and response toggles only appear for public statuses, so a status that has
		// been made private offers neither; the toggle label is the opposite of the current
		// isPublicResponses value.
		if (mClickedFace instanceof FaceStatus && mClickedFace.isPublic()) {
			mFaceContextOptions.add(getString(R.string.face_context_item_make_private));
			if ((mClickedFace.isPublicResponses())) {
				mFaceContextOptions.add(getString(R.string.face_context_item_stop_public_responses));
			} else {
				mFaceContextOptions.add(getString(R.string.face_context_item_allow_public_responses));
			}
		}
		
		// Statuses get the delete face label and responses the delete response label; other face
		// types get no delete item here.
		if (mClickedFace instanceof FaceStatus) mFaceContextOptions.add(getString(R.string.face_context_item_delete_face));
		else if (mClickedFace instanceof FaceResponse) mFaceContextOptions.add(getString(R.string.face_context_item_delete_response));
	}







	private void flagFace() {
		// With a login, the flag dialog opens for a result handled in onActivityResult; with the
		// id "0" the login prompt is shown instead.
		if (!mCurrentUserId.equals("0")) {
			Intent flagFaceDialog = new Intent(this, FlagFaceDialog.class);
			flagFaceDialog.putExtra(FlagFaceDialog.EXTRA_KEY_FLAGGED_FACE, mClickedFace);
			startActivityForResult(flagFaceDialog, FlagFaceDialog.REQUEST_CODE_FLAG_FACE_DIALOG);
		} else {
			showDialog(DIALOG_PROMPT_FLAG_LOGIN);
		}
	}

	private void deleteFriend() {
		// This id has no case in onCreateDialog, so the dialog comes from the base class. Its
		// message and buttons are filled in onPrepareDialog, which casts it to AlertDialog.
		showDialog(DIALOG_DELETE_FRIEND_PROMPT);
	}

	private void deleteFace() {
		showDialog(DIALOG_DELETE_FACE_PROMPT);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog result;

		// showDialog calls this only the first time an id is shown and then reuses the dialog, so
		// anything that must change each time belongs in onPrepareDialog.
		switch (id) {
		case DIALOG_PROMPT_FLAG_LOGIN: {
			AlertDialog.Builder promptDialog = new AlertDialog.Builder(this);
			promptDialog.setTitle(R.string.face_context_face_login_title);
            promptDialog.setMessage(R.string.face_context_face_login_prompt);
            // The OK button only closes the prompt.
            promptDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			result = promptDialog.create();

			break;
		}
		case DIALOG_UPDATING_FACE:  {
			ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getText(R.string.updating_face_details));
            progressDialog.setIndeterminate(true);
            // Because it can't be cancelled, back does not dismiss it; it stays until code
            // dismisses it.
            progressDialog.setCancelable(false);
            result = progressDialog;

            break;
		}
		case DIALOG_DELETING_FACE:  {
			ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getText(R.string.deleting_face));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            result = progressDialog;

            break;
		}
		case DIALOG_MAKE_FACE_PRIVATE_PROMPT: {
			AlertDialog.Builder promptDialog = new AlertDialog.Builder(this);
			promptDialog.setTitle(getString(R.string.dialog_make_face_private_title));
            promptDialog.setMessage(getString(R.string.dialog_make_face_private_prompt));
            promptDialog.setPositiveButton(getString(R.string.generic_dialog_yes_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The face is made private in place and then sent; the cast holds because make
					// private is only offered for a FaceStatus.
					mClickedFace.setPublic(false);
					new UpdateFaceTask(mCtx, (FaceStatus)mClickedFace).execute();
				}
			});
            promptDialog.setNegativeButton(getString(R.string.generic_dialog_no_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
            });
			result = promptDialog.create();

			break;
		}
		case DIALOG_HIDE_USER_PROMPT: {
			AlertDialog.Builder promptDialog = new AlertDialog.Builder(this);
			promptDialog.setTitle(getString(R.string.dialog_hide_user_title));
            promptDialog.setMessage(getString(R.string.dialog_hide_user_prompt));
            promptDialog.setPositiveButton(getString(R.string.generic_dialog_yes_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The task gets a User built from the face's user id, not the face itself.
					new HideUserTask(mCtx, new User(mClickedFace.getUserId())).execute();
				}
			});
            promptDialog.setNegativeButton(getString(R.string.generic_dialog_no_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
            });
			result = promptDialog.create();

			break;
		}
		case DIALOG_DELETE_FACE_PROMPT: {
			AlertDialog.Builder promptDialog = new AlertDialog.Builder(this);
			promptDialog.setTitle(getString(R.string.delete_face_dialog_title));
            promptDialog.setMessage(getString(R.string.delete_face_dialog_prompt));
            promptDialog.setPositiveButton(getString(R.string.generic_dialog_yes_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// DeleteFaceTask gets the whole face, which may be a status, a response or a
					// message, depending on which option led here.
					new DeleteFaceTask(mCtx, mClickedFace).execute();
				}
			});
            promptDialog.setNegativeButton(getString(R.string.generic_dialog_no_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
            });
			result = promptDialog.create();

			break;
		}
		
		default:
			// Ids with no case here, the delete friend prompt included, are handled by the base
			// class.
			result = super.onCreateDialog(id);
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag dialog is the only activity started for a result here, and its result code is
		// passed on unchanged to this activity's caller before this activity closes.
		setResult(resultCode);
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Matches the id used by deleteFriend. The message includes the first name and
		// both buttons are set again each time the dialog is shown.
		case DIALOG_DELETE_FRIEND_PROMPT: {
			final AlertDialog alertDialog = (AlertDialog)dialog;
			alertDialog.setMessage(getString(R.string.delete_friend_dialog_prompt_prefix) + " " + mClickedFace.getFirstName() + "'s " + 
					getString(R.string.delete_friend_dialog_prompt_suffix));
		
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.generic_dialog_yes_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new DeleteFriendTask(mCtx, mClickedFace).execute();
				}
			});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.generic_dialog_no_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			break;
		}
		default:
			break;
		}
		
		super.onPrepareDialog(id, dialog);
	}
}
