/*
 * Composes and sends a message to one friend or to several friends from a subject and body form.
 * On activity creation it reads the fragment arguments. "inSidebar" decides whether the Send
 * button goes on a message-center navbar or on the action bar. An initialization task then fills
 * the To label, subject and body from the "id" or "ids", "subject" and "message" arguments, and
 * stores the recipient ids in fields. Tapping Send runs a second task that posts the form once per
 * recipient to the server's sendMessage endpoint, then shows a toast, logs the outcome, navigates
 * back and starts a friends sync. The recipient fields are shared state, written by the init task
 * and read by the send task, so initialization must finish before a send.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.agsconclave.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Configures its TimedFragment base through fragmentTag and disableCustomBackground in the
 * constructor, and through setTimedAction and setTimedId once the activity exists.
 */
public class SendMessageFragment extends TimedFragment {

    public static final String TAG = "SendMessageFragment";

    /**
     * Single recipient from the "id" argument; when set, SendMessageTask uses it instead of
     * friendServerIds, and it is the id passed to UserDatabase.logAction.
     */
    private String friendServerId;
    
    /**
     * Recipient list from the "ids" argument, read by SendMessageTask only when friendServerId is
     * null.
     */
    private ArrayList<String> friendServerIds;
    
    /**
     * Built only in sidebar mode by InitializeSendMessageTask.onPreExecute; addNavbarItems and the
     * sidebar branch of SendMessageTask.onPostExecute depend on that mode having created it.
     */
    MessageCenterNav messageCenterNav;
    
    public SendMessageFragment() {
        fragmentTag = TAG;
        disableCustomBackground();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.send_message);        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setTimedAction("Compose Message");
        
