/*
 * Shows the chain of help templates tied to a trigger, as one shared instance. A trigger is a
 * theme variable whose value is a comma-separated list of template names; TriggerHelpTask reads it
 * off the UI thread unless help was skipped and the call is not forced. loadNext walks that list
 * and shows the first template that exists and has no "seen" flag in "HelpPrefs", marking it seen
 * before showing a HelpFragment. As that fragment's Callback, the manager advances on close and
 * stops on skip. currentTrigger, templateBuffer and templateIndex are shared fields, so a trigger
 * started before the previous one finishes replaces them.
 */
package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.Map;

public class HelpManager implements HelpFragment.Callback {

	/*
	 * Manages history of what happened, to prevent repeats
	 */

	public interface ContextualHelpCallback {
		void onContextualHelpComplete(String trigger);
	}

	protected Activity activity;

	/**
	 * The single instance; getInstance rebinds it to the activity passed on each call, so the
	 * latest activity wins.
	 */
	private static HelpManager _this;
	protected String currentTrigger;
	protected String currentTemplate;
	/**
	 * Position in templateBuffer; set to -1 before the first loadNext so its increment starts at
	 * 0.
	 */
	protected int templateIndex;
	protected String[] templateBuffer;
	/**
	 * Set only by the two-argument trigger and cleared after one completion notice, so each
	 * callback hears at most once.
	 */
	ContextualHelpCallback callback;

	public static HelpManager getInstance(Activity activity) {

		if (_this == null) {
			_this = new HelpManager();
		}

		_this.setActivity(activity);

		return _this;
	}

	/**
	 * Clears every seen flag and the skip flag, so all templates can show again.
	 */
	public static void resetContextualHelp(Context ctx) {
		ShellUtils.getSharedPreferences(ctx, "HelpPrefs",
				Context.MODE_PRIVATE).edit().clear().commit();
	}

	private SharedPreferences getSharedPreferences() {
		return ShellUtils.getSharedPreferences(activity, "HelpPrefs",
				Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferences().edit();
	}

	protected HelpManager() {

	}

	private void setActivity(Activity activity) {
		this.activity = activity;
	}

	public boolean triggerExists(String trigger) {
		Map<String, ThemeVariable> vars = SyncEngine.getThemeVariables(activity);
		return vars.containsKey(trigger);
	}

	/**
	 * Replaces any callback still waiting from an earlier trigger.
	 */
	public void trigger(String trigger, ContextualHelpCallback c) {

		callback = c;
		trigger(trigger);
	}

	public void trigger(String trigger) {
		trigger(trigger, false);
	}

	/**
	 * Ignores both the skip flag and the seen flags, because the forced value reaches loadNext.
	 */
	public void forceTrigger(String trigger) {
		trigger(trigger,true);
	}
	
	private void trigger(String trigger, boolean ignoreSkipSetting) {
		new TriggerHelpTask(trigger, ignoreSkipSetting).execute();
	}

	@Override
	public void onHelpClose(boolean forced) {
		/*
		 * Call these before load next, since we know load next would move us
		 * out of this scope
		 */
		if (currentTemplate != null) {

			UserDatabase.stopTimingAction(activity, "Help Overlay Shown",
					currentTemplate);
		}

		currentTemplate = null;

		loadNext(forced);
	}

	@Override
	public void onHelpSkip() {
		UserDatabase.stopTimingAction(activity, "Help Overlay Shown",
				currentTemplate);
		UserDatabase.logAction(activity, "Contextual Help Disabled");
		SharedPreferences.Editor prefsEditor = getSharedPreferencesEditor();
		prefsEditor.putBoolean("skipContextualHelp", true);
		prefsEditor.commit();

	}

	/**
	 * Example: buffer {"a","b"} with index -1 and "a" already seen: index 0 is passed over, index
	 * 1 shows "b"; when "b" closes, index becomes 2 and the completion callback fires.
	 */
	protected void loadNext(boolean forced) {

		templateIndex++;

		while (templateIndex < templateBuffer.length) {

			String name = templateBuffer[templateIndex];

			if (canLoadTemplate(name) || forced) {

				SharedPreferences.Editor prefsEditor = getSharedPreferencesEditor();
				// Keyed "<trigger>_<template>" and written before showing, so even forced views
				// are recorded.
				prefsEditor.putBoolean(this.currentTrigger + "_" + name, true);
				prefsEditor.commit();

				showHelp(name, forced);

				break;
			}

			templateIndex++;

		}
		if (templateIndex >= templateBuffer.length) {
			if (callback != null) {
				callback.onContextualHelpComplete(this.currentTrigger);
				callback = null;
			}
		}
	}

	/**
	 * True only when the theme has source for the template and its seen flag for the current
	 * trigger is unset.
	 */
	protected boolean canLoadTemplate(String name) {
		String templateSrc = SyncEngine.getThemeTemplate(activity, name);
		return (templateSrc != null && !getSharedPreferences().getBoolean(
				this.currentTrigger + "_" + name, false)); // we haven't viewed
															// this one
	}

	protected void showHelp(String template, boolean force) {
		currentTemplate = template;
		UserDatabase.timeAction(activity, "Help Overlay Shown", template);

		FragmentTransaction ft = activity.getFragmentManager()
				.beginTransaction();
		// Removes any dialog still tagged "dialog" so only one help dialog is on screen.
		Fragment prev = activity.getFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		Bundle args = new Bundle();
		args.putString("template", template);
		// Carried in the fragment's arguments so the close callback gets back the same force
		// value.
		args.putBoolean("force", force);
		HelpFragment newFragment = new HelpFragment();
		newFragment.setActivity(activity);
		newFragment.setArguments(args);
		newFragment.setCallback(this);
		// show can throw IllegalStateException when the activity has saved its state; the template
		// is then left unseen and the next one is tried.
		try {
			newFragment.show(ft, "dialog");

		} catch (IllegalStateException e) {
			e.printStackTrace();
			if (!force) {
				getSharedPreferencesEditor().remove(this.currentTrigger + "_" + template).commit();
			}
			onHelpClose(force);
		}
	}

	private class TriggerHelpTask extends AsyncTask<Void, Object, Object> {

		private String trigger;
		private boolean ignoreSkipSetting;

		public TriggerHelpTask(String trigger, boolean ignoreSkipSetting) {
			this.trigger = trigger;
			this.ignoreSkipSetting = ignoreSkipSetting;
		}

		@Override
		protected Object doInBackground(Void... params) {

			Object doit = null;
			if (!getSharedPreferences()
					.getBoolean("skipContextualHelp", false) || ignoreSkipSetting) {

				Map<String, ThemeVariable> vars = SyncEngine
						.getThemeVariables(activity);

				if (vars.containsKey(trigger)) {
					currentTrigger = trigger;
					// Splits the value as is, so "intro,map" gives two names and spaces around
					// commas stay in the names.
					doit = templateBuffer = vars.get(trigger).value.split(",");
				}
			}

			return doit;
		}

		@Override
		protected void onPostExecute(Object doit) {
			if (doit != null && templateBuffer != null
					&& templateBuffer.length >= 1) {
				templateIndex = -1;
				loadNext(ignoreSkipSetting);
			} else if (callback != null) {
				// Reached when help is skipped or the trigger is unknown, so a waiting caller
				// still gets its completion notice.
				callback.onContextualHelpComplete(trigger);
				callback = null;
			}

		}
	}
}
