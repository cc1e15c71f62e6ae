/*
 * Submits a friend code to the server on a background thread and hands a localized result message
 * to a callback on the main thread. doInBackground first calls SyncEngine.sendUserInformation,
 * then strips dashes from the code, builds the request with getFriendCodeSubmitUrl, and reads the
 * response body. The success and connectionError flags are set during that work and read by
 * onPostExecute, which passes them with the message to the callback. A body of exactly "OK" counts
 * as success; an invalid code and any other failure each produce their own message and flag
 * values.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FriendCodeEntryTask extends AsyncTask<Void, Void, String> {
	
	/**
	 * Both flags stay false on the "not OK" and invalid-code paths, so the callback can tell those
	 * apart from a connection failure.
	 */
	boolean success = false;
	boolean connectionError = false;
	Context ctx;
	String captionContext;
	String code;
	FriendCodeEntryCallback callback;
	
	
	public FriendCodeEntryTask(Context ctx, String code, FriendCodeEntryCallback callback, String captionContext){
		this.ctx = ctx;
		this.code = code;
		this.callback = callback;
		this.captionContext = captionContext;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		
		SyncEngine.sendUserInformation(ctx);
		
		// Filter out any dashes
		code = code.replace("-", "");
		
		String authURL = getFriendCodeSubmitUrl(ctx, code);
		
		try {
			URL url = new URL(authURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10*1000);
			connection.setReadTimeout(60*1000);
			connection.setRequestMethod("GET");
			connection.connect();
			StringBuilder sb = new StringBuilder();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024]; 
			int len = 0;
			// read returns -1 at end of stream, which ends the loop; each byte becomes a char on
			// its own, which is enough for a plain ASCII body like "OK".
			while((len=in.read(buffer))>0){
				for(int i=0; i<len; i++){
					sb.append((char) buffer[i]);
				}
			}
			
			if(sb.toString().equals("OK")){
				success = true;
				return SyncEngine.localizeString(ctx, "friendAddedMessage", "Your friend has been added!", captionContext);
			} else {
				return SyncEngine.localizeString(ctx, "errorAddingFriend", "Error adding friend, please try again", captionContext);
			}
		} catch (FileNotFoundException exc){
			exc.printStackTrace();
			return SyncEngine.localizeString(ctx, "invalidFriendCodeMessage", "Invalid friend code, friend not added", captionContext);
		} catch (Exception exc) {
			exc.printStackTrace();
			connectionError = true;
			return SyncEngine.localizeString(ctx, "serverCommunicationError", "Error communicating with server, please try again", captionContext);
		}
	}
	
	@Override
	public void onPostExecute(String message) {
		if(callback != null){
			callback.onCodeSubmitComplete(success, message, connectionError);
		}
	}
	
	/**
	 * For a submitted code "AB-12", doInBackground has already reduced it to "AB12", so the URL
	 * carries token=AB12 along with the device, install and fmid values.
	 */
	public static String getFriendCodeSubmitUrl(Context ctx, String code) {
		String uid = SyncEngine.getDeviceId(ctx);
		return SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/android/acceptFriend?device_id=" + uid + "&token=" + code + "&install_id=" + Installation.id(ctx)+ "&fmid=" + SyncEngine.getFmid(ctx);
	}
	
	public interface FriendCodeEntryCallback {
		public void onCodeSubmitComplete(boolean success, String message, boolean connectionError);
	}
}
