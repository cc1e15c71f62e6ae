/*
 * Downsamples a picture from the content URI passed as EXTRA_STREAM and optionally auto-rotates
 * it. A background thread then compresses it to JPEG and posts it, with an optional caption, as a
 * multipart form to the server's pictures upload endpoint. The worker records the outcome in the
 * shared success flag and posts mUpdateResults to mHandler, which shows a toast unless silent,
 * sets the activity result and finishes. If decoding fails, the activity finishes at once with an
 * "image may be too large" toast instead.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.talnora.android.followme.agsconclave.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadPicture extends Activity
{
	public static final String CAPTION_STRING = "caption";
	
	/**
	 * Set from the "silent" extra; when true no result toast is shown, but the result code is
	 * still set.
	 */
	private boolean silent = false;
	
	/**
	 * Written by the upload thread before it posts mUpdateResults, then read in that runnable to
	 * choose the toast and the result code.
	 */
	boolean success = false;
	/**
	 * Created with the activity, so the runnables posted to it run on the main thread, where
	 * toasts and finish() are called.
	 */
	final Handler mHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if(!silent)
			{
				Toast toast;
				if(success)
					toast = Toast.makeText(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, "Your picture has been uploaded."), Toast.LENGTH_LONG);
				else
					toast = Toast.makeText(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, "There was an error uploading this picture. Please try again later."), Toast.LENGTH_LONG);
				
				toast.show();
			}
			
			// Callers get RESULT_OK only when the server answered 200; every other outcome yields
			// RESULT_CANCELED.
			setResult(success ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	};
	
	/**
	 * Holds the decoded, possibly rotated bitmap that the upload thread compresses.
	 */
	Bitmap uploadingBitmap;
	private boolean rotate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_picture);
		Intent i = getIntent();
		Bundle bundle = i.getExtras();
		final Uri uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
		final String caption = bundle.getString(CAPTION_STRING);
		
		silent = bundle.getBoolean("silent", false);
		// Rotation is on unless the caller passes "rotate" as false.
		rotate = bundle.getBoolean("rotate", true);
		
		
		try
		{
			//Convert image to smaller one
	        System.out.println("Asking for bitmap");
	        
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // The first pass reads only the dimensions, with no pixel memory allocated; it
	        // consumes the stream, so a fresh one is opened for the real decode.
	        o.inJustDecodeBounds = true;
	        InputStream stream = getContentResolver().openInputStream(uri);
	        BitmapFactory.decodeStream(stream, null, o);
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			int MAX_SIZE = 500;
			
			// Scale is the smallest power of two that brings the longer side to 500 or less. For
			// example, 1200x900 gives 500/1200 ≈ 0.417, log base 0.5 ≈ 1.26, ceiling 2, so scale
			// is 4 and the image decodes at 300x225.
			if (height_tmp > MAX_SIZE || width_tmp > MAX_SIZE) {
				scale = (int)Math.pow(2, (int) Math.ceil(Math.log(MAX_SIZE / 
				       (double) Math.max(height_tmp, width_tmp)) / Math.log(0.5)));
			} 
			stream.close();
	        stream = getContentResolver().openInputStream(uri);
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        if (scale > 1)
		        o2.inSampleSize = scale;
	        uploadingBitmap = BitmapFactory.decodeStream(stream, null, o2);
	        if (rotate)
	        {
		        try
		        {
		        	// A rotation failure is only logged, and a null result keeps the unrotated
		        	// bitmap, so the upload still goes ahead.
		        	Bitmap rotatedProfilePicture = Utils.autoRotateBitmap(this, uploadingBitmap, uri);
		        	
		    		if(rotatedProfilePicture != null)
		    			uploadingBitmap = rotatedProfilePicture;
		        }
		        catch(Exception exc){exc.printStackTrace();}
	        }
	        
	        new Thread(new Runnable(){

				public void run() 
				{

					// Reset before the attempt, so any exception below leaves the result as
					// failure.
					success = false;
					try
					{
				        System.out.println("Got bitmap");
				        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
				        System.out.println("Compressing");
				        uploadingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, imageStream);
					    
					    byte[] image = imageStream.toByteArray();
					    imageStream.close();
					    
					    // Boundary string is arbitrary, as long as it does not appear
					    // in the request body!  
					    
					    // Use ByteArrayOutputStream so we don't have to worry about
					    // caculating content-length beforehand, and so we have a single byte[] to post
					    ByteArrayOutputStream body = new ByteArrayOutputStream();
					    
						// The caption part is written only when a caption extra was given;
						// otherwise the body holds just the image part.
						if(caption != null)
						{
							 body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
							 body.write("Content-Disposition: form-data; name=\"caption\"\r\n\r\n".getBytes("UTF8"));
							 body.write(caption.getBytes());
							 body.write("\r\n".getBytes());
						}
						
					    body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
					    body.write("Content-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes("UTF8"));
					    body.write(image);
					    body.write("\r\n".getBytes("UTF8"));
					    // A CRLF is written between the image bytes and the closing boundary. The
					    // boundary value must match the one in the Content-Type header below.
					    body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$--\r\n\r\n".getBytes("UTF8"));
					    
					    byte[] fullBody = body.toByteArray();
					    
					    System.out.println("Creating client");
					    HttpClient httpClient = new DefaultHttpClient();
					    // The endpoint is the server URL, then the abbreviation path segment, then
					    // /pictures/upload with the fmid as a query parameter.
					    HttpPost httpPost = new HttpPost(SyncEngine.getServerUrl(UploadPicture.this)+"/"+SyncEngine.abbreviation(UploadPicture.this)+"/pictures/upload?fmid="+SyncEngine.getFmid(UploadPicture.this));
					    httpPost.addHeader("Content-Type",
					    "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
					    //Add file to request
					    System.out.println("Encoding data");
					    
					    httpPost.setEntity(new ByteArrayEntity(fullBody));
					    System.out.println("Executing");
					    
					    HttpResponse response = null;
						response = httpClient.execute(httpPost);
					    
						// Only status 200 counts as success; any other status leaves success
						// false.
						success = response.getStatusLine().getStatusCode() == 200;
					}
					catch(Exception exc)
					{
						exc.printStackTrace();
					}
					// Posted after both success and failure, so the activity always reports and
					// finishes.
					mHandler.post(mUpdateResults);
				}
			}).start();
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			finish();
			showPictureTooLargeToast(this);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			finish();
			showPictureTooLargeToast(this);
		}
		
	}
	
	/**
	 * Static, so it needs only a Context and can be shown after this activity has called finish().
	 */
	public static void showPictureTooLargeToast(Context ctx) {
		Toast.makeText(ctx,
				SyncEngine.localizeString(ctx, "Upload failed. Image may be too large"), Toast.LENGTH_SHORT)
			.show();
	}

}