        parentView.setBackgroundColor(Color.WHITE);
        init();
    }
    
    private void init() {
        // Missing argument means sidebar mode; useActionBar is its opposite, so only one of the
        // two Send buttons is created.
        inSidebar = getArguments().getBoolean("inSidebar", true);
        useActionBar = !inSidebar;
        InitializeSendMessageTask task = new InitializeSendMessageTask();
        task.execute();
    }
    
    /**
     * Called from InitializeSendMessageTask.onPreExecute right after messageCenterNav is
     * constructed, which this method needs.
     */
    protected void addNavbarItems() {
        // Send button
        TextView send = new TextView(activity);
        send.setText(SyncEngine.localizeString(activity, "Send", "Send"));
        send.setTextColor(Color.WHITE);
        send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
        
        messageCenterNav.addMenuItem(send);
    }
    
    private void sendMessage() {
        // A new task per tap, because an AsyncTask instance can be executed only once.
        SendMessageTask task = new SendMessageTask();
        task.execute();
    }
    
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        super.populateActionBarMenuItems(menuItems);

        // In sidebar mode the Send button is on the message-center navbar instead, so nothing
        // extra is added to the action bar.
        if (!inSidebar) {
            // Send button to go on the action bar
            TextView send = new TextView(activity);
            send.setText(SyncEngine.localizeString(activity, "Send", "Send"));
            send.setTextColor(Color.WHITE);
            send.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				sendMessage();
    			}
    		});
            menuItems.add(send);
        }
    }
    

    /**
     * Shows a progress dialog, posts the message to each recipient in the background, then on the
     * UI thread reports the Boolean outcome and leaves the compose screen.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog pd;

        @Override
        public void onPreExecute() {
            pd = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Send"), SyncEngine.localizeString(activity, "Please wait..."), false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            EditText etSubject = (EditText) parentView.findViewById(R.id.etSubject);
            EditText etBody = (EditText) parentView.findViewById(R.id.etBody);
            
            // Subject and body are trimmed, so input of only whitespace is sent as an empty
            // string.
            String subject = etSubject.getText().toString().trim();
            String body = etBody.getText().toString().trim();
            String uid = SyncEngine.getDeviceId(activity);
            // The endpoint is the server URL, a slash, the abbreviation, then
            // "/android/sendMessage".
            String url = SyncEngine.getServerUrl(activity) + '/' + SyncEngine.abbreviation(activity) + "/android/sendMessage";
            
            List<String> recipients = new ArrayList<String>();
            // One id gives a one-element list; with neither argument the list stays empty, result
            // starts false and the failure toast is shown without any request.
            if (friendServerId != null) {
            	recipients.add(friendServerId);
            } else if (friendServerIds != null) {
            	recipients = friendServerIds;
            }
            
            // The flag is cleared by any failed POST, so success is reported only when every
            // recipient was sent the message.
            boolean result = !recipients.isEmpty();
            for (String recipient : recipients) {
	            // Each recipient gets its own client and POST carrying the same subject, body and
	            // device identifiers.
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(url);
	    		
	    		try {
	                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	                nameValuePairs.add(new BasicNameValuePair("device_id", uid));
	                nameValuePairs.add(new BasicNameValuePair("install_id", Installation.id(activity)));
	                // "to" is the only form field that changes between requests.
	                nameValuePairs.add(new BasicNameValuePair("to", recipient));
	                nameValuePairs.add(new BasicNameValuePair("message", body));
	                nameValuePairs.add(new BasicNameValuePair("subject", subject));
	                
	                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    			HttpResponse response = httpclient.execute(httppost);
	    			
	    			// Any status other than 200, even another 2xx, counts as a failure, but the
	    			// loop still continues with the remaining recipients.
	    			if (response.getStatusLine().getStatusCode() != 200) {
	    				result = false;
	    			}
	    			
	    		} catch (Exception e) {
	    			// Encoding or network exceptions mark failure for this recipient and the loop
	    			// moves on to the next one.
	    			result = false;
	    			e.printStackTrace();
	    		}
            }
            return result;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // Dismissed only if it is still showing, so a dialog that was already closed is left
            // alone.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            
            if (success) {
            	Toast.makeText(activity, SyncEngine.localizeString(activity, "Message sent successfully"), Toast.LENGTH_LONG).show();
            	UserDatabase.logAction(activity, "Sent message", friendServerId);
            } else {
            	Toast.makeText(activity, SyncEngine.localizeString(activity, "There was an error sending your message"), Toast.LENGTH_LONG).show();
            	UserDatabase.logAction(activity, "Error occured sending message", friendServerId);
            }
            
            // Navigation happens after success and after failure alike. Sidebar mode goes back in
            // the navbar; otherwise it pops to "initialFragmentIndex" when that argument is given,
            // or else pops just this fragment.
            if (inSidebar) {
            	messageCenterNav.back();
            } else {
            	if (getArguments().containsKey("initialFragmentIndex")) {
                	popBackTo(getArguments().getInt("initialFragmentIndex"));
                } else {
                	popLastFragment();
                }
            }
            
            // Reload messages from server
            SyncEngine.updateFriendsSync(activity, null);
            
            // Called for both outcomes, after the friends sync has been started.
            SyncEngine.userInfoUpdated(activity);
        }
    }
    

    /**
     * Sets up navigation in onPreExecute, reads arguments and looks up the friend's name off the
     * UI thread, then fills the form in onPostExecute; its fields carry values between the phases.
     */
    private class InitializeSendMessageTask extends AsyncTask<Void, Void, Void> {
        
        String toText;
        String subjectLabel;
        String subjectText;
        String messageText;
        
        @Override
        protected void onPreExecute() {
            // Sidebar mode builds the navbar titled "Compose" with its Send item; otherwise the
            // navbar is hidden and the action bar title becomes "Send".
            if (inSidebar) {
                messageCenterNav = new MessageCenterNav(SendMessageFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Compose"), false);
                addNavbarItems();
            } else {
                findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
                setActionBarTitle(SyncEngine.localizeString(activity, "Send"));
            }
            
        }
        @Override
        protected Void doInBackground(Void... params) {

            // "id" is checked before "ids", so when both are present only the single recipient is
            // used.
            Bundle extras = getArguments();
            // Get the user Id of the friend
            if (extras.containsKey("id")) {
            	friendServerId = extras.getString("id");
            	// The timed id is set only for a single recipient.
            	setTimedId(friendServerId);
                //Fill in friend name
                Cursor name = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName, lastName FROM friends WHERE serverId = ?", new String[]{friendServerId});
                
                // With no matching friend row toText stays null, and TextView.setText(null) shows
                // an empty To label.
                if (name.moveToFirst()) {
                    toText = SyncEngine.localizeString(activity, "To") + ": " + name.getString(0) + " " + name.getString(1);
                }
                // The cursor is closed whether or not a row was found.
                name.close();
            } else if (extras.containsKey("ids")) {
            	// Expects the "ids" extra to be an ArrayList of String stored as a Serializable.
            	friendServerIds = (ArrayList<String>) extras.getSerializable("ids");

            	toText = SyncEngine.localizeString(activity, "To") + ": " + SyncEngine.localizeString(activity, "Multiple Recipients");
            }
            
            // Get subject
            if (extras.containsKey("subject"))
            	subjectText = extras.getString("subject");
            
            if (extras.containsKey("message"))
            	messageText = extras.getString("message");
            
            // Built in every case, for example "Subject: " with English strings.
            subjectLabel = SyncEngine.localizeString(activity, "Subject") + ": ";

            return null;
        }

        @Override
        public void onPostExecute(Void v) {

        	EditText etSubject = (EditText) parentView.findViewById(R.id.etSubject);
        	EditText etMessage = (EditText) parentView.findViewById(R.id.etBody);
        	
        	if (subjectText != null) {
            	etSubject.setText(subjectText);
            	// The caret goes to the end of the prefilled subject, so typing appends to it.
            	etSubject.setSelection(etSubject.getText().length());
        	}
        	if (messageText != null) {
            	// A prefilled message is trimmed, while a prefilled subject is kept as given.
            	etMessage.setText(messageText.trim());
        	}
        	TextView tvTo = (TextView) parentView.findViewById(R.id.tvTo);
        	tvTo.setText(toText);

        	TextView tvSubject = (TextView) parentView.findViewById(R.id.tvSubject);
            tvSubject.setText(subjectLabel);
            
            // Force the keyboard to open immediately when viewing this fragment
            InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // A non-empty prefilled subject, such as a reply's subject, puts focus and the
            // keyboard on the body; otherwise the subject field gets them.
            if (subjectText != null && subjectText.length() > 0) {
                etMessage.requestFocus();
                imgr.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
            } else {
                etSubject.requestFocus();
                imgr.showSoftInput(etSubject, InputMethodManager.SHOW_IMPLICIT);
            }
        }

    }
}
