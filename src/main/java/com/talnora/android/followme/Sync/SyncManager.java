/*
 * Sends one request for every registered SyncType and hands each part of the reply back to its own
 * type. The request is JSON with an fmid, a timestamp-based token and a "requests" object keyed by
 * type name, and it is sent as a gzip-compressed POST. Reply sections under "responses" go to the
 * matching types, in the order the types were added. sync blocks on network I/O, and
 * backgroundSync runs it in an AsyncTask and then calls the callback on the main thread. Failures
 * are reported through SyncEngine.filterExceptions instead of being thrown, so the callback fires
 * whether or not the sync succeeded.
 */
package com.talnora.android.followme.Sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.agsconclave.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
    public static final String SYNC_PREFS = "SYNC_PREFS";
    protected static final String VERSION_PATH = "v1";

    /**
     * Insertion order sets the order in which types build requests and parse responses.
     */
    protected List<SyncType> mSyncTypes = new ArrayList<>();

    public interface SyncCompleteCallback {
        public void onManagerSyncComplete();
    }

    /**
     * Returns 0 for a type whose sequence has never been stored.
     */
    public static int getTypeSequence(Context ctx, String type) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, SYNC_PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(type, 0);
    }

    public static void setTypeSequence(Context ctx, String type, int sequence) {
        SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(ctx, SYNC_PREFS, Context.MODE_PRIVATE).edit();
        editor.putInt(type, sequence).commit();
    }

    /**
     * The token is the hex SHA-1 of fmid + SHA-1(abbreviation + timestamp) + secure id. It must
     * use the same timestamp string that is sent in the request.
     */
    public static String generateVerificationHash(Context ctx, String timestamp) {
        return Utils.SHA1HexHash(SyncEngine.getFmid(ctx) + Utils.SHA1HexHash(SyncEngine.abbreviation(ctx) + timestamp) + SyncEngine.getSecureId(ctx));
    }

    /**
     * The staging server is used only when dev mode and the staging option are both on. For
     * example, abbreviation "abc" gives "<base>/abc/v1".
     */
    public String getSyncEndpoint(Context ctx) {
        StringBuilder url = new StringBuilder();
        if (SyncEngine.isDevMode(ctx) && SyncEngine.useStagingServer(ctx)) {
            url.append(ctx.getString(R.string.server_sync_url_staging));
        } else {
            url.append(ctx.getString(R.string.server_sync_url));
        }
        url.append("/").append(SyncEngine.abbreviation(ctx));
        url.append("/").append(VERSION_PATH);
        return url.toString();
    }

    public void add(SyncType syncType) {
        mSyncTypes.add(syncType);
    }

    public boolean isEmpty() {
        return mSyncTypes.isEmpty();
    }

    /**
     * Blocking network call: Android rejects network use on the main thread, so this must run on a
     * worker thread, as BackgroundSyncTask does.
     */
    public void sync(Context ctx) {
        try {
            JSONObject requestObject = generateRequestObject(ctx);

            URL u = new URL(getSyncEndpoint(ctx));

            HttpURLConnection c = (HttpURLConnection)u.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setRequestMethod("POST");
            // The headers state that the body is gzip-compressed, and it is: the JSON text written
            // below goes through a GZIPOutputStream.
            c.addRequestProperty("Content-Encoding", "gzip");
            c.addRequestProperty("Content-Type", "application/octet-stream");
            c.setDoOutput(true);
            c.setDoInput(true);
            c.connect();

            GZIPOutputStream gzipOutputStream = null;
            try {
                gzipOutputStream = new GZIPOutputStream(c.getOutputStream());
                gzipOutputStream.write(requestObject.toString().getBytes("UTF-8"));
            } finally {
                // Closing the gzip stream writes its trailer, and this must finish before the
                // response code is read.
                if(gzipOutputStream != null) {
                    gzipOutputStream.close();
                }
            }

            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Sync Error: " + c.getResponseCode() + ": " + c.getResponseMessage());
            }

            StringBuilder responseData = new StringBuilder();
            BufferedReader stream = null;
            try {
                stream = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String oneLine;

                // readLine drops line terminators, so '\n' is added back to keep the response text
                // intact.
                while((oneLine = stream.readLine()) != null) {
                    responseData.append(oneLine);
                    responseData.append('\n');
                }
            } finally {
                if(stream != null) {
                    stream.close();
                }
            }

            JSONObject responseJson = new JSONObject(responseData.toString());
            // A 200 reply can still carry "error": true in its body, and that case is raised like
            // an HTTP failure.
            if (responseJson.has("error") && responseJson.optBoolean("error", false)) {
                throw new IOException("Sync Error: " + responseJson.optString("message"));
            }
            parseResponseObject(ctx, responseJson);
        } catch (Exception ex) {
            ex.printStackTrace();
            SyncEngine.filterExceptions(ex);
        }
    }

    public void backgroundSync(Context ctx, SyncCompleteCallback callback) {
        new BackgroundSyncTask(ctx, callback).execute();
    }

    class BackgroundSyncTask extends AsyncTask<Void, Void, Void> {
        Context ctx;
        SyncCompleteCallback callback;

        public BackgroundSyncTask(Context ctx, SyncCompleteCallback callback) {
            this.ctx = ctx;
            this.callback = callback;
        }

        @Override
        public Void doInBackground(Void... params) {
            sync(ctx);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (callback != null) {
                callback.onManagerSyncComplete();
            }
        }
    }

    protected JSONObject generateRequestObject(Context ctx) throws JSONException {
        JSONObject requests = new JSONObject();

        // A type whose request fails to build is left out of the request and reported, and the
        // remaining types are still sent.
        for (SyncType syncType : mSyncTypes) {
            try{
                requests.put(syncType.getType(), syncType.generateRequestObject(ctx));
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            }
        }

        JSONObject request = new JSONObject();
        Date date = new Date();
        // Seconds since the epoch, sent both as a number and inside the token.
        int timestamp = (int)(date.getTime() / 1000.0f);

        request.put("fmid", SyncEngine.getFmid(ctx));
        request.put("timestamp", timestamp);
        request.put("token", generateVerificationHash(ctx, Integer.toString(timestamp)));
        request.put("requests", requests);

        return request;
    }

    protected void parseResponseObject(Context ctx, JSONObject response) {
        JSONObject responses = response.optJSONObject("responses");
        // When "responses" is missing or empty, no type is parsed.
        if (!(responses == null || responses.length() < 1)) {
            for (SyncType syncType : mSyncTypes) {
                try {
                    // Types with no entry in the reply are left untouched, and a type that fails
                    // to parse does not stop the others.
                    if (responses.has(syncType.getType())) {
                        syncType.parseResponseObject(ctx, responses.optJSONObject(syncType.getType()));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }
            }
        }
    }
}
