/*
 * Routes a URI to the screen, dialog or action that handles it, with launchUri as the one entry
 * point. For the app's own scheme it turns the host (in most cases) and each path segment into an
 * ordered list of route parts and reads the query parameters once. It then walks the parts, and
 * each part either returns early after its own work (unlock, dialog, database write, network call,
 * relaunch with a rewritten URI) or leaves an intent that is started at the end of that iteration.
 * Any other scheme goes to the shell, the video player, the browser after a connectivity check, or
 * whatever installed app accepts ACTION_VIEW. onCreate lets this activity receive a URI from
 * outside, forward it and close at once.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This class takes in a URI and launches the corresponding Action/other handler
 * This single entry point is useful for centralizing the logic that maps a URI to an Activity/other handler
 */
public class FMUriLauncher extends FragmentActivity {

    private static boolean finished = true;
    /**
     * Overload for callers with no secondary id. It passes null, which then flows unchanged into
     * every recursive call, UserDatabase.logUrl and PanesURILauncher.
     */
    public static void launchUri(final Context ctx, Uri uri){
        launchUri(ctx, uri, null);
    }
	/**
	 * secondaryId is only passed through to other routing calls. Some routes (handout and product
	 * QR leads) cast ctx to Activity, so those routes need an Activity context.
	 */
	public static void launchUri(final Context ctx, Uri uri, final String secondaryId) {
		// A null URI is ignored silently, and nothing is shown to the user. This is also where a
		// logUrl or beacon relaunch ends if it produces no URI.
		if (uri == null) {
			return;
		}
		// Only URIs in the app's own scheme take the route-part path below. A URI with no scheme,
		// or any other scheme, falls to the outer else branch.
		if(uri.getScheme() != null && uri.getScheme().equals(SyncEngine.urlscheme(ctx))) {
			// A logUrl host is resolved by UserDatabase.logUrl into another URI, and that URI is
			// routed again from the top. Nothing below runs for the logUrl URI itself.
			if(uri.getHost().equals("logUrl")){
				launchUri(ctx, UserDatabase.logUrl(ctx, uri, secondaryId), secondaryId);
				return;
			}
			// Route parts in order. Every entry is matched against the route names in the loop
			// below, so one URI can trigger several routes.
			ArrayList<String> url = new ArrayList<String>();
			
			//The host is only a part of the path unless it is the shell's own slug scheme and abbreviation
			if(SyncEngine.slug(ctx).length() <= 0 || !(SyncEngine.slug(ctx).equals(uri.getScheme()) 
				&& SyncEngine.abbreviation(ctx).equals(uri.getHost()))){
				// Example: the scheme equals both urlscheme and a non-empty slug, and the host
				// equals the abbreviation. Then the host is dropped and only the path segments are
				// routed. With an empty slug, the host is always the first route part.
				url.add(uri.getHost());
			}
			url.addAll(uri.getPathSegments());
			// One shared map for all parts. Some branches write into it (video details, code,
			// survey), so a later part sees what an earlier one put there.
			HashMap<String, String> parameters = Utils.getUriParameters(ctx, uri);
			
			
			// A beacon alert is marked read, and then the URL embedded between ibeaconalerturl=
			// and &ibeaconalertid= is cut from the raw URI text and routed. For example,
			// ...?ibeaconalerturl=X&ibeaconalertid=7 launches X. If the marker is missing, the
			// array index exception is caught and printed, and nothing is launched.
			if(parameters.containsKey("ibeaconalertid")){
				IBeaconManger.markBeaconAlertRead(ctx, parameters);
				try{
					// The embedded URL is taken from the undecoded URI string, so it is relaunched
					// exactly as it was written in the outer link.
					launchUri(ctx, Uri.parse(uri.toString().split("ibeaconalerturl=")[1].split("&ibeaconalertid=")[0]));
				}catch(Exception e){e.printStackTrace();}
				
				return;
			}
			
			if (!url.isEmpty() && url.get(0).contains("friendCode=")) {
				//The friend code arrived inside the first part instead of as a parameter
				url.set(0, "friendCode");
				//reset the value to the correct one
				parameters.put("code", uri.toString().split("=")[1]);
			}
            
            boolean valid = true;
            // Routing needs a usable content database and theme. Without them, LaunchScreen is
            // started with a forced sync and the whole URI string under launch_uri, and this call
            // ends without routing any part.
            if(!FMDatabase.isValidDatabase(ctx) || !SyncEngine.hasValidThemeJson(ctx)) {
                Intent launcher = new Intent(ctx, LaunchScreen.class);
                launcher.putExtra("force_sync", true);
                launcher.putExtra("launch_uri", uri.toString());
                ctx.startActivity(launcher);
                return;
            }
        
			// intent is reset for every part. Any branch that returns ends the whole launch, so
			// the parts after it are never routed.
			for (String path : url) {
				Intent intent = null;
       
				// A locked part stops routing now. If the unlock callback reports success, the
				// whole URI is routed again from its first part. finalUri is needed because uri is
				// reassigned later in the loop, so it cannot be captured directly.
				if (SyncEngine.isFeatureLocked(ctx, path, false)) {
					final Uri finalUri = uri;
					SyncEngine.handleUnlock(ctx, path, new SyncEngine.UnlockDelegate() {
                        @Override
                        public void unlockFinished(Context ctx, Boolean success, String[] features) {
                            if (success) {
                                launchUri(ctx, finalUri, secondaryId);
                            }
                        }
                    });
                    return;
				} else {
					// The friend request needs a filled-out profile and returns silently without
					// one. The request runs synchronously on the calling thread. After it, the
					// part friendCode matches none of the named routes below, so it reaches the
					// final else branch.
					if (path.equals("friendCode")) {
						if (!MyProfileFragment.profileFilledOut(ctx)) {
							return;
						}
						final String androidId = Settings.System.getString(ctx.getContentResolver(), 
                                            Settings.Secure.ANDROID_ID);
						
						// Any failure from opening, connecting or reading lands in the catch below
						// and shows the same error toast as a non-OK reply.
						try {
							String authURL ="";
							URL url1 = null;
							URLConnection urlConnection = null;
							
							url1 = new URL(authURL);
							
							// Open a connection to that URL.
							HttpURLConnection conn;
							urlConnection = url1.openConnection();
							conn = (HttpURLConnection) urlConnection;
							
							// Configure connect and read timeouts
							conn.setConnectTimeout(10000);
							// The connection gets 10 seconds to connect and 60 seconds to read
							// before a timeout exception ends up in the catch.
							conn.setReadTimeout(60000);
							// make sure we use GET (default is GET, but...)
							conn.setRequestMethod("GET");
							// Connect
							conn.connect();

							InputStream is = conn.getInputStream();
							
							// Read the stream
							StringBuilder sb = null;
							byte[] b = new byte[1024];
							sb = new StringBuilder();
							// The loop reads until read returns 0 or -1. Each byte is cast
							// straight to a char, so only single-byte text comes through
							// unchanged.
							for (int n; (n = is.read(b)) > 0;) {
								for (int i = 0; i < n; i++)
									sb.append((char) b[i]);
							}
							String result = sb.toString();
							// Only a body of exactly OK, with no surrounding whitespace, counts as
							// success. Success also triggers a friends sync in friendSuccess.
							if (result.equals("OK")) {
								friendSuccess(ctx, "Your friend has been added!");
							} else {
								friendError(ctx, "Error adding friend. Please try again");
							}
						} catch (Exception e) {
							e.printStackTrace();
							
							// There was a problem.
							friendError(ctx, "Error adding friend. Please try again");
						}
					}
					
					// dashboard and localPlace leave intent null, so those parts launch nothing.
					if("dashboard".equals(path)) {
					} else if("localPlaces".equals(path)){
						// LocalBusinesses builds the intent from the shared parameters. A null
						// result is skipped by the check after the chain.
						intent = LocalBusinesses.handleEventsAction(ctx, parameters);
					} else if("localPlace".equals(path)) {
					} else if("videos".equals(path)) {
						intent = new Intent(ctx, Videos.class);
					} else if("video".equals(path)) {
						// If the url parameter matches a stored video permalink, the video and
						// exhibitor names and server ids are filled in from the joined tables.
						// Otherwise those parameters keep whatever the URI supplied, which may be
						// null.
						if(FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorVideos WHERE permalink = ?", new String[]{parameters.get("url")})) {
							QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorVideos.name, " +
							"exhibitors.name, exhibitorVideos.serverId, exhibitors.serverId FROM exhibitorVideos " +
							"INNER JOIN exhibitors ON exhibitorVideos.exhibitorId = exhibitors.rowid WHERE exhibitorVideos.permalink = ?", new String[]{parameters.get("url")});
							if(results.moveToFirst()){
								parameters.put("name", results.getString(0));
								parameters.put("exhibitorName", results.getString(1));
								parameters.put("videoId", results.getString(2));
								parameters.put("exhibitorId", results.getString(3));
							}
						}
						intent = Videos.handleVideoAction(ctx, parameters.get("url"), parameters.get("name") ,parameters.get("exhibitorName"), parameters.get("videoId") ,parameters.get("exhibitorId"));
					} else if("aboutShow".equals(path)) {
						// Opens an external show page in a browser. The page path is built from
						// the show abbreviation.
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.showapp.example/" + SyncEngine.abbreviation(ctx) + "/iphone/show.html"));
					} else if("aboutApp".equals(path)) {
						// The about page is the configured server URL, then the abbreviation, then
						// /about/android.
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/about/android"));
					} else if("sync".equals(path)) {
					    // A sync restarts LaunchScreen with a forced, undelayed sync and closes
					    // ctx if it is an Activity. The return ends routing right away. The
					    // restart itself happens only inside onConnectionEstablished.
					    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
					        public void onConnectionEstablished() {
					            Intent launcher = new Intent(ctx, LaunchScreen.class);
	                            launcher.putExtra("force_sync", true);
	                            launcher.putExtra("no_delay", true);
	                            ctx.startActivity(launcher);
	                            if(ctx instanceof Activity){
	                                ((Activity)ctx).finish();
	                            }
	                        }
	                    });
						return;
					} else if("friends".equals(path)) {
						// The friends route needs a profile. Without one, a dialog explains this
						// and routing stops. Both buttons only dismiss the dialog, because the
						// neutral listener is empty. With a profile, intent stays null, so nothing
						// is started for this part.
						if (!MyProfileFragment.profileFilledOut(ctx)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            
                            builder.setTitle(SyncEngine.localizeString(ctx, "mustFillOutProfileTitle", "Profile Empty"));
                            builder.setMessage(SyncEngine.localizeString(ctx, "noProfileText", "You must fill out your profile before you can use the friends feature within this application."));
                            
                            builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });

                            builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null); 

