/*
 * Shows the user's own profile picture and status above two lists read from the local user
 * database: accepted friends and pending friend requests. InitializeFriendsTask reads preferences
 * and the database off the UI thread, and its onPostExecute binds the results to the views. init()
 * starts that task again after a refresh, after a successful friend code and when the sync
 * completion callback fires. Adding a friend either fetches a new token from the server and shows
 * it, or collects a code and hands it to FriendCodeEntryTask, whose result returns through
 * onCodeSubmitComplete. Accept and Ignore buttons on request rows lead to RespondToRequest, which
 * calls the server and deletes the local request row.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Fragment for the friends screen; it is its own item-click, button-click, sync-completion and
 * code-entry listener, so every callback lands back here.
 */
public class FriendsListFragment extends TimedFragment implements AdapterView.OnItemClickListener, SyncEngine.UpdateFriendsCompleted, View.OnClickListener, FriendCodeEntryTask.FriendCodeEntryCallback {    
	/**
	 * Localized Accept label, filled in by InitializeFriendsTask; onClick compares a clicked
	 * button's text with it, so it must be set by a load before any request row can be clicked.
	 */
	String acceptButtonText;
	String ignoreButtonText;
	/**
	 * Shared image loader and display options, both assigned by InitializeFriendsTask and later
	 * used by both adapters and for the placeholder picture.
	 */
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Image loader URI shown as the placeholder whenever no usable profile picture or thumbnail
	 * URL exists.
	 */
	String defaultProfilePhoto = "drawable://2130837672";
	/**
	 * Preference keys in FM_Profile that hold the user's first and last name, read when composing
	 * the friend-code email.
	 */
	private String FNAME = "FM_First_Name";
	private String LNAME = "FM_Last_Name";
	/**
	 * Replaced with a new list on every load; the FriendsAdapter built in the same load holds that
	 * list.
	 */
	ArrayList <Friend> friendsList;
	
    public static final String TAG = "FriendsListFragment";
    public static final String CAPTION_CONTEXT = "Friends";
    
    public FriendsListFragment() {
        super();
        // Stores TAG in the inherited fragmentTag field.
        fragmentTag = TAG;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Delegates to the base-class overload with the friends_list layout.
        return onCreateView(inflater, container, savedInstanceState, R.layout.friends_list);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The timed action is set before the first load starts.
        setTimedAction(CAPTION_CONTEXT);
        init();
    }
    
    private void init() {
        // Each call starts a fresh load task, so the screen always reflects the database contents
        // at that moment.
        new InitializeFriendsTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
    		// The friend is taken from the adapter the clicked row belongs to, so it stays aligned
    		// with the rows shown even while a later load fills a new list.
    		Fragment f = new FriendDetailFragment();
            Bundle b = new Bundle();
            // The detail fragment gets the friend's server id under the key "serverid"; the list
            // row id is not passed.
            b.putString("serverid", ((Friend) l.getItemAtPosition(position)).serverId); 
            f.setArguments(b);
            // The detail screen is opened only when the host activity implements FragmentLauncher;
            // otherwise the click only clears focus.
            if (activity != null && (activity instanceof FragmentLauncher)) {
            	((PanesActivity)activity).addFragment(this, f);
            }
            l.clearFocus();
    }
    
    /**
     * Sync completion callback: reloads the lists so rows written by the sync become visible.
     */
    public void onUpdateFriendsCompleted() {
    	init();    	
    }
    
    public void updateFriends() {
    	// Starts a friends sync with this fragment as the listener, so a reload follows when it
    	// completes.
    	SyncEngine.updateFriendsSync(activity, this);
    }

