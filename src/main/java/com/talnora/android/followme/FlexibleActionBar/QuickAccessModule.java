/*
 * Builds a horizontal bar of tappable icons with a drop shadow under it, and turns a tap into
 * launching an app URI. A single shared instance keeps the item views in `menuItems` and rebuilds
 * `moduleView` from that list, adding separators between items. `onAttach` must run before items
 * show on screen, because until then `moduleView` is null and most methods only update fields. The
 * `visible` and `dropShadowVisible` flags together decide the shadow's visibility through
 * `toggleDropshadow`. Theme variables from `SyncEngine` set per-item backgrounds, divider styling
 * and, through `styleSuperBar`, the bar's color, height and shadow.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickAccessModule extends ActionBarModule {
	/**
	 * Shared instance handed out by `getInstance`; it is created with the first context passed and
	 * reused afterwards.
	 */
	protected static QuickAccessModule instance;

	public static final String NAME = "QuickAccess";
	protected static final int LAYOUT = R.layout.quickaccess_actionbar_module;
	protected static final int DEFAULT_ICON = R.drawable.badimage;
	protected static final int DEFAULT_BAR_HEIGHT = 40;

	protected View dropShadow;
	protected View dropShadowTarget;

	protected boolean visible;
	protected boolean dropShadowVisible;
	protected int containerHeight;
	protected int menuItemPadding;
	protected int separatorWidth;
	protected int dropShadowHeight;
	protected int backgroundColor;

	protected List<ImageView> menuItems;
	/**
	 * Version number that callers read and set; nothing else in this class uses it.
	 */
	protected int menuVersion;

	protected Fragment activeFragment;

	DisplayImageOptions imageDisplayOptions;

	ImageLoader imageLoader;

	protected LinearLayout container;

	//Singleton pattern
	public static QuickAccessModule getInstance(Context context) {
		// Lazy creation: any later call returns the same object and ignores its context argument.
		if (instance == null) {
			instance = new QuickAccessModule(context);
		}
		return instance;
	}

	public QuickAccessModule(Context context) {
		super(context, NAME, LAYOUT);
		init();
	}

	/* Begin public methods */

	@Override
	public void onAttach(Activity activity, ViewGroup parent) {
		super.onAttach(activity, parent);
		// Converts 10dp to pixels, rounding to nearest; at density 2.0 this gives (int)(20.5) =
		// 20px of padding per icon.
		final float scale = activity.getResources().getDisplayMetrics().density;
		this.menuItemPadding = (int) (10 * scale + 0.5f);
		this.moduleView.setBackgroundColor(this.backgroundColor);

		this.dropShadow = new LinearLayout(activity);
		RelativeLayout.LayoutParams layoutParams;
		if (this.dropShadow.getLayoutParams() != null) {
			layoutParams = (RelativeLayout.LayoutParams) this.dropShadow.getLayoutParams();
		}
		else {
			layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(activity, 5));
		}
		layoutParams.height = Utils.dpToPx(activity, 5);
		// Anchors the 5dp shadow strip directly beneath the bar, using the same id that `getId`
		// returns.
		layoutParams.addRule(RelativeLayout.BELOW, R.id.quick_access_menu);
		this.dropShadow.setLayoutParams(layoutParams);
		this.dropShadow.setBackgroundResource(R.drawable.drop_shadow);
		parent.addView(this.dropShadow);
		// The shadow is shown only when both flags are true; otherwise it is INVISIBLE and keeps
		// its layout space.
		this.dropShadow.setVisibility(this.dropShadowVisible && this.visible ? View.VISIBLE : View.INVISIBLE);
		this.dropShadowHeight = this.dropShadow.getLayoutParams().height;
		this.invalidate();

		// A bar disabled before it was attached is collapsed at once, so it takes no space.
		if (!this.visible) {
			this.moduleView.setVisibility(View.GONE);
			this.toggleDropshadow();
		}
	}

	public int getVersion() {
		return menuVersion;
	}

	public void setVersion(int v) {
		menuVersion = v;
	}

	@Override
	public void setHeight(int h) {
		// `h` is in dp and is stored as pixels; the view is resized only if it is already
		// attached.
		containerHeight = Utils.dpToPx(context, h);
		if (moduleView != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, containerHeight);
			moduleView.setLayoutParams(params);
		}
	}

	public int getId() {
		return R.id.quick_access_menu;
	}

	public void setActiveFragment(Fragment fragment) {
		// A fragment tagged "MessageCenterFragment" is ignored, so the earlier fragment stays the
		// one passed to `PanesURILauncher` on tap.
		if (fragment != null && fragment.getTag() != null
				&& fragment.getTag().equals("MessageCenterFragment")) {
			return;
		}
		activeFragment = fragment;
	}

	public void addMenuItem(String icon, String label, String uri) {
		ImageView imageButton = createMenuItem(icon, label, uri);
		menuItems.add(imageButton);

		if (moduleView != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
			imageButton.setLayoutParams(params);
			// A separator goes before every item except the first; with two items the second call
			// passes size-1 = 1 > 0, giving icon, separator, icon.
			insertItem(imageButton, (menuItems.size()-1) > 0);
		}
	}

	public void loadMenuItems(JSONArray menuItems) {
		// Theme variables are read once and used for every item in the loop.
		Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);

		for (int i=0; i < menuItems.length(); i++) {
			try {
				JSONObject menuItem = menuItems.getJSONObject(i);
				ImageView imageView = createMenuItem(menuItem.optString("image", null), menuItem.optString("caption", null), menuItem.optString("target", null));

				//set background color
				if (themeVariables != null && themeVariables.containsKey("quick-bar-background-color-" + String.valueOf(i+1))) {
					imageView.setBackgroundColor(Color.parseColor(themeVariables.get("quick-bar-background-color-" + String.valueOf(i+1)).value));
				}
				else {
					imageView.setBackgroundColor(backgroundColor);
				}
				this.menuItems.add(imageView);

				if (moduleView != null) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
					imageView.setLayoutParams(params);
					insertItem(imageView, (this.menuItems.size()-1) > 0);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);

			}
		}
	}

	public void addMenuItem(int i, String icon, String label, String uri) {
		ImageView iconView = createMenuItem(icon, label, uri);
		// Unlike the other `addMenuItem`, this one inserts at a position and rebuilds the whole
		// bar, so separators stay in order.
		menuItems.add(i, iconView);

		this.invalidate();
	}

	public void removeMenuItem(int i) {
		menuItems.remove(i);
		if (moduleView != null) {
			this.invalidate();
		}
	}

	public void clearMenu() {
		((LinearLayout) this.moduleView).removeAllViews();
		menuItems.clear();
	}

	public int getItemCount() {
		return menuItems.size();
	}

	/**
	 * Rebuilds the bar from `menuItems`: all children and old separators are dropped, and each
	 * icon is re-added with a fresh separator before it (except the first). Does nothing until
	 * `moduleView` exists.
	 */
	public void invalidate() {
		if (this.moduleView != null) {
			((LinearLayout)this.moduleView).removeAllViews();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
			for (int i=0; i < menuItems.size(); i++) {
				ImageView iconView = menuItems.get(i);
				// An Android view can have only one parent, so each icon is detached from any
				// earlier parent before it is added again.
				ViewGroup v = (ViewGroup) iconView.getParent();
				if (v != null) {
					v.removeView(iconView);
				}
				iconView.setLayoutParams(params);
				insertItem(iconView, i > 0);
			}
		}
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
		if (this.moduleView != null) {
			this.moduleView.setBackgroundColor(color);
		}
	}


	public void setDropShadowEnabled(boolean enabled) {
		// No change means no work, so repeated calls with the same value do not touch the view.
		if (this.dropShadowVisible == enabled) return;
		this.dropShadowVisible = enabled;
		if (this.dropShadow != null) {
			this.toggleDropshadow();
		}
	}

	public void setDropShadowTarget(View target) {
		this.dropShadowTarget = target;
		this.toggleDropshadow();
	}

	public boolean enabled() {
		return this.visible;
	}

	public void setEnabled(boolean enabled) {
		// `visible` is set to the opposite state on purpose, so the guard in `show`/`hide` passes
		// and those methods flip it back and update the views.
		if (this.visible == enabled) return;
		this.visible = !enabled;
		if (enabled) {
			this.show();
		}
		else {
			this.hide();
		}
	}

	public boolean isVisible() { 
		return this.visible;
	}

	public void hide() {
		if (this.visible) {
			this.visible = false;
			if (this.moduleView != null) {
				this.moduleView.setVisibility(View.GONE);
			}
			this.toggleDropshadow();
		}
	}

	public void show() { 
		if (!this.visible) {
			this.visible = true;
			if (this.moduleView != null) {
				this.moduleView.setVisibility(View.VISIBLE);
			}
			this.toggleDropshadow();
		}
	}


	/* Begin "Private" methods */

	protected ImageView createMenuItem(String icon, String label, final String uri) {
		// Each item is an ImageView with 10dp padding; the label is used only as the accessibility
		// content description.
		final ImageView imageButton = new ImageView(context);
		imageButton.setClickable(true);
		imageButton.setPadding(menuItemPadding, menuItemPadding, menuItemPadding, menuItemPadding);
		if (label != null) {
			imageButton.setContentDescription(label);
		}
		this.setIcon(imageButton, icon);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(uri);
			}
		});
		return imageButton;
	}

	protected void onItemClick(String uri) {

		// `clickable` comes from the superclass; taps are ignored while it is false or when the
		// item has no target.
		if (!clickable || uri == null) {
			return;
		}

		// Adds a default position unless the URI already mentions one anywhere: "agenda" becomes
		// "agenda?position=primary" and "agenda?id=3" becomes "agenda?id=3&position=primary".
		if (!uri.contains("position")) {
			if (!uri.contains("?")) {
				uri = uri + "?position=primary";
			}
			else {
				uri = uri + "&position=primary";
			}
		}

		String url;
		// URIs without a scheme get the app's own scheme, for example "agenda?position=primary"
		// becomes "<scheme>://agenda?position=primary".
		if (uri.contains("://")) {
			url = uri;
		}
		else {
			url = SyncEngine.urlscheme(context) + "://" + uri;
		}

		UserDatabase.logAction(context, "QuickBar Button Tapped", uri);

		// In the multiscreen activity the URI is launched in place; otherwise it is handed back to the calling activity.
		try {


			if (activity instanceof ScreenRendererActivity) {

				((PanesActivity) activity).hideKeyboard();

				PanesURILauncher.launchUri(activity, Uri.parse(url), activeFragment);

			}
			else {
				// In other activities the URL goes back to the caller as the "uri" extra with
				// RESULT_OK, and the activity closes.
				Intent i = new Intent();
				i.putExtra("uri", url);
				activity.setResult(Activity.RESULT_OK, i);
				activity.finish();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void insertItem(ImageView button, boolean addSeparator) {
		if (addSeparator) {
			((LinearLayout) moduleView).addView(createSeparator());
		}
		((LinearLayout) moduleView).addView(button);
	}

	protected void init() {
		this.visible = true;
		this.menuItems = new ArrayList<ImageView>();
		this.menuVersion = 0;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		// The separator width is at least one pixel, rounded up: at density 1.5 it is ceil(1.5) =
		// 2.
		this.separatorWidth = (int) Math.ceil(1 * density);

		this.dropShadowVisible = true;
		// Default height is 40dp in pixels until `setHeight` or `styleSuperBar` changes it.
		this.containerHeight = Utils.dpToPx(context, DEFAULT_BAR_HEIGHT);
		this.backgroundColor = 0;

		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
	}

	protected View createSeparator() {
		Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);
		View v = activity.getLayoutInflater().inflate(R.layout.quickaccess_actionbar_separator, ((LinearLayout) moduleView), false);

		View bar = v.findViewById(R.id.separator_bar_view);

		// Without a themed divider color, the divider is white at 80% opacity.
		if (themeVariables != null && themeVariables.containsKey("quick-bar-button-divider-color")) {
			bar.setBackgroundColor(Color.parseColor(themeVariables.get("quick-bar-button-divider-color").value));
		}
		else {
			bar.setBackgroundColor(Color.WHITE);
			bar.setAlpha((float)0.80);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);

		String layout;

		if (themeVariables != null && themeVariables.containsKey("quick-bar-button-divider-layout")) {
			layout = themeVariables.get("quick-bar-button-divider-layout").value;
		}
		else {
			layout = "normal";
		}

		// "normal" insets the divider by 4dp top and bottom and resets `menuItemPadding` to 10dp,
		// truncated. "full" leaves it full height, "hidden" collapses it, and any other value gets
		// neither padding nor hiding.
		if ("normal".equalsIgnoreCase(layout)) {
			final float scale = activity.getResources().getDisplayMetrics().density;
			this.menuItemPadding = (int) (10 * scale);
			v.setPadding(0, (int) (4 * scale), 0, (int) (4 * scale));
		}
		else if ("full".equalsIgnoreCase(layout)) {

		}
		else if ("hidden".equalsIgnoreCase(layout)) {
			v.setVisibility(View.GONE);
		}

		v.setLayoutParams(params);

		return v;
	}

	protected void toggleDropshadow() {
		if (this.dropShadow != null) {
			this.dropShadow.setVisibility(this.dropShadowVisible && this.visible ? View.VISIBLE : View.INVISIBLE);
			// Brought to front so the strip draws above sibling views added to the parent later.
			this.dropShadow.bringToFront();
		}
	}

	protected void setIcon(ImageView imageView, String ident) {
		// The icon is looked up only in the local image cache; if it is not there, the ImageView
		// stays empty.
		Uri imageFile = ImageCaching.localURLForName(activity, ident, false);
		if (imageFile != null) {
			imageLoader.displayImage(imageFile.toString(), imageView, imageDisplayOptions);
		}
	}

	/**
	 * Applies "super-bar-*" theme keys when they are present: the color is parsed as a color
	 * string, the height as integer dp, and the shadow flag is inverted, so "true" turns the
	 * shadow off.
	 */
	public static void styleSuperBar(QuickAccessModule quickAccessBar, Map<String, ThemeVariable> themeVariables) {
		if (quickAccessBar == null || themeVariables == null) {
			return;
		}
		if (themeVariables.containsKey("super-bar-bg")) {
			quickAccessBar.setBackgroundColor(Color.parseColor(themeVariables.get("super-bar-bg").value));
		}
		if (themeVariables.containsKey("super-bar-height")) {
			quickAccessBar.setHeight(Integer.parseInt(themeVariables.get("super-bar-height").value));
		}
		if (themeVariables.containsKey("super-bar-shadow-hidden")) {
			quickAccessBar.setDropShadowEnabled(!Boolean.parseBoolean(themeVariables.get("super-bar-shadow-hidden").value));
		}
	}
}