                            builder.create().show(); 
                            return;
                        }
					} else if("messages".equals(path)) {
						// messages launches nothing.
						intent = null;
					} else if("qrLead".equals(path)) {
						// A QR lead is resolved by the first parameter present, checked in the
						// order handout, video, product. If a handout or video id has no matching
						// row, the branch leaves intent null and the loop moves on.
						if (parameters.containsKey("handout")) {
							QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT permalink, serverId from exhibitorHandouts WHERE serverId = ?", 
                             new String[]{parameters.get("handout")});
							if (results.moveToFirst()) {
								// The handout's permalink is spliced into a handout URI for the
								// app's scheme with type=exhibitor. The action is logged with the
								// exhibitor parameter and the row's serverId.
								uri = Uri.parse(SyncEngine.urlscheme(ctx) + "://handout?url=" + results.getString(0) + "&type=exhibitor");
								String exhibitorId = results.getString(1);
								UserDatabase.logAction(ctx, "QR Exhibitor Scanned", parameters.get("exhibitor"), exhibitorId);
								// This route goes to PanesURILauncher rather than back through
								// launchUri, and it needs ctx to be an Activity.
								PanesURILauncher.launchUri((Activity) ctx, uri, secondaryId, null);
								return; // return so we don't launch intent
							}
						} else if (parameters.containsKey("video")) {
							// Only mp4 rows match. The permalink is then routed again as a video
							// part, where the lookup in the video branch fills in names and ids.
							QueryResults results = FMDatabase.getDatabase(ctx).rawQuery("SELECT permalink, serverId FROM exhibitorVideos WHERE serverId = ? AND format ='mp4'", new String[]{parameters.get("video")});
							if (results.moveToFirst()) {
								uri = Uri.parse(SyncEngine.urlscheme(ctx) + "://video?url=" + results.getString(0));
								String exhibitorId = results.getString(1);
								UserDatabase.logAction(ctx, "QR Exhibitor Scanned", parameters.get("exhibitor"), exhibitorId);
								launchUri(ctx, uri, secondaryId);
								return;
							}
						} else if (parameters.containsKey("product")) {
							String productId = parameters.get("product");
							// No lookup is done here. The product id from the QR code is pasted as
							// is into a product URI and handed to PanesURILauncher.
							uri = Uri.parse(SyncEngine.urlscheme(ctx) + "://product?product=" + productId);

							PanesURILauncher.launchUri((Activity) ctx, uri, secondaryId, null);
							return;
						}
					} else if("activateLeads".equals(path)) {
						// ExhibitorActivation builds the intent from the shared parameters.
						intent = ExhibitorActivation.handleActivation(ctx, parameters);
					} else if(path.equals("linkStaffAccount")){
						intent = new Intent(ctx, LaunchScreen.class);
						// The email and token are committed, which writes synchronously, before
						// LaunchScreen is started at the end of this iteration. This way the
						// values are already in the Prefs file when the screen opens.
						SharedPreferences.Editor prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE).edit();
						prefs.putString("linkExhibitorAccEmail", parameters.get("email"));
						prefs.putString("linkExhibitorAccToken", parameters.get("token"));
						prefs.commit();

					} else if("paper".equals(path)) {
						//we need the final uri
						final String[] splitUrl = uri.toString().split("url="); 
						// The browser opens only from onConnectionEstablished. The return below
						// ends routing at once.
						ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
            
                            public void onConnectionEstablished() {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(splitUrl[splitUrl.length-1]));
                                ctx.startActivity(intent);
                            }
                        });
						return;
					} else if("huntCode".equals(path)) {
						// This intent has neither a component nor an action, so the start check
						// after the chain never launches it. The huntCode route works only through
						// its database writes and dialogs.
						intent = new Intent();
						ArrayList<String> surveys = new ArrayList<String>();
						// With both hunt and code, the code is checked against that one hunt. With
						// only code, the else-if branch below tries every hunt.
						if (parameters.get("hunt") != null && parameters.get("code") != null) {
                            //Don't allow filling out a survey without a profiles
                            if (!MyProfileFragment.profileFilledOut(ctx)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                
                                builder.setTitle(SyncEngine.localizeString(ctx, "noProfileTreasureHuntTitle", "Error"));
                                builder.setMessage(SyncEngine.localizeString(ctx, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."));
                                
                                builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    }
                                });

                                builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null); 

                                builder.create().show(); 
                                return;
                            }
                            // Goals are found by a hash of the hunt id and the code. Whether the
                            // goal is already completed is checked by hunt id and lowercased code,
                            // and that check takes priority over a valid match.
                            String codeHash = TreasureHuntFragment.computeTreasureHuntSha1(parameters.get("hunt"), parameters.get("code"));
                            QueryResults huntResult = FMDatabase.getDatabase(ctx).rawQuery(
                                    "SELECT rowid, treasureHuntId, surveyServerId, exhibitorId FROM treasureHuntGoals WHERE codeHash = ?",
                                    new String[]{codeHash});
                            Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery(
                                    "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?",
                                    new String[] { parameters.get("hunt"),  parameters.get("code").toLowerCase()});
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            // An already-used code is logged as invalid and only reports that it
                            // was already checked in. Nothing is written.
                            if(cursor.moveToNext()){
                                UserDatabase.logAction(ctx, "InvalidHuntCodeEntered", parameters.get("code"));
                                builder.setTitle(SyncEngine.localizeString(ctx, "codeAlreadyEnteredTitle", "Already Checked In"));
                                builder.setMessage(SyncEngine.localizeString(ctx, "codeAlreadyEnteredMessage", "You have already checked in here"));
                                builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
                            }
                            else if (huntResult.moveToNext()) {
                                if(huntResult.getString(3) != null && SyncEngine.isFeatureEnabled(ctx, "treasureHuntGoalMarkVisited", false)){
                                    UserDatabase.visitExhibitor(ctx, huntResult.getString(3));
                                }
                                UserDatabase.logAction(ctx, "ValidHuntCodeEntered", parameters.get("code"));
                                
                                builder.setTitle(SyncEngine.localizeString(ctx, "codeSuccess", "Success"));
                                builder.setMessage(SyncEngine.localizeString(ctx, "codeEntrySuccessMessage", "Goal Completed!"));
                                
                                UserDatabase.getDatabase(ctx).execSQL(
                                        "INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)",
                                        new String[]{parameters.get("hunt"),
                                        parameters.get("code").toLowerCase(),
                                        Long.toString(huntResult.getLong(0)),
                                        Long.toString(new Date().getTime() / 1000)});
                               
                                boolean isCompleteGlobally = true;
                                String codeThatScanned =  parameters.get("hunt");
                                //check global hunt dependencies
                                QueryResults otherHunts = FMDatabase.getDatabase(ctx).rawQuery(
                                        "SELECT serverId FROM treasureHunts WHERE serverId != ?",
                                        new String[] {codeThatScanned}
                                );
                                while(otherHunts.moveToNext()){
                                    //the scanned hunt itself is excluded by the query
                                    codeHash = TreasureHuntFragment.computeTreasureHuntSha1(otherHunts.getString(0), parameters.get("code"));
                                    QueryResults missingAchievements = FMDatabase.getDatabase(ctx).rawQuery(
                                            "SELECT rowId FROM treasureHuntGoals WHERE codeHash = ?",
                                            new String[] { codeHash }
                                    );
                                    while(missingAchievements.moveToNext()){
                                        if(!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM completedGoals WHERE huntId = ? AND goalId = ?",
                                                new String[] { otherHunts.getString(0), missingAchievements.getString(0)}))
                                        {

                                            UserDatabase.getDatabase(ctx).execSQL(
                                                "INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)",
                                                new String[]{otherHunts.getString(0),
                                                parameters.get("code"),
                                                missingAchievements.getString(0),
                                                Long.toString(new Date().getTime() / 1000)});
                                        }
                                    }
                                }
                                
                                //Sum the points of the completed goals of the actual hunt.

                                String treasureHuntId = Long.toString(huntResult.getLong(1));
                                // The goal's hunt is looked up by its rowId. When that hunt's
                                // pointsRequired is non-zero, the points of every completed goal
                                // recorded under its serverId are summed; for example, goals worth
                                // 5 and 10 give 15. Otherwise userPoints stays 0.
                                QueryResults treasureHuntData = FMDatabase.getDatabase(ctx).rawQuery(
                                        "SELECT pointsRequired, serverId FROM treasureHunts WHERE rowId = ?",
                                        new String[]{treasureHuntId});
                                treasureHuntData.moveToFirst();
                                int userPoints = 0;
                                if( treasureHuntData.getInt(0) != 0) {
                                    Cursor points = UserDatabase.getDatabase(ctx).rawQuery(
                                            "SELECT goalId FROM completedGoals WHERE huntId = ?",
                                            new String[]{treasureHuntData.getString(1)});
                                    while(points.moveToNext()) {
                                        QueryResults rawPoints = FMDatabase.getDatabase(ctx).rawQuery(
                                                "SELECT points FROM treasureHuntGoals WHERE rowId = ?",
                                                new String[]{points.getString(0)});
                                        if(rawPoints.moveToFirst()) {
                                            userPoints += rawPoints.getInt(0);
                                        }
                                    }
                                }
                                
                                if(isCompleteGlobally) {
                                    // The hunt qualifies when pointsRequired is null or at most
                                    // userPoints. For example, with 20 required and 15 earned, no
                                    // row comes back and the hunt survey is not queued.
                                    QueryResults treasureHunts = FMDatabase.getDatabase(ctx).rawQuery(
                                            "SELECT rowId, surveyServerId FROM treasureHunts WHERE serverId = ? AND (pointsRequired IS NULL OR pointsRequired <= ?)",
                                            new String[]{parameters.get("hunt"),
                                                Integer.toString(userPoints)});
                                    if(treasureHunts.moveToNext()) {
                                    
                                        // The hunt's survey is queued only if it is non-empty and
                                        // the user has no stored response for it.
                                        if(treasureHunts.getString(1) != null && treasureHunts.getString(1).length() > 0 &&
                                                !UserDatabase.queryHasResults(ctx,
                                                "SELECT rowId FROM survey_responses WHERE surveyServerId = ?",
                                                new String[]{treasureHunts.getString(1)}
                                        )){
                                            parameters.put("survey", treasureHunts.getString(1));
                                            surveys.add(treasureHunts.getString(1));
                                        } 
                                    }
                                    //also request the goal's own survey if it hasn't been answered
                                    if(huntResult.getString(2) != null && huntResult.getString(2).length() > 0 &&
                                            !UserDatabase.queryHasResults(ctx,
                                            "SELECT rowId FROM survey_responses WHERE surveyServerId = ?",
                                            new String[]{huntResult.getString(2)}
                                    )){
                                        parameters.put("survey", huntResult.getString(2));
                                        surveys.add(huntResult.getString(2));
                                    } 
                                }
                                builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
                            } else {
                                builder.setTitle(SyncEngine.localizeString(ctx,"invalidCodeTitle", "Failure"));
                                builder.setMessage(SyncEngine.localizeString(ctx, "codeEntryFailedMessage", "This is not a valid code, please try again"));
                                builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
                            }
                            // There is no return after this dialog, so routing continues with any
                            // remaining parts.
                            builder.create().show();
						} else if (parameters.get("code") != null) {
                            // Code-only entry. The builder is shared by the profile warning and
                            // the result dialog below.
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							//Don't allow filling out a survey without a profiles
							if (!MyProfileFragment.profileFilledOut(ctx)) {
								
								builder.setTitle(SyncEngine.localizeString(ctx, "noProfileTreasureHuntTitle", "Error"));
								builder.setMessage(SyncEngine.localizeString(ctx, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."));
								
								builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}
								});

								builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), null); 

								// The profile warning uses a positive OK button here, unlike the
								// hunt branch, and routing stops.
								builder.show(); 
								return;
							}
                            
							// foundGoal records that at least one hunt got a new completion.
							// attemptedAdd records that at least one hunt already had this code.
							// Both decide which result dialog is shown.
							boolean foundGoal = false;
							boolean attemptedAdd = false;
							QueryResults hunts = FMDatabase.getDatabase(ctx).rawQuery(
									"SELECT serverId, surveyServerId FROM treasureHunts", null);
							while(hunts.moveToNext()) {
							    // Each hunt hashes the code with its own server id, so the same
							    // code can match a goal in any number of hunts.
							    String codeHash = TreasureHuntFragment.computeTreasureHuntSha1(hunts.getString(0), parameters.get("code"));
								    QueryResults trGoals = FMDatabase.getDatabase(ctx).rawQuery(
								         "SELECT rowid, treasureHuntId, surveyServerId, exhibitorId FROM treasureHuntGoals WHERE codeHash = ?",
								         new String[]{codeHash});
								    
								    Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery(
								            "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?",
								            new String[]{hunts.getString(0), parameters.get("code").toLowerCase()});
								    
                                    // A hunt that already has this code is skipped, but it still
                                    // counts toward the already-checked-in message.
                                    if(cursor.moveToNext()) {
                                        attemptedAdd = true;
                                        cursor.close();
                                        continue;
                                    }
                                    // Only the first matching goal per hunt is completed, because
                                    // the cursor is advanced once.
                                    if (trGoals.moveToNext()) {
                                        if(trGoals.getString(3) != null && SyncEngine.isFeatureEnabled(ctx, "treasureHuntGoalMarkVisited", false)){
                                            String exhibitorId = trGoals.getString(3);
                                            UserDatabase.visitExhibitor(ctx, exhibitorId);
                                        }
                                        //Check the goal into this hunt for the user
    									foundGoal = true;
                                        UserDatabase.getDatabase(ctx).execSQL(
                                                "INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?, ?, ?, ?, 0)",
                                                new String[]{hunts.getString(0),
                                                parameters.get("code").toLowerCase(),
                                                Long.toString(trGoals.getLong(0)),
                                                Long.toString(new Date().getTime() / 1000)}
                                        );
                                        // The count of checked-in goals includes the goal just
                                        // inserted. For example, 3 completed out of 5 goals passes
                                        // the at-most check. The hunt's survey is preferred, and
                                        // the goal's survey is used only when the hunt has none.
                                        QueryResults allGoals = FMDatabase.getDatabase(ctx).rawQuery(
                                                "SELECT rowid FROM treasureHuntGoals WHERE treasureHuntId = ?",
                                                new String[]{Long.toString(trGoals.getLong(1))});
                                        Cursor checkedInGoals = UserDatabase.getDatabase(ctx).rawQuery(
                                                        "SELECT rowid FROM completedGoals WHERE huntId = ?",
                                                        new String[] { hunts.getString(0) });
                                        allGoals.moveToFirst();
                                        checkedInGoals.moveToFirst();
                                        //if the checked in goals don't exceed the hunt's goals
                                        if(checkedInGoals.getCount() <= allGoals.getCount()) {
                                            if (hunts.getString(1) != null
                                                    && hunts.getString(1).length() > 0) {

                                                parameters.put("survey",
                                                        hunts.getString(1));
                                                surveys.add(hunts.getString(1));
                                            }
                                            // In
                                            // case
                                            // there
                                            // is a
                                            // goal
                                            // survey
                                            else if (trGoals.getString(2) != null
                                                    && trGoals.getString(2).length() > 0) {
                                                parameters.put("survey",
                                                        trGoals.getString(2));
                                                surveys.add(trGoals.getString(2));
                                            }
                                        }
                                    }
                                    cursor.close();
							}
						
                            // Success wins over already-checked-in. A code that is new for one
                            // hunt but already used in another shows success. The invalid-code
                            // action is logged only when neither happened.
                            if(foundGoal) {
                                UserDatabase.logAction(ctx, "ValidHuntCodeEntered", parameters.get("code"));
                                builder.setTitle(SyncEngine.localizeString(ctx, "codeSuccess", "Success"));
                                builder.setMessage(SyncEngine.localizeString(ctx, "codeEntrySuccessMessage", "Goal Completed!"));
                            } else if(attemptedAdd) {
                                builder.setTitle(SyncEngine.localizeString(ctx, "codeAlreadyEnteredTitle", "Already checked in"));
                                builder.setMessage(SyncEngine.localizeString(ctx, "codeAlreadyEnteredMessage", "You have already checked in here"));
                            } else {
                                UserDatabase.logAction(ctx, "InvalidHuntCodeEntered", parameters.get("code"));
                                builder.setTitle(SyncEngine.localizeString(ctx,"invalidCodeTitle", "Failure"));
                                builder.setMessage(SyncEngine.localizeString(ctx, "codeEntryFailedMessage", "This is not a valid code, please try again"));
                            }
                            builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
                            builder.create().show();
                            return;
						}
						
					} else if("enterHuntCode".equals(path)) {
						// Asks for a code in the hunt_code_dialog layout. The return ends routing
						// now. On the positive button, the typed text is appended raw to a
						// huntCode URI without a hunt, which goes through the code-only branch.
						LayoutInflater factory = LayoutInflater.from(ctx);
						final View textEntryView = factory
						.inflate(R.layout.hunt_code_dialog, null);
						new AlertDialog.Builder(ctx).setTitle(SyncEngine.localizeString(ctx, "Enter Code"))
						.setView(textEntryView)
						.setPositiveButton(SyncEngine.localizeString(ctx, "Code"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
								// Relaunch with the entered code
								TextView tv = (TextView) textEntryView.findViewById(R.id.code);
								String code = tv.getText().toString();
								launchUri(ctx, Uri.parse(SyncEngine.urlscheme(ctx) + "://huntCode?code=" + code), secondaryId);
							}
						}).create().show();
						return;
					} else if ("registration".equals(path)) {
						// registration stops routing without launching anything.
						return;
					} else if ("externalApp".equals(path)) {
						// The checkURL is tried first. If building or starting that intent throws,
						// androidurl is opened instead. Both paths end routing.
						try{
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parameters.get("checkURL")));
							ctx.startActivity(intent);
							return;
						}catch(Exception e){
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(parameters.get("androidurl")));
							ctx.startActivity(intent);
							return;
						}
					} else if ("privacyPolicy".equals(path)){
				        intent = new Intent(ctx, PrivacyPolicy.class);
				        ctx.startActivity(intent);
				        return;
				        
				    } else if ("tel".equals(path)) {
				        intent = new Intent(Intent.ACTION_DIAL);
				        String uriString = uri.toString();
				        intent.setData(Uri.parse(uriString
				                .substring((uri.getScheme()+"://").length())));
				        
				    } else if ( "emergencyBackup".equals(path) ) {
				    		// Creates the emergency backup and ends routing.
				    		EmergencyBackup.createEmergencyBackup(ctx);
				    		return;
				    }
				    
				    else {
			               // Unknown parts go to the shell only when a slug is set and the shell
			               // accepts the whole URI, not just this part. Otherwise the part is only
			               // printed.
			               if(SyncEngine.slug(ctx).length() > 0 && ShellUtils.canShellHandleUri(ctx, uri)) {
	                                ShellUtils.launchUri(ctx, uri);
			               } else {
		                        if(valid){
		                            System.out.println("Unknown URI part " + path); 
		                        }
			               }
					}
				}
		        // Runs once per part, so a URI with several routable parts can start several
		        // activities. Intents with no component and no action are skipped.
		        if(intent != null && (intent.getComponent() != null || intent.getAction() != null)){

		            ctx.startActivity(intent);
		        }
			}
		} else {
		    // Non-app schemes go to the shell first, under the same slug and acceptance test used
		    // for unknown parts.
		    if (SyncEngine.slug(ctx).length() > 0 && ShellUtils.canShellHandleUri(ctx, uri)) {
		        ShellUtils.launchUri(ctx, uri);
		    } else {
				//Figure out if this link is a video
				String lastPathSegment = uri.getLastPathSegment();
				// The file extension is the text after the last dot, compared in lower case. For
				// example, clip.MP4 counts as mp4. A segment with no dot is compared whole.
				if (lastPathSegment != null) {
					String[] ext = lastPathSegment.split("\\.");
					String format = ext[ext.length - 1];
					if ((format.toLowerCase().equals("mp4") || format.toLowerCase().equals("3gp"))) {
						// For rtsp URIs whose host ends in the domain suffix matched by the
						// pattern, the host part before that suffix is replaced with v1.cache1.
						// Other URIs pass through unchanged before playing in VideoPlayer.
						uri = Uri.parse(uri.toString().replaceAll("(^rtsp://)(.*)(.c.youtube.com.*)", "$1v1.cache1$3"));
						Intent launch = new Intent(ctx, VideoPlayer.class);
						launch.setData(uri);
						ctx.startActivity(launch);
						return;
					}
				}
				// Web links open in a browser only after connectivity is confirmed. finalUri
				// exists because uri may have been reassigned by the video rewrite above.
				if(uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
				    final Uri finalUri = uri;
				    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
	                    
	                    public void onConnectionEstablished() {
	                            Intent intent = new Intent(Intent.ACTION_VIEW);
	                       intent.setData(finalUri);
	                       ctx.startActivity(intent);
	                    }
	                });
				} else {
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// FLAG_ACTIVITY_NEW_TASK lets the activity start even when ctx is not an
					// Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(uri);
					//check if there's an application to handle the URI
					List<ResolveInfo> targetApps = ctx.getPackageManager().queryIntentActivities(intent, 0);
					// The intent is started only if some installed activity resolves it, so a
					// missing handler shows a toast rather than throwing.
					if (targetApps.size() > 0) {
						ctx.startActivity(intent);
					} else {
						//There's no application to handle the URI, and we can't handle it
						
						//As a sanity check, try the same URI but with a trailing "://" added in case it was omitted
						if (uri.getScheme() == null && !uri.toString().contains("://")) {
							Uri newUri = Uri.parse(uri.toString() + "://");
							intent.setData(newUri);
							targetApps = ctx.getPackageManager().queryIntentActivities(intent, 0);
							if (targetApps.size() > 0) {
								ctx.startActivity(intent);
							}else{
								appNotFoundError(ctx);
							}
						}else{
							appNotFoundError(ctx);
						}
					}
				}
			}
		}
	}

    private static void appNotFoundError(Context ctx) {
        // The toast text is the localized form of Application Not Found.
        Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Application Not Found"), Toast.LENGTH_SHORT).show();
    }
	private static void friendSuccess(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
		// After a successful add, a friends sync is requested with no callback.
		SyncEngine.updateFriendsSync(ctx, null);
	}

	private static void friendError(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Forwards the launching intent's data, which may be null and is then ignored, with this
	 * activity as ctx. finish then closes this activity at once, so it never stays on screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		launchUri(this, uri);
		finish(); // we have passed the URL to the appropriate Activity so we
					// can finish
	}
}
