/*
 * Shows and edits the user's profile as an HTML form in a WebView, and stores the values in
 * SharedPreferences: "FM_Profile" for the user's own profile, or the shell file
 * "FM_Shared_Profile" when the fragment is opened with the "sharedProfile" argument.
 * InitializeMyProfileTask fills the template off the UI thread, using either the show record's
 * custom field list or a fixed set of fields, and then loads the HTML. Links in the page that use
 * the app's URL scheme come back through overrideUrl to save, pick a photo or link a badge. Saving
 * runs as a chain: a PausedAction is parked in ActionController, JavaScript in the page is asked a
 * question, and the answer arrives through MyProfileWebInterface, which resumes or cancels the
 * action. Importing from contacts, Facebook or LinkedIn writes the preferences first and then
 * refreshes only the values already in the form.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.Template.MyProfileInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the cursor loader callbacks to finish showing a newly chosen picture. Implements
 * URLListener so the base fragment hands page navigations to overrideUrl once
 * InitializeMyProfileTask registers this fragment.
 */
public class MyProfileFragment extends FMTemplateFragment implements LoaderManager.LoaderCallbacks<Cursor>, FMTemplateFragment.URLListener {
	/**
	 * Copied into fragmentTag by the constructor.
	 */
	public static final String TAG = "MyProfileFragment";	
	/**
	 * Caption context passed to FMTemplateTheme.getTemplate when the form template is built.
	 */
	public static final String CAPTION_CONTEXT = "MyProfile";
	/**
	 * The three privacy markers are placed as text in a field's key attribute and also become the
	 * KEYATTR of each legend entry, so the page can match fields to legend icons.
	 */
	public static final String FIELD_PRIVATE = "key-private";
	public static final String FIELD_PUBLIC = "key-public";
	public static final String FIELD_FRIENDS = "key-friends";

	/**
	 * The field-name constants serve as SharedPreferences keys, as form input names and as the
	 * query parameter names read back on submit, so all three must stay identical.
	 */
	public static final String FNAME = "first_name";
	public static final String LNAME = "last_name";
    public static final String COMPANY = "company";
	public static final String FACEBOOK = "facebook_profile";
	public static final String TWITTER = "twitter_profile";
	public static final String LINKEDIN = "linkedin_profile";
	public static final String EMAIL = "email";
	public static final String JOBTITLE = "title";
	public static final String PHONE = "phone";
	/**
	 * Preference key whose value is the picture location string, as produced by getPhotoPath.
	 */
	public static final String PROFILE_PICTURE = "FM_Profile_Picture";
	/**
	 * Longest edge, in pixels, used when sampling and scaling the preview bitmap in
	 * onPictureResult.
	 */
	public static final int PROFILE_PIC_MAX_SIZE = 300;
	public static final String STATUS = "status";
	public static final String STATUS_DATE = "status_date";
	public static final String PUBLISH_PROFILE = "publish_profile";
    /**
     * Both flags are set to true on every doSave; PROFILE_EDITED also stops a badge link from
     * overwriting the stored profile.
     */
    public static final String PROFILE_EDITED = "profile_edited";
    public static final String PROFILE_DIRTY = "profile_dirty";
    /**
     * Integer incremented on each confirmed save and replaced by the server's value after a badge
     * link.
     */
    public static final String VERSION = "profile_version";
    /**
     * Set once, just before the publish prompt is first shown, so the prompt appears at most once
     * per profile store.
     */
    public static final String PROFILE_SAVE_PROMPT_DISPLAYED = "profile_save_prompt_displayed";

	/**
	 * Static, so it outlives this fragment instance; it decides whether loader 0 is started with
	 * initLoader or restartLoader.
	 */
	private static boolean loaderInitialized = false;
    public static final String CUSTOM_FIELDS_KEY = "profile_fields";
    /**
     * Collects the privacy markers that custom fields used, so createIconLegend lists only those.
     */
    private List<String> privacyTypes;
    private MyProfileInterface profileInterface;
    private Template tpl;
    private TemplateForm templateForm;
    private Context ctx;
    
    // isSharedProfile is overwritten by the bundle arguments
    boolean isSharedProfile = false;
    /**
     * Both flags are computed in InitializeMyProfileTask.doInBackground, before any fields are
     * built; hunts only count for the user's own profile.
     */
    boolean huntEnabled;
    boolean leadsEnabled;
    
    /**
     * Supplies the contact-picker intent and reads the chosen contact into a ContactInfo.
     */
    private final ContactAbstractor mContactAbstractor = ContactAbstractor.getInstance();
        
	/**
	 * The picture currently shown on this screen; it can differ from the stored PROFILE_PICTURE
	 * until doSave writes it.
	 */
	private String profilePictureUri;
	/**
	 * Created in onPreExecute; it holds the single action waiting for an answer from the page.
	 */
	private ActionController actionController;
	
	/**
	 * Static copy of the show's custom field array, refreshed on each loadCustomFields.
	 */
	private static JSONArray optionalFields;
	
	/**
	 * True only when custom fields have mixed visibilities; it adds privacy markers to fields and
	 * adds the legend.
	 */
	boolean usePrivacyKeys = false;
	
	public MyProfileFragment() {
		fragmentTag = TAG;
	}
	
