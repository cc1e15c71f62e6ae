/*
 * Updates the open and delete buttons and the size field of a page's MSA object in a WebView.
 * Labels and size are escaped, and the flags are sent as literals.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

public class MsaShellInterface extends TemplateInterface {
	protected Activity activity;

	public MsaShellInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}
	
	public void updateOpenButton(String label, boolean enabled)
	{
		// For example, updateOpenButton(label, false) ends the call with ",false);".
		executeUiJavascript(activity, "MSA.updateOpenButton(" + escapeParameter(label) + "," + Boolean.toString(enabled) + ");");
	}
	
	public void updateDeleteButton(String label, boolean enabled)
	{
		executeUiJavascript(activity,
				"MSA.updateDeleteButton(" + escapeParameter(label) + "," + Boolean.toString(enabled) + ");");
	}
	
	public void setDeleteButtonVisible(boolean visible)
	{
		executeUiJavascript(activity,
				"MSA.setDeleteButtonVisible(" + Boolean.toString(visible) + ");");
	}
	
	public void updateSizeField(String size)
	{
		executeUiJavascript(activity, "MSA.updateSizeField(" + escapeParameter(size) + ");");
	}
	
}