	/**
	 * Handles the Accept and Ignore buttons on request rows; nothing happens unless the
	 * connectivity check reports a connection.
	 */
	public void onClick(View v) {
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
				String sButtonText = ((Button)v).getText().toString();
				String action = null;
				// The action is chosen by label text: a button showing the stored Accept text
				// gives approveRequest, the Ignore text gives ignoreRequest, and any other text
				// leaves action null.
				if (sButtonText.equals(acceptButtonText)) {
					action = "approveRequest";
				} else if (sButtonText.equals(ignoreButtonText)) {
					action = "ignoreRequest";
				}
				// The button tag is the request's rowId stored as a Long by
				// FriendRequestsListAdapter, turned into a string for the SQL parameter.
				new RespondToRequest(activity, action, Long.toString((Long)v.getTag())).execute();
			}	
		});
	}
    
    /**
     * Saves the typed status in FM_Profile together with a UTC time stamp, then sends the user
     * information to the server.
     */
    public void updateStatus(View v){
        SharedPreferences myPrefs;
        myPrefs = ShellUtils.getSharedPreferences(activity,
                "FM_Profile", 0);        
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        EditText et = (EditText) v;
        String status = et.getText().toString();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
        		InputMethodManager.HIDE_NOT_ALWAYS);

        prefsEditor.putString("status", status);
        // The pattern gives a ten-digit value: two digits each for year, month, day, hour and
        // minute.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmm");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        prefsEditor.putString("status_date", simpleDateFormat.format(new Date()));
        // commit writes synchronously, so the new status and stamp are stored before the sending
        // thread below starts.
        prefsEditor.commit();        
        UserDatabase.logAction(activity, "Updating Status");

        // The send runs on its own thread so the network call does not block the UI thread.
        new Thread(new Runnable(){
            
			@Override
                public void run(){
            	SyncEngine.sendUserInformation(activity);
                 }
            }).start();
	}


    /**
     * Adds two action bar buttons in this order: add friend, then refresh.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {		
		ImageView add = new ImageView(activity);
		add.setClickable(true);
		add.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.add_ab));		
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addFriend();
			}
		});
		menuItems.add(add);
		
		ImageView sync = new ImageView(activity);
		sync.setClickable(true);
		sync.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.sync_ab));		
		sync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshFriends();
			}
		});
		menuItems.add(sync);    	
    }
    
    /**
     * Shows a toast, starts a sync and reloads at once from whatever the database holds now; the
     * completion callback reloads again when the sync reports back.
     */
    private void refreshFriends(){
    	ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {

    	    @Override
    	    public void onConnectionEstablished() {
    	    	Toast toast = Toast.makeText(activity, 
    	    			SyncEngine.localizeString(activity, "Refreshing Friends", "Refreshing Friends...", "Friends"), 
    	    			Toast.LENGTH_SHORT);
    	    	toast.show();            	
    	    	SyncEngine.updateFriendsSync(activity, FriendsListFragment.this);     
    	    	init();
    	    }

    	});    	
    }
    
    /**
     * Asks how to add a friend once a connection is confirmed: the positive button requests a code
     * to give out, the neutral one opens code entry, and back cancels.
     */
    private void addFriend() {
    	ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {

    	    @Override
    	    public void onConnectionEstablished() {
    	        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	        builder.setMessage(SyncEngine.localizeString(activity, 
    	        		"Add Friend Explanation with Substitutions", 
    	        		"Friends are added by exchanging friend codes. To give a code to a friend, select Request Friend Code. To enter a code from a friend, select Enter Friend code. Press back to cancel.", 
    	        		"Friends"));
    	        builder.setPositiveButton(SyncEngine.localizeString(activity, 
    	        		"Request Friend Code", 
    	        		"Request Friend Code", 
    	        		"Friends"), 
    	        		new DialogInterface.OnClickListener() {
	                    	public void onClick(DialogInterface dialog, int which) {
	                    		new RequestFriendCodeTask().execute();
	                    	}
	                	});
    	        
    	        builder.setNeutralButton(SyncEngine.localizeString(activity, 
    	        		"Enter Friend Code", 
    	        		"Enter Friend Code", 
    	        		"Friends"), 
    	        		new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleFriendCodeEntry();							
					}
					
				});
    	        builder.create().show();
    	    	    	    	
    	    }

    	});    	
    }
    

    /**
     * Shows the code as two groups of three characters, e.g. "ABC123" appears as "ABC-123"; the
     * code needs at least six characters or substring throws, and characters after the sixth are
     * not shown.
     */
    private void showCode(String code) {
    	final Context ctx = activity;
    	AlertDialog.Builder present = new AlertDialog.Builder(activity);
    	present.setTitle(SyncEngine.localizeString(activity, "Friend Code", "Friend Code", "Friends"));
    	present.setMessage(SyncEngine.localizeString(activity, "friendCodeEntryMessage", "Please tell your friend to enter the following friend code", "Friends") + 
    			": " + 
    			code.substring(0,3) + 
    			"-" + 
    			code.substring(3,6) + 
    			"\n\n" + 
    			SyncEngine.localizeString(activity, "friendCodeEntryMessagePart2", "You'll need a new code for each friend.", "Friends"));
    	present.setNegativeButton(SyncEngine.localizeString(activity, 
    			"Email Code", 
    			"Email Code", 
    			"Friends"), 
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					String subject = SyncEngine.localizeString(activity, 
    							"friendEmailSubject", 
    							"%@ would like to be your friend.", 
    							"Friends");
    					SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", 0);
    					
    					// The sender's display name is first name, a space, then last name; a
    					// missing name part becomes an empty string.
    					String name = myPrefs.getString(FNAME, "") + " " + myPrefs.getString(LNAME, "");				
    					// Every %@ in the localized subject is replaced with that name.
    					subject = subject.replaceAll("%@", name);
    					String splitCode = code.substring(0,3) + "-" + code.substring(3,6);
    				
    
    					// The default body template has seven %@ placeholders, filled left to
    					// right by the replaceFirst chain below: abbreviation, raw code, first
    					// name, last name, dashed code, show name, abbreviation again.
    					String original =  SyncEngine.localizeString(ctx, 
    							"customFriendCodeEmailBodyUniversal", 
    							"If you are reading this email on your mobile device, Go to http://l.eventapp.example/%@/friendCode?code=%@ to add %@ %@ as a Friend. If you're not viewing this on your mobile device, enter this code on the Friends screen: %@. Not using the %@ app?  Go to  http://m.eventapp.example/%@ to get it on your mobile device or computer now.", 
    							"Friends");			
    					// Hook up personal information					
    					String body = original.replaceFirst("%@", SyncEngine.abbreviation(activity)).replaceFirst("%@", code).replaceFirst("%@", myPrefs.getString(FNAME, "")).replaceFirst("%@", myPrefs.getString(LNAME, "")).replaceFirst("%@", splitCode).replaceFirst("%@", SyncEngine.getShowName(ctx)).replaceFirst("%@", SyncEngine.abbreviation(ctx));
    										
    					// ACTION_SENDTO with a bare mailto: URI offers only apps that handle
    					// email.
    					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    					// The body is passed through Html.fromHtml, so the extra text is a styled
    					// Spanned rather than the raw template.
    					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
    					startActivity(Intent.createChooser(emailIntent, SyncEngine.localizeString(ctx, 
    							"Email", 
    							"Email", 
    							"Friends")
    							+ ":"));
    					
        		        UserDatabase.logAction(activity, "Tapped Send Friend Code Button");        		        
    				}
    			});
    	present.setNeutralButton(SyncEngine.localizeString(activity, 
    			"OK", 
    			"OK", 
    			"Friends"), 
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					// The OK button shows a non-cancellable progress dialog while a friends
    					// sync is started, then dismisses it.
    					final String waitString = SyncEngine.localizeString(activity, "Please wait", "Please wait...", "Friends");
    					final String updatingString = SyncEngine.localizeString(activity, "Updating Friends", "Updating Friends...", "Friends");
    					final String cancelling = SyncEngine.localizeString(activity, "Cancelling", "Cancelling...", "Friends");
    		    		// The dialog goes into the static progressDialog field; the cancel
    		    		// listener below replaces that field with a second dialog.
    		    		progressDialog = ProgressDialog.show(ctx, waitString, updatingString, true);  
    		            progressDialog.setCancelable(false);
    		            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    		            {
    		                public void onCancel(DialogInterface dialog)
    		                {
    		                	progressDialog = ProgressDialog.show(ctx, waitString + "...", cancelling + "...", true);       		                	
    		                }
    		            });    		    	
    		            
    		            // The dialog is dismissed as soon as updateFriendsSync returns.
    		            SyncEngine.updateFriendsSync(ctx, FriendsListFragment.this);  
    		            progressDialog.dismiss();
    				}
    			});
    	
    	present.create().show();
    }
    
    /**
     * Static, so one progress dialog reference is shared by every instance of this fragment.
     */
    private static ProgressDialog progressDialog;
    
    /**
     * Error alert whose OK button has no listener, so pressing it only closes the dialog.
     */
    private void friendError(String message) {
    	AlertDialog.Builder present = new AlertDialog.Builder(activity);
    	present.setTitle(SyncEngine.localizeString(activity, "Error", "Error", "Friends"));
    	present.setMessage(message);
    	present.setNegativeButton(SyncEngine.localizeString(activity, 
    			"OK", 
    			"OK", 
    			"Friends"), null);
    	present.create().show();
    }
    
    
    /**
     * Builds the code-entry dialog from add_friend_dialog, filling in the hint and black
     * instruction text before showing it.
     */
    private void handleFriendCodeEntry() {
    	FMApplication.disableStrictMode();
    	
    	LayoutInflater factory = LayoutInflater.from(activity);
		final View textEntryView = factory.inflate(R.layout.add_friend_dialog, null);
		TextView tv =  (TextView) textEntryView.findViewById(R.id.instructions);
		EditText et  = (EditText) textEntryView.findViewById(R.id.unlock_code);
		et.setHint(SyncEngine.localizeString(activity, "Friend Code", "Friend Code", "Friends"));
		tv.setText(SyncEngine.localizeString(activity, 
				"In order to add a friend, have them request a friend code so you may enter it here.", 
				"In order to add a friend, have them request a friend code so you may enter it here.", 
				"Friends"));
		tv.setTextColor(Color.BLACK);
		    	    
		final Context ctx = activity;
    	new AlertDialog.Builder(activity)
            .setTitle(SyncEngine.localizeString(activity, "Friend Code", "Friend Code", "Friends"))
            .setView(textEntryView)
            .setPositiveButton(SyncEngine.localizeString(activity, 
            		"Add Friend", 
            		"Add Friend", 
            		"Friends"), 
            		new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int whichButton) {
            				// The code is read from the inflated view when the button is pressed
            				// and passed on exactly as typed, dash included if the user typed one.
            				TextView tv = (TextView) textEntryView.findViewById(R.id.unlock_code);
            				String code = tv.getText().toString();
            				// FriendCodeEntryTask reports back through onCodeSubmitComplete on
            				// this fragment.
            				new FriendCodeEntryTask(activity, code, FriendsListFragment.this, "Friends").execute();
            			}
            		}
           		)
            .setNegativeButton(SyncEngine.localizeString(ctx, 
            		"Cancel", 
            		"Cancel", 
            		"Friends"), 
            		new DialogInterface.OnClickListener() {
            			// Empty listener: Cancel only closes the dialog.
            			public void onClick(DialogInterface dialog, int whichButton) {
            			}
            		}
            	)
            	.create().show();
    	    	
	}
    
    
	@Override
	public void onCodeSubmitComplete(boolean success, String message, boolean connectionError) {
		if (success) {
	    	UserDatabase.logAction(activity, "Friend Code Success");
	    	friendSuccess(message);
		} else {
	    	UserDatabase.logAction(activity, "Friend Code Fail");
	    	friendError(message);			
		}
	}

	/**
	 * Shows the success message, then starts a sync and reloads right away so the new friend can
	 * appear.
	 */
	private void friendSuccess(String message) {
    	AlertDialog.Builder present = new AlertDialog.Builder(activity);
    	present.setTitle(SyncEngine.localizeString(activity, "Success", "Success", "Friends"));
    	present.setMessage(message);
    	present.setNegativeButton(SyncEngine.localizeString(activity, 
    			"OK", 
    			"OK", 
    			"Friends"), null);
    	present.create().show();
    	SyncEngine.updateFriendsSync(activity, this);
    	init();
	}

	/**
	 * Asks the server for a new friend token and shows it, or shows an error when none comes back.
	 */
	private class RequestFriendCodeTask extends AsyncTask<Void, Void, String> {
	
	    @Override      
	    protected String doInBackground(Void... params) {               
	    	String uid = SyncEngine.getDeviceId(activity);
		    // GET request identified by device id, install id and fmid, asking for a JSON reply.
		    String requestUrl = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/android/newFriendToken?device_id=" + uid + "&install_id=" + Installation.id(activity) + "&format=json&fmid=" + SyncEngine.getFmid(activity);
	        String token = null;
	    	try {
				URL u = new URL(requestUrl);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				// Connecting may take 10 seconds and reading 60 seconds before an exception ends
				// the attempt.
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);				
				c.setRequestMethod("GET");
				c.connect();						
				
				StringBuilder sb = new StringBuilder();
				byte[] buffer = new byte[1024];
				int len1 = 0;

				InputStream in = c.getInputStream();

				// Reads until read returns 0 or -1, appending each byte as one char.
				while ((len1 = in.read(buffer)) > 0) {
					int i = 0;

					while (i < len1) {
						sb.append((char)buffer[i]);
						i++;
					}
				}
				
				String value = sb.toString();

				// The reply must be a JSON object with a string "token"; a network failure, bad
				// JSON or a missing key lands in the catch and leaves token null.
				token = new JSONObject(value).getString("token");
			} catch (Exception exc) {
				exc.printStackTrace();
			}	
			return token;
	    }
	
	    @Override
	    public void onPostExecute(String token) {
	    	// A null token means the request failed in some way, and the user gets the generic
	    	// server communication error.
	    	if (token != null) {
	    		showCode(token);
	    		// Sync state to server
	    		SyncEngine.updateFriendsSync(activity, FriendsListFragment.this);
	    	} else {
	    		friendError(SyncEngine.localizeString(activity, "serverCommunicationError", "Error communicating with server, please try again", "Friends"));
	    	}
	    }
	}
    
    /**
     * Loads everything the screen needs in doInBackground and keeps it in these fields until
     * onPostExecute applies it to the views.
     */
    private class InitializeFriendsTask extends AsyncTask<Void, Void, Void> {
    	Bitmap profilePhotoBmp;    	
    	String currentStatus;
    	String statusHint;
    	String noFriendsString;
    	String requestsTextString;
    	String friendsTextString;
    	Drawable listSeparatorImage;
    	ListAdapter friendsListAdapter;
    	ListAdapter friendRequestsAdapter;
    	/**
    	 * Set only on the first load in which the explanation preference is still false.
    	 */
    	boolean showFriendsExplanationDialog = false;
    	
        @Override      
        protected Void doInBackground(Void... params) {            	                  
        	// Sets up the shared image loader with the default configuration and the list display
        	// options before any adapter can use them.
        	imageLoader = ImageLoader.getInstance();
    		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));      
    		options = ListUtils.getListDisplayImageOptions();   		

        	statusHint = SyncEngine.localizeString(activity, "What are you doing right now?", "What are you doing right now?", "Friends");
            SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", 0);

            // The profile picture preference holds either a file path or a content URI.
            if (myPrefs.getString("FM_Profile_Picture", null) != null){
                // This local BitmapFactory.Options hides the fragment's options field inside this
                // block.
                BitmapFactory.Options options = new BitmapFactory.Options();

                try {
                	Bitmap bmp;
                	String path = myPrefs.getString("FM_Profile_Picture", null);
                	// Paths ending in .jpg or .png are decoded straight from a file; anything else
                	// is opened as a content URI through the content resolver.
                	if (path.endsWith(".jpg") || path.endsWith(".png")) {
                		bmp = BitmapFactory.decodeFile(path);
                	} else {
	                    InputStream is = activity.getContentResolver()
	                        .openInputStream(Uri.parse(myPrefs.getString("FM_Profile_Picture", null)));
	                    bmp = BitmapFactory.decodeStream(is, null, options);
                	}
                    // The decoded bitmap is scaled with a target of 300, then rotated to match its
                    // source; any exception leaves profilePhotoBmp null, so the placeholder is
                    // shown.
                    bmp = Utils.scaleImage(bmp, 300.0f);

                    profilePhotoBmp = Utils.autoRotateBitmap(activity, bmp, Uri.parse(myPrefs.getString("FM_Profile_Picture", null)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(myPrefs.getString("status", null) != null){
                currentStatus = myPrefs.getString("status", null);
            }
            
            noFriendsString = SyncEngine.localizeString(activity, "noFriendsMessage", "You currently have no friends. Click the + to add one now.", "Friends");
            requestsTextString = SyncEngine.localizeString(activity, "Friend Requests", "Friend Requests", "Friends");
            friendsTextString = SyncEngine.localizeString(activity, "Friends", "Friends", "Friends");

        	listSeparatorImage = ListUtils.getListSeparatorImage(activity);

            // The flag is stored as true before the dialog is shown, so the explanation appears
            // once and never again while that preference remains.
            if (!myPrefs.getBoolean("friendsExplanationDialogDisplayed", false))
            {
                 showFriendsExplanationDialog = true;
                 SharedPreferences.Editor e = myPrefs.edit();
                 e.putBoolean("friendsExplanationDialogDisplayed", true);
                 e.commit();
            }
            
            SQLiteDatabase db = UserDatabase.getDatabase(activity);

	    	// Button labels are set here on every load; onClick needs them to decide which action
	    	// a button stands for.
	    	acceptButtonText = SyncEngine.localizeString(activity, 
	    			"Accept", 
	    			"Accept", 
	    			"Friends");
	    	ignoreButtonText = SyncEngine.localizeString(activity, 
	    			"Ignore", 
	    			"Ignore", 
	    			"Friends");
	    	
        	friendsList = new ArrayList<Friend>();
	    	// Friends are sorted case-insensitively by last name, and rowid is aliased to _id.
	    	Cursor friendsCursor = db.query("friends",
	    			new String[] {"rowid as _id", "firstName", "lastName", "status", "profileThumbUrl", "serverId"},
	    			null, null, null, null, "upper(lastName)");
	    	while(friendsCursor.moveToNext()){
	    		Friend friend = new Friend();
	    		friend.rowId = friendsCursor.getLong(0);
	    		friend.firstName = friendsCursor.getString(1);
	    		friend.lastName = friendsCursor.getString(2);	    		
	    		friend.status = friendsCursor.getString(3);
	    		friend.profileThumbUrl = friendsCursor.getString(4);	    		
	    		friend.serverId = friendsCursor.getString(5);	    		
	    		friendsList.add(friend);
	    	}
	    	friendsCursor.close();
	    	
	    	friendsListAdapter = new FriendsAdapter(friendsList);
	    	
	    	// Requests with ignored = 1 are left out; rows where ignored is NULL are left out too,
	    	// because NULL != 1 is not true in SQL.
	    	Cursor friendRequestsCursor = db.rawQuery("SELECT rowid as _id, firstName, lastName, profileThumbUrl FROM friendRequests WHERE ignored != 1", null);
	    	ArrayList <Friend> pendingFriendsList = new ArrayList<Friend>();
	    	while(friendRequestsCursor.moveToNext()){
	    		Friend pendingFriend = new Friend();
	    		pendingFriend.rowId = friendRequestsCursor.getLong(0);
	    		pendingFriend.firstName = friendRequestsCursor.getString(1);
	    		pendingFriend.lastName = friendRequestsCursor.getString(2);
	    		pendingFriend.profileThumbUrl = friendRequestsCursor.getString(3);	    		
	    		pendingFriendsList.add(pendingFriend);
	    	}
	    	friendRequestsCursor.close();
	    	
	    	// Request rows carry no status or server id, only name, thumbnail and rowId.
	    	friendRequestsAdapter = new FriendRequestsListAdapter(pendingFriendsList);
	    	    	
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // Runs on the UI thread and applies the loaded values to the views inside parentView.
            EditText statusEdit = (EditText) parentView.findViewById(R.id.status);
            statusEdit.setHint(statusHint);
            
            setActionBarTitle(SyncEngine.localizeString(activity, "Friends", "Friends", "Friends"));
            
            ImageView profilePicture = (ImageView) parentView.findViewById(R.id.list_profile_picture);
            // Uses the decoded profile photo when there is one, otherwise the placeholder through
            // the image loader.
            if (profilePhotoBmp != null) {
            	profilePicture.setImageBitmap(profilePhotoBmp);
            } else {
                imageLoader.displayImage(defaultProfilePhoto, profilePicture, options);                       		
            }
            profilePicture.setVisibility(View.VISIBLE);
            
            if (currentStatus != null) {
            	statusEdit.setText(currentStatus);
            }
            
            // Done, or a plain Enter reported as IME_NULL, saves the status through updateStatus
            // and hides the keyboard; other actions return false and are left to the system.
            statusEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

            TextView.OnEditorActionListener statusListener = new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView arg0, int actionId, KeyEvent ke) {
                    if(actionId == EditorInfo.IME_NULL
                            || actionId == EditorInfo.IME_ACTION_DONE){
                    	updateStatus(arg0);

                    	InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    	        Context.INPUT_METHOD_SERVICE);
                    	imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
                    	return true;
                    } else {
                    	return false;
                    }
                }
            };
            statusEdit.setOnEditorActionListener(statusListener);
            
            TextView empty = (TextView) parentView.findViewById(R.id.emptyfriends);
            empty.setText(noFriendsString);

            TextView requestsText = (TextView) parentView.findViewById(R.id.requestsText);
            requestsText.setText(requestsTextString);
            
            TextView friendsText = (TextView) parentView.findViewById(R.id.list_header_title);
            friendsText.setText(friendsTextString);
            friendsText.setBackgroundDrawable(listSeparatorImage);
            
            if (showFriendsExplanationDialog)
            {
                AlertDialog.Builder explanation = new AlertDialog.Builder(activity);
                explanation.setTitle(SyncEngine.localizeString(activity, SyncEngine.localizeString(activity, "About %%Friends%%", "Friends")));        
                explanation.setMessage(SyncEngine.localizeString(activity, "About Friends Text", "About Friends Text", "Friends"));
                explanation.setNegativeButton(SyncEngine.localizeString(activity, 
                		"OK", 
                		"OK", 
                		"Friends"), null);                
                explanation.create().show();
            }
            
            ListView friendsLv = (ListView) parentView.findViewById(R.id.friendslist);
            friendsLv.setAdapter(friendsListAdapter);
            friendsLv.setOnItemClickListener(FriendsListFragment.this);
            
            ListView requestsLv = (ListView) parentView.findViewById(R.id.requestslist);
            requestsLv.setAdapter(friendRequestsAdapter);

            final TextView ef = (TextView) parentView.findViewById(R.id.emptyfriends);
            // The no-friends message appears only when both lists are empty, and each header only
            // when its own list has rows; e.g. 0 friends and 2 requests hides the message and the
            // Friends header but shows the Requests header.
            if (friendsListAdapter.getCount() == 0 && friendRequestsAdapter.getCount() == 0){
            	ef.setVisibility(View.VISIBLE);
            } else { 
            	ef.setVisibility(View.GONE);
            }
            
            if (friendsListAdapter.getCount() > 0) {
            	friendsText.setVisibility(View.VISIBLE);            	
            } else {
            	friendsText.setVisibility(View.GONE);            	
            }
            
            if (friendRequestsAdapter.getCount() > 0) {
            	requestsText.setVisibility(View.VISIBLE);            	
            } else {
            	requestsText.setVisibility(View.GONE);            	
            }
            
            // Rebuilds the action bar items after the load completes.
            rebuildActionBarMenuItems();
        }
    }
    
    /**
     * Adapter for pending requests; each row shows a name, a thumbnail and Accept and Ignore
     * buttons.
     */
    private class FriendRequestsListAdapter extends BaseAdapter {
    	ArrayList<Friend> pendingFriendsList;
    	
    	public FriendRequestsListAdapter(ArrayList<Friend> pendingFriendsList) {
    		this.pendingFriendsList = pendingFriendsList;
    	}
    	
		@Override
		public int getCount() {
			return pendingFriendsList.size();
		}

		@Override
		public Object getItem(int position) {
			return pendingFriendsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are database rowIds, not list positions.
			return pendingFriendsList.get(position).rowId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		ListViewHolder listView;
    		// Row views are inflated once and recycled; the holder caches the caption and picture
    		// views.
    		if (convertView == null) {
    			listView = new ListViewHolder();
    			convertView = LayoutInflater.from(activity).inflate(R.layout.requests_list_row, null);

    			listView.listCaption = (TextView)convertView.findViewById(R.id.caption);
    			listView.listImage = (ImageView)convertView.findViewById(R.id.requestProfilePicture);            
    			convertView.setTag(listView);
    		} else {
    			listView = (ListViewHolder)convertView.getTag();
    		}

			Friend pendingFriend = pendingFriendsList.get(position);
			listView.listCaption.setText(pendingFriend.firstName + " " + pendingFriend.lastName);
            // A thumbnail URL that is null, empty or the literal text "null" counts as missing and
            // gets the placeholder.
            if (pendingFriend.profileThumbUrl != null && pendingFriend.profileThumbUrl.length() > 0 && !pendingFriend.profileThumbUrl.equals("null")){
                // Request thumbnails come from ImageCaching and the URL is kept as the view tag;
                // only the placeholder uses the image loader.
                Bitmap image = ImageCaching.imageForURL(activity, pendingFriend.profileThumbUrl, false);
                listView.listImage.setImageBitmap(image);
                listView.listImage.setTag(pendingFriend.profileThumbUrl);
            } else{
                imageLoader.displayImage(defaultProfilePhoto, listView.listImage, options);                       		
            }
			listView.listImage.setVisibility(View.VISIBLE);
			listView.listImage.invalidate();
			
	        // Both buttons get the request rowId as a Long tag and this fragment as listener,
	        // which is how onClick knows which row to act on.
	        Button acceptButton = (Button) convertView.findViewById(R.id.acceptButton);
			acceptButton.setTag(pendingFriend.rowId);
	        acceptButton.setText(acceptButtonText);
	        acceptButton.setOnClickListener(FriendsListFragment.this);

	        Button ignoreButton = (Button) convertView.findViewById(R.id.ignoreButton);
			ignoreButton.setTag(pendingFriend.rowId);
	        ignoreButton.setText(ignoreButtonText);
	        ignoreButton.setOnClickListener(FriendsListFragment.this);
			
    		return convertView;
		}
    }
    
    /**
     * Adapter for accepted friends, sharing the view holder approach of the request adapter.
     */
    private class FriendsAdapter extends BaseAdapter {
    	/**
    	 * Holds the last thumbnail URL bound by any row.
    	 */
    	String tag;
    	ArrayList<Friend> friendsList;
    	
    	public FriendsAdapter(ArrayList<Friend> friendsList) {
    		this.friendsList = friendsList;
    	}
    	
		@Override
		public int getCount() {
			return friendsList.size();
		}

		@Override
		public Object getItem(int position) {
			return friendsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return friendsList.get(position).rowId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		ListViewHolder listView;
    		if (convertView == null) {
    			listView = new ListViewHolder();
    			convertView = LayoutInflater.from(activity).inflate(R.layout.generic_list_row, null);

    			listView.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
    			listView.listCaption = (TextView)convertView.findViewById(R.id.list_complex_caption);                                        
    			// The picture view is found by an id from the com.facebook.android R class.
    			listView.listImage = (ImageView)convertView.findViewById(com.facebook.android.R.id.button);
    			convertView.setTag(listView);
    		} else {
    			listView = (ListViewHolder)convertView.getTag();
    		}

			Friend friend = friendsList.get(position);            
            listView.listTitle.setText(friend.firstName + " " + friend.lastName);
            
            // A status that is null, empty or the text "null" is hidden.
            if (friend.status != null && friend.status.length() > 0 && !friend.status.equals("null")){
                listView.listCaption.setText(friend.status);
                listView.listCaption.setVisibility(View.VISIBLE);
            } else {
                int size = 0;                          
                listView.listCaption.setVisibility(View.GONE);
                try {
                   // Sets the title's CENTER_VERTICAL rule with 0, the value RelativeLayout treats
                   // as the rule being off; if the params are not RelativeLayout params, the cast
                   // exception is caught and printed.
                   RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.listTitle.getLayoutParams();
                   params.addRule(RelativeLayout.CENTER_VERTICAL, size);
                   listView.listTitle.setLayoutParams(params);
                } catch (Exception e ){                    
                	e.printStackTrace();
                }                            
            }
            
            /* 
             * Only load the image when there is a valid url for it; otherwise show the placeholder.
             */
	        if (friend.profileThumbUrl != null && friend.profileThumbUrl.length() > 0 && !friend.profileThumbUrl.equals("null")) {
	            imageLoader.displayImage(
	            		friend.profileThumbUrl,
	            		listView.listImage,
	                    options);
				listView.listImage.setVisibility(View.VISIBLE);
				listView.listImage.invalidate();
				// The URL is also stored as the image view tag.
				tag = friend.profileThumbUrl;
				listView.listImage.setTag(tag);	            
	        } else {
	            imageLoader.displayImage(defaultProfilePhoto, listView.listImage, options);
	            listView.listImage.setVisibility(View.VISIBLE);
	            listView.listImage.invalidate();
	        }
			
    		return convertView;
		}
    }
    
    /**
     * Plain data holder for one friend or request row; request rows leave status and serverId
     * null.
     */
    private class Friend {
    	public long rowId;
    	public String firstName;
    	public String lastName;
    	public String status;
    	public String profileThumbUrl;
    	public String serverId;
    }
    

    /**
     * Sends an approve or ignore response for one request to the server and deletes the local row
     * on success.
     */
    private class RespondToRequest extends AsyncTask<Void, Void, Boolean> {
    	ProgressDialog pgd;
    	Context ctx;
    	String action;
    	String rowId;
    	
    	/**
    	 * rowId is the request's database rowId as a string, and action is the server path segment
    	 * chosen in onClick.
    	 */
    	public RespondToRequest(Context ctx, String action, String rowId) {
    		this.ctx = ctx;
    		this.action = action;
    		this.rowId = rowId;
    	}
    	
    	@Override
    	public void onPreExecute(){
    		// The progress dialog is shown on the UI thread before the background work starts.
    		pgd = ProgressDialog.show(ctx, 
    				SyncEngine.localizeString(ctx, 
    						"In progress", 
    						"In progress", 
    						"Friends"), 
    						SyncEngine.localizeString(ctx, 
    								"Loading", 
    								"Loading", 
    								"Friends"));
    	}
    	
	    @Override      
	    protected Boolean doInBackground(Void... params) {
    		// The rowId comes from the button tag. If the row has been deleted, moveToFirst fails
    		// and the task reports failure.
    		Cursor friendRequest = 
    				UserDatabase.getDatabase(ctx).rawQuery(
    						"SELECT key, attendeeId FROM friendRequests WHERE rowId = ?",
    						new String [] {rowId});
    		// A rowId with no matching row returns false without any network call.
    		if (!friendRequest.moveToFirst()) {
    			friendRequest.close();
    			return false;
    		}
    		    		
    		// FMID comes from the "Prefs" preferences and defaults to an empty string when
    		// missing.
    		String FMID = ShellUtils.getSharedPreferences(activity, "Prefs", 0).getString("FMID", "");

    		// The request key is the SHA-1 of the stored request key followed by FMID, so the
    		// server can check the response against its own copy.
    		String key = Utils.computeSHA1(friendRequest.getString(0) + FMID);
    		    		    		   
			try {
				// The URL carries myid as our FMID and theirid as the request's attendeeId.
				URL u = new URL(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/friends/" + action + "?myid=" + FMID + "&theirid="+ friendRequest.getString(1) + "&key=" + key);

				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
				
				c.connect();						
				StringBuilder sb = new StringBuilder();
				// The whole reply is read before the status is checked; HttpURLConnection throws
				// from getInputStream for error statuses, which lands in the catch.
				BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));

				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				
				// Only HTTP 200 deletes the local request row and reports success; any other
				// outcome closes the cursor and returns false.
				if (c.getResponseCode() == 200) {
					friendRequest.close();
					UserDatabase.getDatabase(ctx).execSQL("DELETE FROM friendRequests WHERE rowId = ?", new String [] {rowId});
					return true;					
				}
			} catch (Exception e){
				e.printStackTrace();				
			}				    	    	
			
			friendRequest.close();
			return false;
	    }
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A sync starts whatever the result, then the progress dialog closes and an outcome
			// dialog follows.
			SyncEngine.updateFriendsSync(ctx, FriendsListFragment.this);

            if (pgd != null && pgd.isShowing()) {
                pgd.dismiss();
            }
			
			String title;
			String message;
			// A true result with approveRequest shows Approved, a true result with any other
			// action shows Ignored, and false shows a generic error.
			if (result) {				
				if (action.equals("approveRequest")) {
					title = SyncEngine.localizeString(ctx, 
		    				"Approved", 
		    				"Approved", 
		    				"Friends");
					message = SyncEngine.localizeString(ctx, 
		    				"Friend request approved", 
		    				"Friend request approved", 
		    				"Friends");
				} else {
					title = SyncEngine.localizeString(ctx, 
		    				"Ignored", 
		    				"Ignored", 
		    				"Friends");
					message = SyncEngine.localizeString(ctx, 
		    				"Friend request ignored", 
		    				"Friend request ignored", 
		    				"Friends");
				}
			} else {
				title = SyncEngine.localizeString(ctx, 
	    				"Error", 
	    				"Error", 
	    				"Friends");
				message = SyncEngine.localizeString(ctx, 
	    				"An error has occured", 
	    				"An error has occured", 
	    				"Friends");
			}

			AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
			adb.setTitle(title);
			// The dialog cannot be cancelled with back, so only the OK button closes it.
			adb.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(SyncEngine.localizeString(ctx, 
						"Ok", 
						"Ok", 
						"Friends"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
			AlertDialog alert = adb.create();
			alert.show();
						
		}
    }
}
