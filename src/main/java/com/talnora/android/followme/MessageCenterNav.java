/*
 * Drives a custom navigation bar inside a fragment's layout. The constructor starts an AsyncTask
 * that binds the bar's child views on the calling thread, reads header colours, icon size and
 * theme variables through SyncEngine on a worker thread, and then paints the bar and makes it
 * visible. Callers add or remove menu views in the left or right container. back(), close() and
 * openRootMenu() pass navigation on to the hosting PanesActivity, which is taken lazily from the
 * fragment and cached. An optional Callback can stop a back step that is not forced.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.MenuItemAttributes;
import com.evernote.androidsdk.R;
import com.mivarix.paneslayout.PanesActivity;

import java.util.Map;

public class MessageCenterNav {

	TimedFragment fragment;
	private PanesActivity activity;
	/**
	 * Consulted by back(boolean); while it is null, every back step goes through.
	 */
	Callback callback;

	ImageView icon;
  TextView title;
	LinearLayout menu, rightMenu;
	/**
	 * Width in pixels given to ImageView menu items; the background task fills it, so it stays 0
	 * until that task has finished.
	 */
	protected int iconSize;

	public static final int DEFAULT_ICON_SIZE = 26;

  /**
   * AsyncTask.execute() runs onPreExecute synchronously on the calling thread, so when this is
   * built on the UI thread the child views are bound before the constructor returns and menu items
   * can be added at once; colours, title and visibility arrive later.
   */
  public MessageCenterNav(TimedFragment f, View view, String titleText, boolean isMessageCenter) {
    new InitMessageCenterNav(f, view, titleText, isMessageCenter).execute();
  }

  private class InitMessageCenterNav extends AsyncTask<Void, Void, Void>{

    boolean isMessageCenter;
    String titleText;
    int viewBackgroundColor;
    int titleTextColor;
    View view;
    Map<String, ThemeVariable> themeVariables;

    /**
     * Stores the fragment in the outer class field, which getActivity() needs before any lookup
     * can happen.
     */
    public InitMessageCenterNav(TimedFragment f, View view, String titleText, boolean isMessageCenter) {
      fragment = f;
      this.view = view;
      this.titleText = titleText;
      this.isMessageCenter = isMessageCenter;
    }

    @Override
    public void onPreExecute(){
      icon = (ImageView) view.findViewById(R.id.icon);
      title = (TextView) view.findViewById(R.id.title);
      menu = (LinearLayout) view.findViewById(com.talnora.android.followme.agsconclave.R.id.menu);
      rightMenu = (LinearLayout) view.findViewById(com.talnora.android.followme.agsconclave.R.id.iconParent);
      // In message center mode the back chevron is hidden, and it is also given no click listener
      // later.
      icon.setVisibility(isMessageCenter ? View.GONE : View.VISIBLE);
    }

    @Override
    protected Void doInBackground(Void... v) {
      // These getActivity() calls set the cached activity field, which the theme lookup below then
      // reads directly.
      viewBackgroundColor = SyncEngine.getMessageCenterHeaderBackgroundColor(getActivity());
      titleTextColor = SyncEngine.getMessageCenterHeaderForegroundColor(getActivity());
      iconSize = SyncEngine.getMessageCenterIconSize(getActivity());
      themeVariables = SyncEngine.getThemeVariables(activity);

      return null;
    }

    @Override
    public void onPostExecute(Void v) {
      view.setBackgroundColor(viewBackgroundColor);
      icon.setImageResource(com.talnora.android.followme.agsconclave.R.drawable.icon_back_chevron_2x);
      Utils.applyNavBarTheme(themeVariables, icon);
      if (!isMessageCenter) {
        icon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            back();
          }
        });
      }
      title.setText(titleText);
      title.setTextColor(titleTextColor);
      // The bar becomes visible only after its colours, icon and title have been applied.
      view.setVisibility(View.VISIBLE);
    }
  }

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * A MenuItemAttributes tag supplies per-side margins in dp; any other tag, or none, gives 4 dp
	 * on every side. ImageViews get a fixed width of iconSize, TextViews are centred, and all
	 * items fill the bar's height. v must not already have a parent, because LinearLayout.addView
	 * rejects a child that has one.
	 */
	public void addMenuItem(View v) {
		MenuItemAttributes menuAtts = null;

		// We pass a 'MenuItemAttributes' object in 'v' via the 'tag' field.
		// Currently used the attributes to set layout margins
		if(v.getTag() != null && v.getTag() instanceof MenuItemAttributes){
			menuAtts = (MenuItemAttributes) v.getTag();
		}
		int leftMargin = (menuAtts != null) ? Utils.dpToPx(getActivity(), menuAtts.leftMargin) : Utils.dpToPx(getActivity(), 4);
		int rightMargin = (menuAtts != null) ?  Utils.dpToPx(getActivity(), menuAtts.rightMargin) : Utils.dpToPx(getActivity(), 4);
		int topMargin = (menuAtts != null) ?  Utils.dpToPx(getActivity(), menuAtts.topMargin) : Utils.dpToPx(getActivity(), 4);
		int bottomMargin = (menuAtts != null) ?  Utils.dpToPx(getActivity(), menuAtts.bottomMargin) : Utils.dpToPx(getActivity(), 4);

		LinearLayout.LayoutParams params;
		if (v instanceof ImageView) {
			params = new LinearLayout.LayoutParams(iconSize, LayoutParams.MATCH_PARENT);
			params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		}
		else {
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
			if (v instanceof TextView) {
				((TextView) v).setGravity(Gravity.CENTER);
			}
		}
		v.setLayoutParams(params);
		Utils.applyNavBarTheme(activity, v);
		menu.addView(v);
	}

	public void removeMenuItem(View v) {
		menu.removeView(v);
	}

	/**
	 * Uses the same layout rules as addMenuItem, but first detaches the view from any current
	 * parent, which is cast to LinearLayout. This lets an item be moved between containers or
	 * added again.
	 */
	public void addRightMenuItem(View v) {
		MenuItemAttributes menuAtts = null;

		// We pass a 'MenuItemAttributes' object in 'v' via the 'tag' field.
		// Currently used the attributes to set layout margins
		if(v.getTag() != null && v.getTag() instanceof MenuItemAttributes){
			menuAtts = (MenuItemAttributes) v.getTag();
		}
		int leftMargin = (menuAtts != null) ?  Utils.dpToPx(getActivity(), menuAtts.leftMargin) : Utils.dpToPx(getActivity(), 4);
		int rightMargin = (menuAtts != null) ?  Utils.dpToPx(getActivity(), menuAtts.rightMargin) : Utils.dpToPx(getActivity(), 4);
		int topMargin = (menuAtts != null) ?  Utils.dpToPx(getActivity(), menuAtts.topMargin) : Utils.dpToPx(getActivity(), 4);
		int bottomMargin = (menuAtts != null) ?  Utils.dpToPx(getActivity(), menuAtts.bottomMargin) : Utils.dpToPx(getActivity(), 4);

		LinearLayout.LayoutParams params;

		if (v instanceof ImageView) {
			params = new LinearLayout.LayoutParams(iconSize, LayoutParams.MATCH_PARENT);
			params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		}
		else {
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
			if (v instanceof TextView) {
				((TextView) v).setGravity(Gravity.CENTER);
			}
		}
		v.setLayoutParams(params);
		Utils.applyNavBarTheme(activity, v);
		if (v.getParent() != null) {
			((LinearLayout) v.getParent()).removeView(v);
		}
		rightMenu.addView(v);
	}

	public void removeRightMenuItem(View v) {
		rightMenu.removeView(v);
	}

	public void setIconEnabled(boolean enabled) {
		icon.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void openInMenu(Fragment f) {
		getActivity().openInMenu(f);
	}

	public interface Callback {
		/**
		 * Return true to let back() go on to menuBack(), or false to keep the current pane.
		 */
		public boolean onBack();
	}

	public void back() {
		back(false);
	}

	/**
	 * The soft keyboard is hidden first in both branches. forceBack skips the callback; otherwise
	 * the step happens when no callback is set or onBack() returns true.
	 */
	public void back(boolean forceBack) {
		InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null && getActivity().getCurrentFocus() != null) {
			manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		if (forceBack) {
			getActivity().menuBack();
		} else {
			if (callback == null || callback.onBack()) {
				getActivity().menuBack();
			}
		}
	}

	public void close() {
		InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null && getActivity().getCurrentFocus() != null) {
			manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		getActivity().hideMenu();
	}

	public void openRootMenu() {
		getActivity().openRootMenu();
	}

	/**
	 * Resolved lazily because the fragment may not be attached when the bar is built; once
	 * non-null, the activity is cached and never refreshed.
	 */
	private PanesActivity getActivity() {
		if (activity == null) {
			activity = (PanesActivity) fragment.getActivity();
		}
		return activity;
	}
}
