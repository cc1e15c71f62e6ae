package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Removes a downloaded show (databases, files and preferences, see ShellUtils.uninstallShow) off
 * the UI thread and then tells the listener on the UI thread whether it succeeded.
 */
public class UninstallShowTask extends AsyncTask<Void, Void, Void> {
	private Context ctx;
	private String abbreviation;
	private ShellUtils.UninstallShowCompleteListener listener;
	private boolean success;

	public UninstallShowTask(Context ctx, String abbreviation, ShellUtils.UninstallShowCompleteListener listener) {
		this.ctx = ctx;
		this.abbreviation = abbreviation;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		success = ShellUtils.uninstallShow(ctx, abbreviation);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (listener != null) {
			listener.onShowUninstalled(abbreviation, success);
		}
	}
}