	/*
	 * A static method for uses outside of the MyProfile fragment.
	 * Will compare the user's profile to the given list of filters. If any of the profile information matches one of the filters a pass will be given.  
	 */
	public static boolean passesFilter(Context ctx, JSONArray filters) {
		// Passes when any singleselect or multiselect custom field has a stored value that appears
		// in some filter's "enabled" array; other field types are ignored, and the result is false
		// when the show has no custom fields. Example: stored "Gold" with a filter whose enabled
		// is ["Gold","Silver"] returns true.
		SharedPreferences profile = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
		JSONObject showRecord = SyncEngine.getShowRecord(ctx);
		if (showRecord.has(CUSTOM_FIELDS_KEY)) {
			JSONArray fields = showRecord.optJSONArray(CUSTOM_FIELDS_KEY);
			for (int i = 0; i < fields.length(); i++) {
				JSONObject field = fields.optJSONObject(i);
				String name = field.optString("name");
				if ("custom".equals(name)) {
					name = field.optString("custom_name");
				}
				String type = field.optString("type");
				if ("singleselect".equals(type)) {
					JSONArray options = field.optJSONArray("options");
					for (int j = 0; j < options.length(); j++) {
						String option = options.optString(j);
						// A singleselect value is stored as one string, equal to the chosen
						// option.
						if (option.equals(profile.getString(name, ""))) {
							for (int k = 0; k < filters.length(); k++) {
								JSONObject filter = filters.optJSONObject(k);
								JSONArray enabled = filter.optJSONArray("enabled");
								// Searches the array's JSON text for the option wrapped in quotes,
								// so "Gold" does not match an entry "Gold Plus", because that
								// entry's text continues with a space rather than a closing quote.
								if (enabled.toString().contains("\"" + option + "\"")) {
									return true;
								}
							}
						}
					}
				} else if ("multiselect".equals(type)) {
					JSONArray options = field.optJSONArray("options");
					// A multiselect value is stored as a comma-joined string, so "A,B" is split
					// back into [A, B] before each option is tested.
					List<String> selected = Arrays.asList(profile.getString(name, "").split(","));
					for (int j = 0; j < options.length(); j++) {
						String option = options.optString(j);
						if (selected.contains(option)) {
							for (int k = 0; k < filters.length(); k++) {
								JSONObject filter = filters.optJSONObject(k);
								JSONArray enabled = filter.optJSONArray("enabled");
								
								if (enabled.toString().contains("\"" + option + "\"")) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	public static String getPhotoPath(Context ctx, String photoPath) {
		if (photoPath == null) {
			return null;
		}
		
		String path = photoPath;
		try {                
			Uri photoUri = Uri.parse(path);

			if (ContentResolver.SCHEME_CONTENT.equals(photoUri.getScheme())) {
				Uri contentUri = photoUri;
				path = Utils.getRealPathFromURI(ctx, photoUri);
				photoUri = Uri.parse(path);
				
				// Equal paths mean no real file path was found, so the content URI is kept as it
				// was.
				if (contentUri.getPath().equals(path)) {
					return photoPath;
				}
			}
			
			if (photoUri.getScheme() == null || (!ContentResolver.SCHEME_FILE.equals(photoUri.getScheme()) && !"http".equals(photoUri.getScheme()))) {
				path = "file://" + path;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}
		
		return path;
	}
	
	/**
	 * Same check with no per-field overrides of the required flags.
	 */
	public static boolean profileFilledOut(Context context){
    	return profileFilledOut(context, null);
    }
	
	/**
	 * Reads the same "publish_profile" key that doSave writes through PUBLISH_PROFILE.
	 */
	public static boolean isProfilePublished(Context context){
		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(context, "FM_Profile", Context.MODE_PRIVATE);
		return myPrefs.getBoolean("publish_profile", false);
	}
	
    /**
     * With custom fields, every non-separator field that is required must have a non-empty stored
     * string, and a non-empty field list that passes returns true. An empty list falls through to
     * the fixed rules: first and last name plus email, or with leads on, first and last name plus
     * email or phone. The fixed rules trim values and the custom rule does not, so a single space
     * satisfies a custom field but not a fixed one. Any exception, such as a field with no "name",
     * returns false.
     */
    public static boolean profileFilledOut(Context context, HashMap<String, Boolean> requiredFieldsOverride){
    	try {
    		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(context, "FM_Profile", Context.MODE_PRIVATE);

    		JSONObject showRecord = SyncEngine.getShowRecord(context);
	    	
	    	boolean leadsEnabled = SyncEngine.isFeatureEnabled(context, "leads", false);
	    	boolean treasureHuntsEnabled = treasureHuntsEnabled(context);
    		
	    	if (showRecord.has(CUSTOM_FIELDS_KEY)) {
	    		JSONArray fields = showRecord.getJSONArray(CUSTOM_FIELDS_KEY);
	    		for (int i = 0; i < fields.length(); i++) {

	    			JSONObject field = fields.getJSONObject(i);
	    			String type = field.optString("type", "");
	    			boolean separator = "separator".equals(type);
	    			// Compared as lowercased text, so a JSON true, "true" and "True" all count as
	    			// required.
	    			boolean required = "true".equals(field.optString("required", "false").toLowerCase());
	    			String name = field.getString("name");
	    			if ("custom".equals(name)) {
	    				name = field.getString("custom_name");
	    			}
	    			
	    			// The override is applied before the email rule below, so it cannot make email
	    			// optional while leads or hunts are on.
	    			if (requiredFieldsOverride != null && requiredFieldsOverride.containsKey(name)) {
	    				required = requiredFieldsOverride.get(name);
	    			}
	    			
	    			if (name.equals("email") && (leadsEnabled || treasureHuntsEnabled)) {
	    				required = true;
	    			}
	    			
	    			if (separator == false && required == true) {
						String value = myPrefs.getString(name, null);
						if (value == null || value.length() < 1) {
							return false;
						}
	    			}
	    		}
	    		
	    		// Reached only when no required field was empty.
	    		if (fields.length() > 0) {
	    			return true;
	    		}
	    	}
	    	
	    	if (leadsEnabled) {
	    		if (    (myPrefs.getString("first_name", null) != null && myPrefs.getString("first_name", null).trim().length() > 0 )
	    				&&  (myPrefs.getString("last_name", null) != null && myPrefs.getString("last_name", null).trim().length() > 0 )
	    				&& ( (myPrefs.getString("email", null) != null && myPrefs.getString("email", null).trim().length() > 0 ) || (myPrefs.getString("phone", null) != null && myPrefs.getString("phone", null).trim().length() > 0 )  )	    			) {
	    			return true;
	    		}
	    	} else if (treasureHuntsEnabled) {
	        	if (     (myPrefs.getString("first_name", null) != null && myPrefs.getString("first_name", null).trim().length() > 0 ) 
	        				&&   (myPrefs.getString("last_name", null) != null && myPrefs.getString("last_name", null).trim().length() > 0 ) 
	        				&&   (myPrefs.getString("email", null) != null && myPrefs.getString("email", null).trim().length() > 0 ) ) {
	    			return true;
	        	}
	    	} else {
	        	if (     (myPrefs.getString("first_name", null) != null && myPrefs.getString("first_name", null).trim().length() > 0 ) 
	        				&&   (myPrefs.getString("last_name", null) != null && myPrefs.getString("last_name", null).trim().length() > 0 ) 
	        				&&   (myPrefs.getString("email", null) != null && myPrefs.getString("email", null).trim().length() > 0 ) ) {
	    			return true;
	        	}
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return false;
    }
    
	/**
	 * Returns null until profileFilledOut passes. The name is first and last name joined by a
	 * space, so a missing last name gives "Ann ". The picture location goes through getPhotoPath
	 * so callers get a loadable URI.
	 */
	public static AttendeeData getAttendeeData(Context ctx){
        if(!profileFilledOut(ctx))
            return null;
        else{
            SharedPreferences myPrefs = getProfileData(ctx, false);

            //build our data object... required fields
            AttendeeData data = new AttendeeData();
            data.type = "currentuser";
            data.attendeeId = SyncEngine.getMdsId(ctx);
            data.name = myPrefs.getString(FNAME, "") + " " + myPrefs.getString(LNAME, "");
            if(myPrefs.contains(COMPANY))
                data.company = myPrefs.getString(COMPANY, null);
            if(myPrefs.getString(PROFILE_PICTURE, null) != null) {
            	Uri uri = Uri.parse(myPrefs.getString(PROFILE_PICTURE, null));
                data.image = getPhotoPath(ctx, uri.toString());
            }
            
            return data;
        }
    }
	
    /**
     * Returns the first custom field whose "name" or "custom_name" equals the given name, or null
     * when there is no match, no custom field list, or a JSON error.
     */
    public static JSONObject getProfileField(Context context, String name) {
        JSONObject field = null;
        JSONObject show = SyncEngine.getShowRecord(context);
        if (show.has(CUSTOM_FIELDS_KEY)) {
            field = null;
            try {
                JSONArray fields = show.getJSONArray(CUSTOM_FIELDS_KEY);
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject candidate = fields.getJSONObject(i);
                    if (candidate.getString("name").equals(name) || candidate.optString("custom_name").equals(name)) {
                        field = candidate;
                        break;
                    }
                }
            } catch (JSONException e) {}
        }
        return field;
    }

	/**
	 * Setup waits for this callback because the init task uses the activity and the WebView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("My Profile");
		useActiveFragmentMenuOnly();
		init();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return super.onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);
    }

    /**
     * Called when the page finishes loading; it marks the template as ready and shows the help
     * hint that fits the profile kind.
     */
    public void onLoadFinished(WebView view, String url) {
		profileInterface.setTemplateLoaded(activity);
		
		if (! isSharedProfile) {
			helpManager.trigger("ch_tmpl_my_profile");
		} else {
			helpManager.trigger("ch_tmpl_shell_my_profile");
		}
    }

    private void init() {
    	new InitializeMyProfileTask().execute();
	}
    
    /**
     * True when the treasureHunts table has at least one row.
     */
    public static boolean treasureHuntsEnabled(Context ctx) {
		QueryResults treasureHunts = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT COUNT(rowId) FROM treasureHunts",
				null
		);
		
		boolean result = false;
		
		if (treasureHunts.moveToFirst() && treasureHunts.getInt(0) > 0) {
			result = true;
		}
		
		return result;
	}
    
	/**
	 * Adds the import button only when importContact would offer at least one source, using the
	 * same feature flags: the contacts flag for a shared profile, or any of the three import flags
	 * for the user's own profile. && binds tighter than ||, which gives exactly that grouping.
	 */
	protected void populateActionBarMenuItems(List<View> menuItems) {
    	if (isSharedProfile && SyncEngine.isFeatureEnabled(ctx, "MSAImportfromContacts", true) || (! isSharedProfile && (
    		SyncEngine.isFeatureEnabled(ctx, "importContactToProfile", true)
    		|| SyncEngine.isFeatureEnabled(ctx, "importFacebookToProfile", false)
    		|| SyncEngine.isFeatureEnabled(ctx, "importLinkedInToProfile", true)
		))) {
			ImageView sync = new ImageView(activity);
			sync.setClickable(true);
			sync.setImageResource(R.drawable.downloads);
			sync.setContentDescription(SyncEngine.localizeString(ctx, "Import Profile"));
			sync.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				   importContact();
				}
			});
			
			menuItems.add(sync);
    	}
    }
    
    /**
     * Runs on the background thread of InitializeMyProfileTask and only fills template variables
     * and form parts; the HTML is produced afterwards by finishParsingTemplate.
     */
    private void populate() {
    	SharedPreferences myPrefs = getProfileData(ctx, isSharedProfile);
    	
    	String customScheme = SyncEngine.urlscheme(ctx);
		// The show abbreviation takes priority, with the show locale; otherwise the slug is used
		// with the shell locale. If neither exists, SHOWABBREV is not assigned.
		if (SyncEngine.abbreviation(ctx) != null) {
			tpl.assign("SHOWABBREV", SyncEngine.abbreviation(ctx));
			tpl.assign("LANGUAGE", SyncEngine.getLocale(ctx));
		} else if (SyncEngine.slug(ctx) != null) {
			tpl.assign("SHOWABBREV", SyncEngine.slug(ctx));
			tpl.assign("LANGUAGE", ShellUtils.getLocale(ctx));
		}
		tpl.assign("URLSUBMIT", customScheme + "://submitForm");
        tpl.assign("PHOTOUPLOADURL", SyncEngine.urlscheme(ctx) + "://uploadPhoto");
        tpl.assign("FORMATTR", "novalidate");
        loadProfilePicture();
        if (profilePictureUri != null) {
        	// "#" is replaced with "%23" so the image path is not cut off as a URL fragment in the
        	// page.
        	tpl.assign("PHOTOTHUMB", getPhotoPath(activity, profilePictureUri).replaceAll("#", Uri.encode("#")));
         } else {
        	// EMPTY marks that there is no picture, so the template can show its placeholder.
        	tpl.assign("EMPTY", "empty");
         }

        if (! isSharedProfile) {
	        if (SyncEngine.isFeatureEnabled(ctx, "friendsAllowPublish", false)) {
		        boolean publishProfileState = myPrefs.getBoolean(MyProfileFragment.PUBLISH_PROFILE, false);
		        templateForm.createToggle(PUBLISH_PROFILE, SyncEngine.localizeString(ctx, "myProfilePublishExplanation", "Tap here to publish your profile to the networking list to engage with other users of the app"), null, null, publishProfileState, false);
	        }
        }
     	loadFields(false);         
     	
     	if (! isSharedProfile && SyncEngine.isFeatureEnabled(ctx, "leadsAllowBadgeLink", false)) {
     		templateForm.createButton(SyncEngine.localizeString(ctx, "Link Badge"), customScheme + "://linkBadge");
     	}

     	templateForm.createSubmitButton(SyncEngine.localizeString(ctx, "Save", "Save"));
     	tpl.assign("PRIVACYPOLICYURL", SyncEngine.urlscheme(ctx) + "://privacyPolicy");
    }

    /**
     * Leaves profilePictureUri unchanged when nothing is stored; it does not reset it to null.
     */
    private void loadProfilePicture() {
    	SharedPreferences myPrefs = getProfileData(ctx, isSharedProfile);
    	if (myPrefs.getString(MyProfileFragment.PROFILE_PICTURE, null) != null) {
           	Uri uri = Uri.parse(myPrefs.getString(MyProfileFragment.PROFILE_PICTURE, null));
        	profilePictureUri = getPhotoPath(activity, uri.toString());
        }
    }

    /**
     * The show's custom field list, when present, replaces the fixed field set entirely; isReload
     * only updates the values of inputs that are already built.
     */
    private void loadFields(boolean isReload) {
     	JSONObject showRecord = SyncEngine.getShowRecord(ctx);
     	if (showRecord != null && showRecord.has(CUSTOM_FIELDS_KEY)) {
     		loadCustomFields(isReload);
     	} else {
     		loadDefaultFields(isReload);
     	}
    }
    
    /**
     * Builds or refreshes one form control per custom field definition, in array order. On the
     * first build it also works out privacy markers, placeholders for locked fields and the
     * legend. On a reload it only writes stored values into the existing inputs.
     */
    private void loadCustomFields(boolean isReload) {
    	usePrivacyKeys = false;
       	try{
       		JSONObject showRecord = SyncEngine.getShowRecord(ctx);
     		if (showRecord == null) { return; }
            optionalFields = showRecord.getJSONArray(CUSTOM_FIELDS_KEY);
        } catch (JSONException je){
        	je.printStackTrace();
        	return;
        }

        // Privacy keys are only used when the fields do not all share the same visibility
        if (! isReload) {
	        String privacyLevel = optionalFields.optJSONObject(0).optString("visibility", null);
	        for (int i = 1; i < optionalFields.length(); i++) {
	        	try {
	        		JSONObject field = optionalFields.getJSONObject(i);
	        		if (! privacyLevel.equalsIgnoreCase(field.optString("visibility", ""))) {
	        			usePrivacyKeys = true;
	        			break;
	        		}
	        	} catch (Exception ex) {
	        		ex.printStackTrace();
	        	}
	        }
        }

    	for(int i = 0; i < optionalFields.length(); i++){


	    	try {
	    		JSONObject field = optionalFields.getJSONObject(i);
	        	// Read for each field, so values written by an import just before a reload are
	        	// picked up.
	        	SharedPreferences myPrefs = MyProfileFragment.getProfileData(ctx, isSharedProfile);
	    	    
        		boolean required = field.optBoolean("required", false);
        		String type = field.optString("type", "");
                String caption = SyncEngine.localizeString(activity, field.optString("caption", ""));
        		String name = field.optString("name", "");
        		if ("custom".equals(name)) {
        			name = field.optString("custom_name");
        		}
        		
        		// With hunts on and leads off, email is required; the leads case is handled
        		// further down, on the first build only.
        		if (huntEnabled && !leadsEnabled && name.equals("email")) { 
    	    		required = true; 
    	    	}
        		
        		if (! isReload) {
		    		String attr = "";
		    		// Text added to the field's HTML attributes; capitalisation is turned off for
		    		// email and the three social profile handles.
		    		String autoCapitalize = "autocaptialize=";
		    		if (name.equals("email") || name.equals("twitter_profile") || name.equals("facebook_profile") || name.equals("linkedin_profile")) {
		    			autoCapitalize += "\"off\" ";
	    			} else {
	    				autoCapitalize += "\"on\" ";
	    			}
	    		
	        		// An explicit "public" or "friends-only" visibility is mapped, and any other
	        		// explicit value becomes private. With no visibility, names default to public,
	        		// the contact and social fields to friends-only, and everything else to
	        		// private.
	        		String visibility = FIELD_PRIVATE;
	        		if ( field.optString("visibility", null) != null) {
	            		if ("public".equals(field.optString("visibility", null))) {
	        				visibility = FIELD_PUBLIC;
	            		} else if ("friends-only".equals(field.optString("visibility", null))) {
	        				visibility = FIELD_FRIENDS;
	            		}
	        		} else {
	        			if (name.equals("first_name") || name.equals("last_name")) {
	        				visibility = FIELD_PUBLIC;
	            		} else if (name.equals("email") || name.equals("phone") || name.equals("title") || name.equals("company") || name.equals("linkedin_profile") || name.equals("facebook_profile") || name.equals("twitter_profile")) {
	                		visibility = FIELD_FRIENDS;
	            		}
	        		}
	        		
	        		if (! privacyTypes.contains(visibility)) {
	        			privacyTypes.add(visibility);
	        		}
	        		
	        		String keyAttr = "";
	        		// The marker is added only when visibilities are mixed, as decided above.
	        		if (usePrivacyKeys) {
	        			keyAttr += visibility + " ";
	        		}

	        		if (name.equals("email") && leadsEnabled) {
	        			required = true;
	        		}

    	    		attr = "";
    	    		// A locked field is not built as an input: createStaticField fills the
    	    		// template's fixed slots for it, and only first name, last name and email get
    	    		// a key attribute variable.
    	    		if (field.has("locked")) {
    	        		if (name.equals("first_name")) {
    	        			tpl.assign("FIRSTNAMEKEYATTR", keyAttr);
    	        		} else if (name.equals("last_name")) {
    	        			tpl.assign("LASTNAMEKEYATTR", keyAttr);
    	        		} else if (name.equals("email")) {
    	        			tpl.assign("EMAILKEYATTR", keyAttr);
    	        		}
    	        		
    					attr += autoCapitalize;
    		    		createStaticField(name, caption, myPrefs.getString(name, ""), attr, required);
    	    		} else if ("singleline".equals(type)) {
    					attr += autoCapitalize;
    		    		String s = "text";
    		    		// A missing or "default" keyboard_type becomes "text"; any other value,
    		    		// such as "email", is passed through as the input type.
    		    		if (field.optString("keyboard_type", "text").equals("default")) {
    		    			s = "text";
    		    		} else {
    		    			s = field.optString("keyboard_type");
    		    		}
	    	    		templateForm.createSingleline(name, s, caption, myPrefs.getString(name, ""), attr, keyAttr, required);
	    	    	} else if ("multiline".equals(type)) {
	    	    		templateForm.createMultiline(name, caption, myPrefs.getString(name, ""), attr, keyAttr, required);
	    	    	} else if ("singleselect".equals(type)) {
	    	    		templateForm.createSingleSelect(field.getJSONArray("options"), name, caption, myPrefs.getString(name, ""), attr, keyAttr, required);
	    	    	} else if ("multiselect".equals(type)) {
	    	    		// The stored comma-joined string is split so that each saved option starts
	    	    		// checked.
	    	    		templateForm.createMultiSelect(field.getJSONArray("options"), name, caption, attr, keyAttr, myPrefs.getString(name, "").split(","), required);
	    	    	} else if ("toggle".equals(type)) {
	    	    		// Toggle values are stored as the strings "true" and "false"; anything
	    	    		// else parses as false.
	    	    		templateForm.createToggle(name, caption, attr, keyAttr, Boolean.valueOf(myPrefs.getString(name, "false")), false);
	    	    	} else if ("separator".equals(type)) {
	    	    		templateForm.createSeparator(caption, null);
	    	    	}
        		
        		} else { // This is a re-load of the template after data in the form has changed
        			// Locked and separator fields are not touched on a reload.
        			if ("singleline".equals(type) || "multiline".equals(type)) {
	    				templateForm.setTextFieldByName(name, myPrefs.getString(name, ""));        
	    	    	} else if ("singleselect".equals(type)) {
	    				templateForm.setSingleselectByName(name, myPrefs.getString(name, ""));        
	    	    	} else if ("multiselect".equals(type)) {
	    				templateForm.setMultiselectByName(name, myPrefs.getString(name, "").split(","));        
	    	    	} else if ("toggle".equals(type)) {
	    				templateForm.setToggleByName(name, Boolean.valueOf(myPrefs.getString(name, "false")));        
	    	    	} 
        		}
	
		    }catch (JSONException e){
		    
		    }
    	}
    	
    	// If more than a single privacy type exists
    	if (! isReload && usePrivacyKeys) {
    		createIconLegend();
    	}
    }

    /**
     * Fixed field set: first name, last name and email are required and go into the template's
     * static slots. Phone is required when hunts or leads are on, and the rest are optional text
     * inputs.
     */
    private void loadDefaultFields(boolean isReload) {
    	SharedPreferences myPrefs = MyProfileFragment.getProfileData(ctx, isSharedProfile);
	    if (! isReload) {
		    createStaticField(FNAME, SyncEngine.localizeString(ctx, "First Name"), myPrefs.getString(FNAME, ""), "autocaptialize=\"on\" ", true);
	    	createStaticField(LNAME, SyncEngine.localizeString(ctx, "Last Name"), myPrefs.getString(LNAME, ""), "autocaptialize=\"on\" ", true);
	    	createStaticField(EMAIL, SyncEngine.localizeString(ctx, "Email"), myPrefs.getString(EMAIL, ""), true);

	    	templateForm.createSingleline(JOBTITLE, "default", SyncEngine.localizeString(ctx, "Title"), myPrefs.getString(JOBTITLE, ""), "autocaptialize=\"on\"", null, false);
	    	templateForm.createSingleline(COMPANY, "default", SyncEngine.localizeString(ctx, "Company"), myPrefs.getString(COMPANY, ""), "autocaptialize=\"on\"", null, false);

	    	templateForm.createSingleline(PHONE, "tel", SyncEngine.localizeString(ctx, "Phone"), myPrefs.getString(PHONE, ""), "autocaptialize=\"on\"", null, huntEnabled || leadsEnabled);

	    	templateForm.createSingleline(TWITTER, "default", SyncEngine.localizeString(ctx, "Twitter"), myPrefs.getString(TWITTER, ""), false);
	    	templateForm.createSingleline(FACEBOOK, "default", SyncEngine.localizeString(ctx, "Facebook"), myPrefs.getString(FACEBOOK, ""), false);
	    	templateForm.createSingleline(LINKEDIN, "default", SyncEngine.localizeString(ctx, "LinkedIn"), myPrefs.getString(LINKEDIN, ""), false);
	    } else { // This is a re-load of the template after data has been changed (ie. import button clicked)
	    	templateForm.setTextFieldByName(FNAME, myPrefs.getString(FNAME, ""));
	    	templateForm.setTextFieldByName(LNAME, myPrefs.getString(LNAME, ""));
	    	templateForm.setTextFieldByName(EMAIL, myPrefs.getString(EMAIL, ""));
	    	templateForm.setTextFieldByName(JOBTITLE, myPrefs.getString(JOBTITLE, ""));
	    	templateForm.setTextFieldByName(COMPANY, myPrefs.getString(COMPANY, ""));
	    	templateForm.setTextFieldByName(PHONE, myPrefs.getString(PHONE, ""));
	    	templateForm.setTextFieldByName(TWITTER, myPrefs.getString(TWITTER, ""));
	    	templateForm.setTextFieldByName(FACEBOOK, myPrefs.getString(FACEBOOK, ""));
	    	templateForm.setTextFieldByName(LINKEDIN, myPrefs.getString(LINKEDIN, ""));
	    }
    }
    
    /**
     * Adds one legend entry per privacy type in use, always in the order public, friends-only,
     * private. Each parse fills the inner block before its enclosing block is parsed, so the inner
     * blocks must come first.
     */
    private void createIconLegend() {
		tpl.assign("LEGENDHEADER", SyncEngine.localizeString(activity, "Legend"));
		tpl.parse("main.item.legend.item.header");
		
		if (privacyTypes.contains(FIELD_PUBLIC)) {
        	tpl.assign("KEYTEXT", SyncEngine.localizeString(activity, "Public"));
        	tpl.assign("KEYATTR", FIELD_PUBLIC);
        	tpl.parse("main.item.legend.item.key");
		}
		
		if (privacyTypes.contains(FIELD_FRIENDS)) {
        	tpl.assign("KEYTEXT", SyncEngine.localizeString(activity, "Friends Only"));
        	tpl.assign("KEYATTR", FIELD_FRIENDS);
        	tpl.parse("main.item.legend.item.key");
		}
		
		if (privacyTypes.contains(FIELD_PRIVATE)) {
        	tpl.assign("KEYTEXT", SyncEngine.localizeString(activity, "Private"));
        	tpl.assign("KEYATTR", FIELD_PRIVATE);
        	tpl.parse("main.item.legend.item.key");
		}
		
		tpl.parse("main.item.legend.item");
        tpl.parse("main.item.legend");
		tpl.parse("main.item");
    }

    /**
     * Overload with no extra attributes; ATTR is then set to an empty string.
     */
    private void createStaticField(String fieldName, String caption, String value, boolean required) {
    	createStaticField(fieldName, caption, value, null, required);
    }
    
	/**
	 * Fills fixed template variables derived from the field name: "first_name" gives FIRSTNAME,
	 * FIRSTNAMEPLACEHOLDER and FIRSTNAMEREQUIRED. ATTR is a single shared variable, overwritten by
	 * each call.
	 */
	private void createStaticField(String fieldName, String caption, String value, String attr, boolean required) {
		String field = fieldName.replaceAll("_", "").toUpperCase();
		
		tpl.assign(field + "PLACEHOLDER", getLabel(caption, required));
		tpl.assign(field, value);
		tpl.assign(field + "REQUIRED", Boolean.toString(required));
    	tpl.assign("ATTR", attr == null ? "" : attr);
    }
    
    /**
     * Example: "Email", required, gives "Email (Required)", with the suffix word localized.
     */
    private String getLabel(String text, boolean required) {
    	return required ? (text + " (" + SyncEngine.localizeString(ctx, "Required") + ")") : text;
    }
    
    /**
     * A null URI clears the picture and then still passes null to setProfilePicture; any other URI
     * is normalised with getPhotoPath first.
     */
    private void setImage(String imageURI) {
    	String setURI = imageURI;
    	if (setURI == null) {
    		profileInterface.clearProfilePicture();
    	} else {
    		setURI = getPhotoPath(activity,  imageURI);
    	}

    	profileInterface.setProfilePicture(setURI);
    }
    
    /**
     * Two questions are asked in a fixed order. requiredFieldCheck parks `save` and asks the page
     * whether the form is complete; if not, the required-field toast is shown. If it is,
     * saveChanges parks saveChangesAction and asks whether anything changed. A change bumps
     * VERSION and saves; no change only shows "Profile Saved" and writes nothing.
     */
    private void saveProfile(final Uri saveUri) {
    	final PausedAction saveChangesAction = new PausedAction() {
    		public void resume() {
    			SharedPreferences myPrefs = MyProfileFragment.getProfileData(ctx, isSharedProfile);
    			Editor prefsEditor = myPrefs.edit();
    			// Example: a stored version of 3 becomes 4; with no stored version it becomes 1.
    			prefsEditor.putInt(VERSION, myPrefs.getInt(VERSION, 0) + 1);
    			prefsEditor.commit();
    			saveAndExit(saveUri);
    		}
    		public void cancel() {
    			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Profile Saved"), Toast.LENGTH_SHORT).show();
    		}
    	};
    	
    	PausedAction save = new PausedAction() {
    		public void resume() {
    			// Answers from the page arrive on the WebView's JavaScript thread, so the next
    			// script call is moved back to the UI thread.
    			activity.runOnUiThread(new Runnable() {
    				public void run() {
    					saveChanges(saveChangesAction);
    				}
    			});
    		}
    		public void cancel() {
    			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "MyProfileRequiredError", "All required fields have not been filled in."), Toast.LENGTH_SHORT).show();
    		}
    	};
    	requiredFieldCheck(save);
    }
    
    
    /**
     * Writes the profile and shows a confirmation. When the fragment was opened from a treasure
     * hunt, it then opens the huntCode URI using the "code" and "hunt" arguments.
     */
    private void saveAndExit(Uri saveUri) {
    	save(saveUri);
    	Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Profile Saved"), Toast.LENGTH_SHORT).show();
    	
    	Bundle extras = getArguments();
    	if (extras != null) {
			if (extras.containsKey("treasureHunt")) {
				PanesURILauncher.launchUri(
						activity,
						Uri.parse(SyncEngine.urlscheme(activity) + "://huntCode?code=" + extras.getString("code")),
						extras.getString("hunt"),
						this
	    		);
			}
		}
    }
    
	/**
	 * Only one action is parked at a time, so a newer pause replaces any earlier one that has not
	 * been answered.
	 */
	private void requiredFieldCheck(PausedAction action) {
		actionController.pauseAction(action);
		this.templateForm.executeJavascript("Android.onCompleteCheck( Template.myProfileIsComplete() );");
	}
    
    private void saveChanges(PausedAction action) {
		actionController.pauseAction(action);
		this.templateForm.executeJavascript("Android.onSaveChanges( Template.myProfileHasChanged() );");
    }
    
    /**
     * Saves directly when the form asked to publish, the prompt was already shown, or there is no
     * show abbreviation. Otherwise it records that the prompt was shown and asks once: Yes saves
     * with publishing forced on and switches the form toggle, Not Now saves as submitted. The
     * dialog cannot be dismissed without choosing. Any exception here skips the save without a
     * message.
     */
    private void save(final Uri saveUri) {
    	SharedPreferences myPrefs = getProfileData(ctx, isSharedProfile);
    	boolean publishProfile;
    	boolean publishPromptDisplayed;
		try {
			publishProfile = TemplateForm.getQueryParams(saveUri.toString()).optBoolean("publish_profile", false);
			publishPromptDisplayed = myPrefs.getBoolean(PROFILE_SAVE_PROMPT_DISPLAYED, false);
			boolean isMSA = false;
			
			if (SyncEngine.abbreviation(activity) == null || SyncEngine.abbreviation(activity).isEmpty()) {
				isMSA = true;
			}
			
			if (publishProfile || publishPromptDisplayed || isMSA) {
				doSave(saveUri, false);
			} else { 
				Editor prefsEditor = myPrefs.edit();
				prefsEditor.putBoolean(PROFILE_SAVE_PROMPT_DISPLAYED, true);
				prefsEditor.commit();

				new AlertDialog.Builder(activity)
			    	.setTitle(SyncEngine.localizeString(activity, "myProfilePublishPromptTitle", "Publish Your Profile"))
			    	.setMessage(SyncEngine.localizeString(activity, "myProfilePublishPromptMessage", "Would you like your profile to appear in the networking list to engage with other users of the app?"))
			    	.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), 
			    			new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog,	int which) {
			    					activity.runOnUiThread(new Runnable() {
			    						public void run() {
					    					doSave(saveUri,true);
					    					templateForm.setToggleByName(PUBLISH_PROFILE, true);
			    						}
			    					});
			    				}
		    				}
	    			)
			    	.setNegativeButton(SyncEngine.localizeString(activity, "Not Now"),  
			    			new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog, int which) {
			    					doSave(saveUri,false);
			    				}
		    				}
	    			)
			    	.setCancelable(false)
			    	.create()
			    	.show();
			}
		} catch (Exception e1) {
		}
    }
    
    /**
     * Writes the submitted form into preferences. First name, last name and email are always
     * written. For other fields, with custom fields only the names present in the submission are
     * written; otherwise the six fixed fields are. The publish flag, picture, edited and dirty
     * flags follow, and are committed together. The change baseline is then reset, and the profile
     * is uploaded for the user's own profile or stats are synced for a shared one.
     */
    private void doSave(Uri saveUri, boolean forcePublish) {
    	SharedPreferences myPrefs = getProfileData(ctx, isSharedProfile);
    	final Editor prefsEditor = myPrefs.edit();
    	// Reset to false on every save.
    	prefsEditor.putBoolean("acceptedProfileSharing", false);

    	boolean publish = false;
		try {
			JSONObject params = TemplateForm.getQueryParams(saveUri.toString());
			prefsEditor.putString(FNAME, params.optString(FNAME));
			prefsEditor.putString(LNAME, params.optString(LNAME));
			prefsEditor.putString(EMAIL, params.optString(EMAIL));
	    	
			JSONObject show = SyncEngine.getShowRecord(ctx);
	    	if (show != null && show.has(CUSTOM_FIELDS_KEY)) {
		    	try {
		    		JSONArray fields = show.getJSONArray(CUSTOM_FIELDS_KEY);
		    		for (int i = 0; i < fields.length(); i++) {
		    			try {
		    				JSONObject field = fields.getJSONObject(i);
		    				String name = field.getString("name");
		        			if ("custom".equals(name)) {
		        				name = field.getString("custom_name");
		        			}
		        			
		    				if (params.has(name)) {
		    					Object value = params.opt(name);
		    					String values = null;
		    					// A multiselect with several choices arrives as a JSON array and
		    					// is stored comma-joined; a single choice arrives as a plain
		    					// string.
		    					if ("multiselect".equals(field.getString("type")) && !(value instanceof String)) {
			    					if (value != null) {
					    				JSONArray valuesArray = (JSONArray)value;
				    					values = jsonArrayToListString(valuesArray);
					    			}
		   						} else {
			   						values = (String)value;
		   						}
		    					
			    				prefsEditor.putString(name, values);
		    				}
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    			}
		    		}
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
	    	
	    	} else {
				prefsEditor.putString(JOBTITLE, params.optString(JOBTITLE));
				prefsEditor.putString(COMPANY, params.optString(COMPANY));
				prefsEditor.putString(PHONE, params.optString(PHONE));
				prefsEditor.putString(TWITTER, params.optString(TWITTER));
				prefsEditor.putString(FACEBOOK, params.optString(FACEBOOK));
				prefsEditor.putString(LINKEDIN, params.optString(LINKEDIN));
			} 
	    		    	
	    	// Publishing is on if the form toggle was set or the prompt's Yes forced it; otherwise
	    	// it is written as false.
	    	if (params.optBoolean(PUBLISH_PROFILE, false) || forcePublish)
				publish = true;
			prefsEditor.putBoolean(MyProfileFragment.PUBLISH_PROFILE, publish);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// When no picture is chosen, getPhotoPath returns null, and putString with null removes
		// the key.
		prefsEditor.putString(PROFILE_PICTURE, getPhotoPath(activity, profilePictureUri));
		prefsEditor.putBoolean(PROFILE_EDITED, true);
		prefsEditor.putBoolean(PROFILE_DIRTY, true);
		prefsEditor.commit();

		if (publish) {
			UserDatabase.logAction(activity, "Profile Published");
		}

		UserDatabase.logAction(activity, "Profile Saved");
    	
		updateInitialProfileData();
		
    	if (! isSharedProfile) {
			MessageCenterFragment.getInstance((PanesActivity)activity).loadProfileData();
    		new UploadUserDataTask(ctx, profilePictureUri).execute();
		} else {
			ShellUtils.syncStats(ctx, this, null);
		}
    }

	/**
	 * The page keeps a serialized copy of the form, which Template.myProfileHasChanged compares
	 * against when asked about unsaved changes.
	 */
	private void updateInitialProfileData() {
    	// Set a javascript variable on the webpage so when onBackPressed() is called, we can check to see if the form has changed in any way or not
		this.templateForm.executeUiJavascript(activity, "(function(){Template.initialFormJSON = JSON.stringify( $('form').serializeArray() );return true;})()");
	}

	/**
	 * Example: ["A","B","C"] becomes "A,B,C", and an empty array becomes "". A value that itself
	 * contains a comma comes back as two values when the string is split.
	 */
	private String jsonArrayToListString(JSONArray valuesArray) throws JSONException {
		StringBuilder valuesBuilder = new StringBuilder();
		for (int j = 0; j < valuesArray.length(); j++) {
			if (j > 0) { valuesBuilder.append(","); }
			valuesBuilder.append(valuesArray.getString(j));
		}
		
		return valuesBuilder.toString();
	}
	
    /**
     * Only URLs in the app's own scheme with the hosts submitForm, uploadPhoto or linkBadge are
     * handled here. Every other URL goes to the base class, whose answer is returned.
     */
    public boolean overrideUrl(WebView view, String turl) {
    	boolean override = true; // Override is by default, however, if nothing else is true it we just return super.shouldOverrideUrlLoading()
        Uri uri = Uri.parse(turl);

        String customScheme = SyncEngine.urlscheme(ctx);
        if (customScheme.equals(uri.getScheme()) == false) {
            override = super.shouldOverrideUrlLoading(view, turl);
        } else if (uri.getHost().equals("submitForm")) {
        	saveProfile(uri);
        } else if (uri.getHost().equals("uploadPhoto")) {
        	onPhotoClick();
        } else if (uri.getHost().equals("linkBadge")) {
        	linkAccount();
    	} else {
    		override = super.shouldOverrideUrlLoading(view, turl);
    	}
                
        return override;
    }
    
    /**
     * With a picture already set, asks whether to change, delete or cancel; Delete removes it
     * through SyncEngine, from this screen and from the stored profile. With no picture,
     * pictureSelection goes straight to the source chooser.
     */
    private void onPhotoClick() {
        if (profilePictureUri != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(SyncEngine.localizeString(ctx, "Profile Picture"));
            builder.setMessage(SyncEngine.localizeString(ctx, "You have already selected a profile picture. Would you like to pick a different picture, delete your picture, or cancel?"));
            builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
            builder.setNeutralButton(SyncEngine.localizeString(ctx, "Change"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    pickPicture();
                }
            });
            builder.setPositiveButton(SyncEngine.localizeString(ctx, "Delete"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                	SyncEngine.deleteProfilePicture(ctx);
                    profilePictureUri = null;
                    MyProfileFragment.getProfileData(ctx, isSharedProfile).edit().remove("FM_Profile_Picture").commit();
                    profileInterface.clearProfilePicture();
                }
            });
            builder.show();
        } else {
            pictureSelection();
        }
    }
    
    
    /**
     * Gallery and camera share request code 1001; the camera result carries a bitmap in the "data"
     * extra, which onPictureResult saves to a URI first.
     */
    public void pickPicture() {
    	((PanesActivity) activity).disableSplashScreen();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Image Source"));
        builder.setNeutralButton(SyncEngine.localizeString(activity, "Dismiss"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(SyncEngine.localizeString(activity, "Photo Library"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            	dialogInterface.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1001);
            }
        });

        PackageManager pm = activity.getPackageManager();
        // The camera option is offered only on devices that report a camera.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            builder.setNegativeButton(SyncEngine.localizeString(activity, "Camera"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                	dialogInterface.dismiss();
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(takePictureIntent, 1001);
                }
            });
        }
        builder.show();
    }

    /**
     * Same choice dialog as onPhotoClick; with no picture it opens the source chooser.
     */
    private void pictureSelection() {
        if (profilePictureUri != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		    builder.setTitle(SyncEngine.localizeString(ctx, "Profile Picture"));
		    builder.setMessage(SyncEngine.localizeString(ctx, "You have already selected a profile picture. Would you like to pick a different picture, delete your picture, or cancel?"));
		    builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
		    builder.setNeutralButton(SyncEngine.localizeString(ctx, "Change"), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialogInterface, int i) {
		        	pickPicture();
		        }
		    });
		    builder.setPositiveButton(SyncEngine.localizeString(ctx, "Delete"), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialogInterface, int i) {
		        	SyncEngine.deleteProfilePicture(ctx);
		            profilePictureUri = null;
		            MyProfileFragment.getProfileData(ctx, isSharedProfile).edit().remove("FM_Profile_Picture").commit();
		            profileInterface.clearProfilePicture();
		        }
		    });
		    builder.show();
        } else {
            pickPicture();
        }
    }
    
    /**
     * Asks for a badge number and last name, then sends a GET request to the portal's linkBadge
     * endpoint with the device id and both values URL-encoded. The request runs off the UI thread,
     * and the result is applied on the UI thread in onPostExecute.
     */
    private void linkAccount() {
    	final SharedPreferences myPrefs = getProfileData(ctx, isSharedProfile);
    	final Editor prefsEditor = myPrefs.edit();
    	
        LayoutInflater factory = LayoutInflater.from(ctx);
        final View textEntryView = factory.inflate(R.layout.link_badge_dialog, null);
        final TextView badgeField = (TextView)textEntryView.findViewById(R.id.badge);
        final TextView lastNameField = (TextView)textEntryView.findViewById(R.id.last_name);

        new AlertDialog.Builder(ctx)
            .setTitle("Link Account")
            .setView(textEntryView)
            .setPositiveButton("Link", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    		        String badge = badgeField.getText().toString();
    		        String lastName = lastNameField.getText().toString();

    		        final String url = ctx.getString(R.string.server_portal_url) + "/" + SyncEngine.abbreviation(ctx) + "/linkBadge?device_id=" + SyncEngine.getDeviceId(activity) + "&badge=" + Uri.encode(badge) + "&lastName=" + Uri.encode(lastName);
    		        new AsyncTask<Void, Void, JSONObject>() {
    		        protected JSONObject doInBackground(Void... params) {
    				JSONObject obj = null;
    				try {
    					HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
    					connection.setConnectTimeout(30000);
    					connection.setReadTimeout(60000);
    					connection.setRequestMethod("GET");
    					connection.addRequestProperty("Content-Type", "application/json");
    					connection.setDoInput(true);
    					connection.connect();
    					StringBuilder response = new StringBuilder();
    					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
    					String line = null;
    		    		// The reader is closed nowhere; it is read line by line to the end, and
    		    		// any network or parse failure leaves obj null.
    		    		while ((line = reader.readLine()) != null) { response.append(line + "\n"); }
    		    		obj = new JSONObject(response.toString());
    				} catch (Exception e) {}
    				return obj;
    		        }
    		        protected void onPostExecute(JSONObject obj) {
    				// Anything but an explicit "error": false counts as a failure, so a missing
    				// flag or no response shows the error dialog.
    				boolean error = obj == null || obj.optBoolean("error", true);

    		    	// The server profile is applied only while the user has never saved the form;
    		    	// after a save the link succeeds but nothing is overwritten.
    		    	if (! error && ! myPrefs.getBoolean("profile_edited", false)) {
    		    		try {
    		    			JSONObject profile = obj.getJSONObject("profile");
	    		    		prefsEditor.putString("first_name", profile.optString("first_name", ""));
	    		    		prefsEditor.putString("last_name", profile.optString("last_name", ""));
	    		    		prefsEditor.putString("email", profile.optString("email", ""));
	    		    		// With custom fields on the user's own profile, only name and email
	    		    		// are taken from the server.
	    		    		if (isSharedProfile || ! SyncEngine.getShowRecord(ctx).has(CUSTOM_FIELDS_KEY)) {
		    		    		prefsEditor.putString("title", profile.optString("title", ""));
		    		    		prefsEditor.putString("company", profile.optString("company", ""));
		    		    		prefsEditor.putString("phone", profile.optString("phone", ""));
		    		    		prefsEditor.putString("twitter_profile", profile.optString("twitter_profile", ""));
		    		    		prefsEditor.putString("facebook_profile", profile.optString("facebook_profile", ""));
		    		    		prefsEditor.putString("linkedin_profile", profile.optString("linkedin_profile", ""));
	    		    		}
	    		    		// The server's version replaces the local counter, defaulting to 1.
	    		    		prefsEditor.putInt(VERSION, profile.optInt("version", 1));
	    		    		prefsEditor.commit();
    		    		} catch (JSONException e) {
    		    			e.printStackTrace();
    		    			showError();
    		    		}
    		    	} else {
    		    		showError();
    		    	}
    		        }
    		        }.execute();
    			}
    		})
            .setNegativeButton("Cancel", null)
    		.create()
    		.show();
    }
    
	private void showError() {
		new AlertDialog.Builder(ctx)
			.setTitle(SyncEngine.localizeString(ctx, "Error"))
			.setMessage(SyncEngine.localizeString(ctx, "Your badge could not be linked. Please re-check your settings and try again."))
			.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
			.create()
			.show();
	}

	/**
	 * Queries the DATA column for the current picture URI; it is started from the Use button in
	 * onPictureResult.
	 */
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Uri imageUri = Uri.parse(profilePictureUri);
        CursorLoader cursorLoader = new CursorLoader(
                ctx,
                imageUri,
                projection,
                null,
                null,
                null);
        return cursorLoader;
    }

    /**
     * The preview is set from profilePictureUri in both branches; because that value already went
     * through getPhotoPath, normalising it again leaves it unchanged.
     */
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if(cursor != null){
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            cursor.getString(columnIndex);
        } else { 
            //picture was from a different medium (such as downloads)
            Uri imageUri = Uri.parse(profilePictureUri);
            imageUri.getPath();
        }

        String imagePath = getPhotoPath(ctx, profilePictureUri);
        setImage(imagePath);
    }

    public void onLoaderReset(Loader<Cursor> cursorLoader) {}
	    
    /**
     * Bridge exposed to the page, which the executed scripts address as Android; its methods run
     * on the WebView's JavaScript thread and pass each answer to the fragment.
     */
    private class MyProfileWebInterface {
        Context ctx;
         
        public MyProfileWebInterface(Context ctx) {
            this.ctx = ctx;
        }
        
        @JavascriptInterface
        public void onCompleteCheck(boolean isComplete) { 
        	MyProfileFragment.this.onCompleteCheck(isComplete);
        }
        @JavascriptInterface
        public void hasProfileChanged(boolean hasChanged) { 
        	MyProfileFragment.this.hasProfileChanged(hasChanged);
        }
        
        @JavascriptInterface
        public void onSaveChanges(boolean hasChanged){
        	MyProfileFragment.this.onSaveChanges(hasChanged);
        }
    }
    
    
    /**
     * Resolves the action parked by requiredFieldCheck.
     */
    private void onCompleteCheck(boolean isComplete) {
		if (isComplete) {
			actionController.continueAction();
		} else {
			actionController.cancelAction();
		}
    }
    
    /**
     * A new or removed picture counts as a change even when the form text is unchanged. A missing
     * picture on either side compares as "", so having no picture before and none after counts as
     * no change.
     */
    private void onSaveChanges(boolean hasChanges) {
    	String oldPictureLocation = MyProfileFragment.getProfileData(ctx, isSharedProfile).getString("FM_Profile_Picture", "");
    	String newPictureLocation = MyProfileFragment.getPhotoPath(activity, profilePictureUri);
    	if (newPictureLocation == null) {
    		newPictureLocation = "";
    	}
    	
    	if (oldPictureLocation.equals(newPictureLocation) && hasChanges == false) {
    		actionController.cancelAction();
    	} else {
    		actionController.continueAction();
    	}
    }

    /**
     * Default no-op hooks; subclasses override the outcome they care about.
     */
    private class PausedAction {
    	public void resume() {}
    	public void cancel() {}
    }
    
    /**
     * Holds the last parked action. Resume and cancel leave the slot set, so it is replaced only
     * by the next pauseAction.
     */
    private class ActionController {
    	PausedAction pausedAction = null;
 		
     	private void pauseAction(PausedAction action) {
     		pausedAction = action;
     	}
     	
		private void continueAction() {
			if (pausedAction != null) {
				pausedAction.resume();
			}
		}
		
		private void cancelAction() {
			if (pausedAction != null) {
				pausedAction.cancel();
			}
		}
    }
    
    /**
     * Uploads the picture and stores its raw location, then reports the profile as updated. The
     * outer fragment's isSharedProfile is read when the task runs, and the task does nothing for a
     * shared profile.
     */
    private class UploadUserDataTask extends AsyncTask<Void, Void, Void> {
        Context ctx;
        String profilePictureUri;

        public UploadUserDataTask(Context ctx, String profilePictureUri) {
            this.ctx = ctx;
            this.profilePictureUri = profilePictureUri;
        }

        @Override
        protected Void doInBackground(Void... params) {
        	if (! isSharedProfile) {
                if (profilePictureUri != null) {
                    SyncEngine.uploadProfilePicture(ctx, Uri.parse(getPhotoPath(ctx, profilePictureUri)));
                    Context ctx = this.ctx;
                    FlexibleActionBarActivity activity = MyProfileFragment.this.activity;
                    SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
                    Editor prefsEditor = myPrefs.edit();
                    prefsEditor.putString("FM_Profile_Picture",profilePictureUri);
                    prefsEditor.commit();
                }

                SyncEngine.userInfoUpdated(ctx, false);
			}

			return null;
        }
    }
    
    /**
     * Setup is split across threads. onPreExecute creates the interface, reads the arguments,
     * template and form on the UI thread. doInBackground works out the feature flags, fills and
     * parses the template. onPostExecute loads the HTML and rebuilds the action bar.
     */
    private class InitializeMyProfileTask extends AsyncTask<Void, Void, String> {
    	protected void onPreExecute() {
    		setActionBarTitle(SyncEngine.localizeString(activity, "My Profile"));

    		profileInterface = new MyProfileInterface(activity, webView);

    		Bundle args = getArguments();
    		if (args != null) {
    			// Must be set before doInBackground, because the feature flags and the choice of
    			// preference store depend on it.
    			isSharedProfile = args.getBoolean("sharedProfile", false);
    		}
    		
    		ctx = activity;
			actionController = new ActionController();
    		
			privacyTypes = new ArrayList<String>();
			tpl = FMTemplateTheme.getTemplate(ctx, CAPTION_CONTEXT, "my_profile", null);
			
			templateForm = new TemplateForm(activity, tpl);
			templateForm.setWebview(webView);
			// The bridge must be attached before the HTML loads, so the page's answers have
			// somewhere to go.
			templateForm.setJavascriptInterface(new MyProfileWebInterface(ctx));
			MyProfileFragment.this.setURLListener(MyProfileFragment.this);
    	}

    	protected String doInBackground(Void... unused) {
    		huntEnabled = (! isSharedProfile && MyProfileFragment.treasureHuntsEnabled(ctx));
			leadsEnabled = SyncEngine.isFeatureEnabled(ctx, "leads", false);

			populate();
      	    
            return(finishParsingTemplate(tpl));
    	}

    	/**
    	 * A null base URL is used, so the page's links rely on the custom scheme routed through
    	 * overrideUrl.
    	 */
    	public void onPostExecute(String results) {
            webView.loadDataWithBaseURL(null, results, "text/html", "UTF-8", null);
            rebuildActionBarMenuItems();
    		templateForm.setTemplateLoaded(activity);
    	}
    }
    
    /**
     * Builds the list of import sources allowed by the feature flags; a shared profile can offer
     * only Contacts. After the overwrite warning, a single source starts at once, several open a
     * chooser, and with none nothing is shown.
     */
    public void importContact() {
    	final ArrayList<String> importOptions = new ArrayList<String>();

    	if ((isSharedProfile && SyncEngine.isFeatureEnabled(ctx, "MSAImportfromContacts", true)) || (! isSharedProfile && SyncEngine.isFeatureEnabled(ctx, "importContactToProfile", true))) {
    	    importOptions.add(SyncEngine.localizeString(ctx, "Contacts"));
    	}

    	if (! isSharedProfile) {
    		if (SyncEngine.isFeatureEnabled(ctx, "importFacebookToProfile", false)) {
    	    	importOptions.add(SyncEngine.localizeString(ctx, "Facebook"));
    		}

    		if (SyncEngine.isFeatureEnabled(ctx, "importLinkedInToProfile", true)) {
    			importOptions.add(SyncEngine.localizeString(ctx, "Linkedin"));
    		}
    	}

    	if (importOptions.size() == 0) {
    		return;
    	}
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(SyncEngine.localizeString(ctx, "Import Profile"));
        builder.setMessage(SyncEngine.localizeString(ctx, "profileImportWarning", "Importing will overwrite unsaved changes. Are you sure you want to continue?"));
        builder.setPositiveButton(SyncEngine.localizeString(ctx, "Import Profile"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (importOptions.size() == 1) {
					doImportAction(importOptions.get(0));
				} else {
					String[] values = importOptions.toArray(new String[importOptions.size()]);
					showImportSelectionDialog(values);
				}
			}

        });
        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

        builder.show();
    }
    
    private void showImportSelectionDialog(final String[] items)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	builder.setTitle(SyncEngine.localizeString(ctx, "Import From"));
    	builder.setNegativeButton(SyncEngine.localizeString(ctx,"Cancel"), new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	});
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialogInterface, int id)
    		{
    			// Ignores positions outside the item list.
    			if (items.length != 0 && id >= 0 && id < items.length) {
    				String actionName = items[id];
    				
    				doImportAction(actionName);
    			}
    		}
    	
    	});
    	builder.show();
    }
    
    /**
     * Sources are matched by their localized labels, so these strings must match the ones added in
     * importContact.
     */
    private void doImportAction(String actionName) {
    	if (activity instanceof PanesActivity) {
    		((PanesActivity)activity).disableSplashScreen();
    	}
		if (SyncEngine.localizeString(ctx,"Contacts").equals(actionName)) {
			importFromContacts();
		} else if (SyncEngine.localizeString(ctx,"Facebook").equals(actionName)) {
			facebookLogin();
		} else if (SyncEngine.localizeString(ctx,"Linkedin").equals(actionName)) {
			linkedinImport();
		}
    }
    
	private void importFromContacts() {
		Intent contactPickerIntent = mContactAbstractor.getPickContactIntent();
	    startActivityForResult(contactPickerIntent, 1002);
	}
	
	/**
	 * An existing Facebook link is logged out first, so the login activity runs a fresh sign-in.
	 */
	private void facebookLogin() {
		if (FacebookLogin.isLinked(ctx)) {
			FacebookLogin.callFacebookLogout(ctx);
		}
		
		startActivityForResult(new Intent(ctx, FacebookLogin.class), 1003);
	}
	
	private void linkedinImport() {
		Intent i = new Intent(ctx, LinkedinLogin.class);
		startActivityForResult(i, 1004);
	}
    
	/**
	 * Picture and contact results are used only on RESULT_OK; the Facebook and LinkedIn handlers
	 * receive every result code so they can report failures.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
			onPictureResult(data);
    	} else if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
    		onPickContactResult(data);
		} else if (requestCode == 1003) {
			onFacbookImportResult(resultCode, data);
		}  else if (requestCode == 1004) {
			onLinkedInImportResult(resultCode);
		}
    }
	
	/**
	 * Takes the picked URI, or saves a camera bitmap to get one, then decodes a reduced preview:
	 * first the size only, then a sampled decode. It shows the preview with Use, Change and
	 * Cancel. Use applies any EXIF rotation on a background thread, stores the result in
	 * profilePictureUri and starts loader 0, whose onLoadFinished shows the picture in the page.
	 */
	private void onPictureResult(Intent data) {
    	try {
    		final Uri selectedImage = Uri.parse(getPhotoPath(activity, (data.getData() != null ? data.getData() : getImageUri(activity, (Bitmap) data.getExtras().get("data"))).toString()));
    		Bitmap temp = null;
    		
    		BitmapFactory.Options options= new BitmapFactory.Options();
    		options.inPurgeable = true;
    		options.inInputShareable = true;
    		// With bounds-only decoding, the first decode reads just outHeight and outWidth
    		// without allocating pixels.
    		options.inJustDecodeBounds = true;
			System.gc();

    		// Images whose URI contains '#' are left to the image loader below
			if (! selectedImage.toString().contains("#")) {
	    		InputStream is = ctx.getContentResolver().openInputStream(selectedImage);
	    		
	    		BitmapFactory.decodeStream(is, null, options);
		    	// The sample is the longest edge divided by 300, rounded, then raised to the next
		    	// even number if odd. Examples: 1200x900 gives 4; 900x500 gives 3, raised to 4;
		    	// 400x200 gives 1, raised to 2. An image within 300 pixels is decoded at full
		    	// size.
		    	int scale=0;
		    	if(options.outHeight > PROFILE_PIC_MAX_SIZE || options.outWidth > PROFILE_PIC_MAX_SIZE){
		    		float originalScale =  (float)(Math.max(options.outHeight, options.outWidth))/(float)(PROFILE_PIC_MAX_SIZE);
		    		scale=Math.round(originalScale);
		    		if(scale%2 != 0){
		    			scale++;
		    		}
		    	}else{
		    		scale=0;
		    	}
		   		try {
			    	BitmapFactory.Options opts = new BitmapFactory.Options();
			    	is = ctx.getContentResolver().openInputStream(selectedImage);
			    	if (scale > 1) {
			    		opts.inSampleSize = scale;
			    	}
			    	// An OutOfMemoryError here leaves temp null, and the image loader below then
			    	// shows the picture instead.
			    	temp = BitmapFactory.decodeStream(is, null, opts);
		   		} catch (OutOfMemoryError e1) {
		   			e1.printStackTrace();
		   			Rollbar.reportException(e1);
		   		}
			}

	    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	        builder.setTitle(SyncEngine.localizeString(ctx, "Profile Picture"));
			boolean useImageLoader = true;
	        ImageView imageView = new ImageView(ctx);
	        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
	        if (temp != null) {
				try {
					// The sampled bitmap is scaled to at most 300 pixels and rotated for display;
					// any failure falls back to the image loader.
					Bitmap profileBitmap = Utils.autoRotateBitmap(ctx, Utils.scaleImage(temp, (float) PROFILE_PIC_MAX_SIZE), selectedImage);		
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageView.setImageBitmap(profileBitmap);
					useImageLoader = false;
				} catch (OutOfMemoryError merr) {
					merr.printStackTrace();
					Rollbar.reportException(merr);
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}
			}

			if (useImageLoader == true) {
				// Just use the imageLoader as a back up incase the above fails
				ImageLoader imageLoader = ImageLoader.getInstance();
				// The loader is initialised with the default configuration each time a fallback
				// preview is shown.
				imageLoader.init(ImageLoaderConfiguration.createDefault(activity));			
			    DisplayImageOptions options2 = ListUtils.getListDisplayImageOptions();

				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageLoader.displayImage(getPhotoPath(ctx, selectedImage.toString()), imageView, options2);
			}
			
	        builder.setView(imageView);
	        builder.setPositiveButton(SyncEngine.localizeString(ctx, "Use"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialogInterface, int i) {
					new AsyncTask<Void, Void, Void>() {
						public void onPreExecute() {
							showProgressDialog();
						}
						
						public Void doInBackground(Void ... params) {
				    		String imagePath = selectedImage.toString();

				    		int rotation = Utils.getRotationForImage(ctx, selectedImage);
				    		if (rotation != 0) {
				    			Uri path = Utils.applyExifRotation(ctx, selectedImage);
				    			if (path != null) {
				    				imagePath = path.toString();
				    			}
				    		}
				        	
				        	// Written on the background thread; the loader started in
				        	// onPostExecute reads it afterwards.
				        	profilePictureUri = getPhotoPath(ctx, imagePath);
							return null;
						}
						
						public void onPostExecute(Void param) {
							if (loaderInitialized == false) {
								loaderInitialized = true;
								activity.getSupportLoaderManager().initLoader(0, null, MyProfileFragment.this);
							} else {
								activity.getSupportLoaderManager().restartLoader(0, null, MyProfileFragment.this);
							}
							dismissProgressDialog();
						}
					}.execute();
	            }
	        });
	        builder.setNeutralButton(SyncEngine.localizeString(ctx, "Change"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialogInterface, int i) {
	                pickPicture();
	            }
	        });
	        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
	        builder.show();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    
    /**
     * Copies the picked contact into the profile. The display name is split on whitespace into
     * first and last name, so "Mary Ann Lee" gives first "Mary" and last "Ann", and "Lee" is
     * dropped. Email, phone, company and title are written only when the contact has them. A
     * contact photo is saved and its URI stored. Nothing happens when the contact has no display
     * name.
     */
    private void onPickContactResult(Intent data) {
    	UserDatabase.logAction(ctx, "Contact Profile Import");
        ContentResolver cr = activity.getContentResolver();
        ContactInfo contactInfo = mContactAbstractor.loadContact(cr, data.getData());
    	if (contactInfo.getDisplayName() != null) {
    		SharedPreferences myPrefs = getProfileData(ctx, isSharedProfile);
    		Editor prefsEditor = myPrefs.edit();
            String[] fullName = contactInfo.getDisplayName().split("\\s+");
            if (fullName.length > 0 && fullName[0] != null) {
            	prefsEditor.putString(FNAME, fullName[0]);//first
            }
            if (fullName.length > 1 && fullName[1] != null) {
            	prefsEditor.putString(LNAME, fullName[1]);//last
            }
        	if (contactInfo.getEmailAddress() != null && contactInfo.getEmailAddress().length() > 0) {
            	prefsEditor.putString(EMAIL, contactInfo.getEmailAddress());
            }
        	if (contactInfo.getPhoneNumber() != null && contactInfo.getPhoneNumber().length() > 0) {
            	prefsEditor.putString(PHONE, contactInfo.getPhoneNumber());
            }
        	if (contactInfo.getCompany() != null && contactInfo.getCompany().length() > 0) {
            	prefsEditor.putString(COMPANY, contactInfo.getCompany());
            }
        	if (contactInfo.getTitle() != null && contactInfo.getTitle().length() > 0) {
            	prefsEditor.putString(JOBTITLE, contactInfo.getTitle());
            }
        	try {
				long id = getContactId(data);
				if (id > -1) {
					Bitmap bmp = loadContactPhoto(cr, id);

					if (bmp != null) {
						Uri image = getImageUri(activity, bmp);
						String path = image.toString();
						prefsEditor.putString(PROFILE_PICTURE, path);
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			
        	prefsEditor.commit();
        	importSave();
    	}	
	}
    
    /**
     * Takes the text after the last "/" of the contact URI, so ".../contacts/42" gives 42. Returns
     * -1 when there is no slash; a non-numeric tail throws NumberFormatException, which the caller
     * catches.
     */
    private long getContactId(Intent data) {
    	long contactId = -1;
    	String contact = data.getDataString();
    	for (int i = contact.length() - 1; i >= 0; i--) {
    		if (contact.charAt(i) == '/') {
    			contactId = Long.parseLong(contact.substring(i + 1, contact.length()));
    			break;
    		}
    	}
    	
    	return contactId;
    }
    
	/**
	 * Returns null when the contact has no photo.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long  id) {
	    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
	    if (input == null) {
			return null;
	    }
	        
	    return BitmapFactory.decodeStream(input);
	}

	/**
	 * After an import has been committed, uploads the profile, refreshes the message center when
	 * it exists and refreshes the form's values.
	 */
	private void importSave() {
		try {
	    	loadProfilePicture();
	    	new MyProfileFragment.UploadUserDataTask(ctx, profilePictureUri).execute();
			MessageCenterFragment mc = MessageCenterFragment.getInstance((PanesActivity)activity);
			if (mc != null) {
	    		mc.loadProfileData();
			}
	    	repopulate();
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}
    }

	/**
	 * Updates the picture and the values of existing inputs, then resets the change baseline, so
	 * the imported values count as unchanged when the user goes back.
	 */
	private void repopulate() {
    	loadProfilePicture();
        setImage(getPhotoPath(ctx, profilePictureUri));
		loadFields(true);
		updateInitialProfileData();
    }

    /**
     * Fills only fixed fields whose stored value is missing or empty, but always overwrites the
     * Facebook URL. The picture is fetched separately by importFbPicture. A cancelled login is
     * silent; other non-OK results show an error toast.
     */
    private void onFacbookImportResult(int resultCode, Intent data) {
		FlexibleActionBarActivity activity = this.activity;
	    if (resultCode == Activity.RESULT_OK){
	    	UserDatabase.logAction(ctx, "Facebook Profile Import");
			try {
				JSONObject fbProfile = new JSONObject(data.getStringExtra("fb_profile"));
				SharedPreferences myPrefs = getProfileData(ctx, isSharedProfile);
				Editor prefsEditor = myPrefs.edit();
				if (! myPrefs.contains(FNAME) || myPrefs.getString(FNAME, "").length() == 0) {
					prefsEditor.putString(FNAME, fbProfile.optString("fb_first_name")); //first
				}
				if (! myPrefs.contains(LNAME) || myPrefs.getString(LNAME, "").length() == 0) {
					prefsEditor.putString(LNAME, fbProfile.optString("fb_last_name")); //last
				}
				if (! myPrefs.contains(EMAIL) || myPrefs.getString(EMAIL, "").length() == 0) {
					prefsEditor.putString(EMAIL, fbProfile.optString("fb_email"));
				}
				if (! myPrefs.contains(COMPANY) || myPrefs.getString(COMPANY, "").length() == 0) {
					prefsEditor.putString(COMPANY, fbProfile.optString("fb_company"));
				}
				if (! myPrefs.contains(JOBTITLE) || myPrefs.getString(JOBTITLE, "").length() == 0) {
					prefsEditor.putString(JOBTITLE, fbProfile.optString("fb_title"));
				}
				if (fbProfile.has("fb_id")) {
					importFbPicture(fbProfile.getString("fb_id"));
				}
				if (fbProfile.has("fb_url")) {
					prefsEditor.putString(FACEBOOK, fbProfile.optString("fb_url"));
				}
		    	JSONObject show = SyncEngine.getShowRecord(ctx);
		    	if (show.has(CUSTOM_FIELDS_KEY)) {
		    		JSONArray fields = show.optJSONArray(CUSTOM_FIELDS_KEY);
		    		for (int i = 0; i < fields.length(); i++) {
		    			try {
		    				JSONObject field = fields.getJSONObject(i);
		    				String name = field.optString("name");
		    				if (name.equals("custom")) {
		    					name = field.optString("custom_name");
		    				}
		    				
		    				// Custom fields are filled only when their key is absent, so a key
		    				// stored with an empty value is kept, unlike the fixed fields above.
		    				if (! myPrefs.contains(name)) {
		    					String type = field.optString("type");
		    					if (! "separator".equals(type)) {
		    						if (fbProfile.has(name)) {
		    							if (! "multiselect".equals(type)) {
		    								String value = fbProfile.optString(name);
					    					if (value != null) {
						    					prefsEditor.putString(name, value);
					    					}
		    							} else {
		    								JSONArray values = fbProfile.optJSONArray(name);
					    					if (values != null) {
					    						// Multiselect values from Facebook are stored
					    						// comma-joined, as doSave stores them.
					    						String value = jsonArrayToListString(values);
						    					prefsEditor.putString(name, value);
					    					}
		    							}
		    						}
		    					}
		    				}
		    			} catch (JSONException e) {
	   					}
	    			}
	    		} 
				prefsEditor.commit();
				importSave();
			} catch (Exception e){
				e.printStackTrace();
			}
		} else if (resultCode != Activity.RESULT_CANCELED) {
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error importing Facebook profile"), Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * Downloads a 500x500 profile image by Facebook id on a background thread. The result is
     * applied only if the fragment is still attached and its activity is neither finishing nor
     * changing configuration, then it is stored and shown in the page.
     */
    private void importFbPicture(String facebookId){
  	  final String userFacebookId = facebookId;
  	  new AsyncTask<Void, Void, Bitmap>(){

          @Override
          protected Bitmap doInBackground(Void... params) {
              Bitmap bitmap=null;
              if(userFacebookId == null)
                  bitmap = null;
              else {
	              String imageUrl = String.format("https://graph.facebook.com/%s/picture?width=500&height=500", userFacebookId);
	              try {
	                  InputStream inputStream = new URL(imageUrl).openStream();
	                  bitmap = BitmapFactory.decodeStream(inputStream);
	                  inputStream.close();
	              } catch (Exception e) {
	            	  e.printStackTrace();
	                  bitmap=null;
	              }
              }
              return bitmap;
          }
          @Override
          protected void onPostExecute(Bitmap bitmap){
        	  if(bitmap != null && ! activity.isChangingConfigurations() && ! activity.isFinishing() && isAdded()){
        		  Uri image = getImageUri(activity, bitmap);
        		  if (image != null) {
	        		  profilePictureUri = getPhotoPath(ctx, image.toString());
	        		  if(profilePictureUri != null){
	        			  SharedPreferences myPrefs = getProfileData(ctx, isSharedProfile);
	        			  Editor prefsEditor = myPrefs.edit();
	        			  prefsEditor.putString(PROFILE_PICTURE, profilePictureUri);
	        			  prefsEditor.commit();
	        			  setImage(profilePictureUri);
	        		  }
        		  }
        	  }
          }
      }.execute();   
    }
    
    /**
     * Used for camera, contact and Facebook bitmaps alike, all saved under the label "FBProfile".
     */
    public Uri getImageUri( Context inContext, Bitmap inImage) {
    	return Utils.getImageUri(inContext, inImage, "FBProfile");
    }
    
	/**
	 * On success only the form is refreshed from preferences; any other result, including a
	 * cancel, shows an error toast.
	 */
	private void onLinkedInImportResult(int resultCode) {
		FlexibleActionBarActivity activity = this.activity;
    	if (resultCode == Activity.RESULT_OK){
    		UserDatabase.logAction(ctx, "Linkedin Profile Import");
			repopulate();
	    } else {
	        Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error importing Linkedin profile"), Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * The shared profile comes from the shell's preference store and the user's own profile from
	 * "FM_Profile".
	 */
	public static SharedPreferences getProfileData(Context ctx, boolean sharedProfile) {
		return sharedProfile ? ShellUtils.getShellSharedPreferences(ctx, "FM_Shared_Profile", Context.MODE_PRIVATE) : ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE); 
	}

	/**
	 * The back press is answered asynchronously: the page reports through hasProfileChanged, which
	 * either confirms with the user or leaves the screen.
	 */
	public void onBackPressed(boolean hardwarePressed) {
		this.templateForm.executeJavascript("Android.hasProfileChanged( Template.myProfileHasChanged() );");
    }
	
    /**
     * Leaves at once when nothing changed; otherwise leaves only if the user confirms dropping the
     * changes.
     */
    public void hasProfileChanged(boolean hasChanged) {
    	if (hasChanged) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    		builder.setTitle(SyncEngine.localizeString(activity, "Profile Modified"));
    		builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to cancel your changes to the profile?"));
    		builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"),
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.dismiss();
    						popLastFragment();
    					}
    				}
    		);

    		builder.setNegativeButton(SyncEngine.localizeString(activity, "No"),
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.dismiss();
    					}
    				}
    		);
    		builder.setCancelable(true);
    		builder.show();
    	} else {
    		popLastFragment();
    	}

    }
    
	/**
	 * Returns a new list of the nine fixed field names, in the same order that loadDefaultFields
	 * builds them.
	 */
	public static List<String> getStaticFieldNames() {
		List<String> staticFields = new ArrayList<String>();
		staticFields.add(FNAME);
		staticFields.add(LNAME);
		staticFields.add(EMAIL);
		staticFields.add(JOBTITLE);
		staticFields.add(COMPANY);
		staticFields.add(PHONE);
		staticFields.add(TWITTER);
		staticFields.add(FACEBOOK);
		staticFields.add(LINKEDIN);
		
		return staticFields;
	}
}
