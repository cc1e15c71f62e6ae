/*
 * Bridges native code to the JavaScript of a web-view page. Each method builds one call on the
 * page's GAF or ConF object and hands it, with the stored activity, to the inherited
 * executeUiJavascript. Only message and fmid go through escapeParameter. dataJson and ga_id are
 * inserted as written, so callers must pass text that is already a valid JavaScript expression,
 * such as a JSON object.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.webkit.WebView;

import com.talnora.android.followme.Template.TemplateInterface;

class GlobalActivityFeedInterface extends TemplateInterface {
    Activity activity;

    public GlobalActivityFeedInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}
    
    public void hideOverlay() {
    	executeUiJavascript(activity, "GAF.hideOverlay();");
    }

    public void showOverlay() {
    	executeUiJavascript(activity, "GAF.showOverlay();");
    }

    public void showOverlay(String message) {
    	executeUiJavascript(activity, "GAF.showOverlay("+escapeParameter(message)+");");
    }

    public void clearItems() {
    	executeUiJavascript(activity, "GAF.clearItems();");
    }
    
    public void addItem(String dataJson) {
    	executeUiJavascript(activity, "GAF.addItem("+dataJson+");");
    }
    
    public void showLoadMore() {
    	executeUiJavascript(activity, "GAF.showLoadMore();");
    }
    
    public void hideLoadMore() {
    	executeUiJavascript(activity, "GAF.hideLoadMore();");
    }

    /**
     * ga_id is inserted without quoting, so it reaches the page as a bare literal; for example, 42
     * yields GAF.toggleLike(42);.
     */
    public void toggleLike(String ga_id) {
    	executeUiJavascript(activity, "GAF.toggleLike("+ga_id+");");
    }

    public void addConversationElement(String dataJson, String fmid) {
    	executeUiJavascript(activity, "ConF.addConversationElement("+dataJson+", "+escapeParameter(fmid)+");");
    }
    
    public void removeConversationElement(String dataJson) {
    	executeUiJavascript(activity, "ConF.removeConversationElement("+dataJson+");");
    }
}
