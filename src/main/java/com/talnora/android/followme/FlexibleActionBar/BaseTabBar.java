/*
 * Renders a list of Tab entries as children of a TabWidget and tracks the selected one by its
 * index in tabs. A subclass fills tabs and sets colors through updateThemeValues, and the caller
 * supplies the widget with setTabWidget. load then applies height and colors and builds one child
 * view per tab. A tab with no image becomes a TextView; any other becomes a RelativeLayout cell
 * with icon, badge and label. Clicks on any cell reach onClick, which calls the subclass's openTab
 * and recolors the cells so only the selected one uses the highlight color.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A tab bar built on a TabWidget. Each tab is shown either as a plain text label or,
 * when it has an image, as an icon with a label below it and a badge alert overlay.
 */
public abstract class BaseTabBar implements View.OnClickListener {

	
	/**
	 * Sizes are in dp and are converted to pixels once in the constructor.
	 */
	protected static final int HEIGHT_DEFAULT = 60; // dp
	protected static final int ICON_SIZE_DEFAULT = 40; // dp
	protected static final int FONT_SIZE_DEFAULT = 2;
		
	/**
	 * ARGB strings read by Color.parseColor.
	 */
	protected static final String BG_DEFAULT = "#fffa9f07";
	protected static final String FG_DEFAULT = "#ff80f8c6";
	protected static final String HIGHLIGHT_DEFAULT = "#ffff0095";
	
	
	protected Context mContext;
	protected TabWidget mTabWidget;
	
	protected int height;
	protected int iconSize;
	protected int fontSize;
	protected int bgColor;
	protected int fgColor;
	protected int highlight;
	
	protected List<Tab> tabs;
	/**
	 * Index into tabs of the selected tab; updateTabDisplay also uses it as the child index in the
	 * widget.
	 */
	protected int currentTab = 0;
	

	protected ImageLoader imageLoader;
	protected DisplayImageOptions options;


	/**
	 * Called on click with the tab's name, before the selection is updated.
	 */
	protected abstract void openTab(String name);

	
	
	public BaseTabBar(Context ctx) {
		mContext = ctx;
		
		// default values
		height = Utils.dpToPx(ctx, HEIGHT_DEFAULT);
		iconSize = Utils.dpToPx(ctx, ICON_SIZE_DEFAULT);
		fontSize = Utils.dpToPx(ctx, FONT_SIZE_DEFAULT);
		
		bgColor = Color.parseColor(BG_DEFAULT);
		fgColor = Color.parseColor(FG_DEFAULT);
		highlight = Color.parseColor(HIGHLIGHT_DEFAULT);
		
		tabs = new ArrayList<Tab>();

		// load options for loading images for the tab icons
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton; here it is initialized with the library's
		// default configuration for this context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(ctx));
		options = ListUtils.getListDisplayImageOptions();
	}

	public void setContext(Context ctx) {
		mContext = ctx;
	}
	
	public void setTabWidget(TabWidget tw) {
		mTabWidget = tw;
	}

	/**
	 * Order matters: updateTheme recolors any existing children, then initTabs rebuilds all of
	 * them, reading currentTab so the new cells start with the right colors. mTabWidget must be
	 * set first, since initTabs uses it without a null check.
	 */
	public void load() {
		updateTheme();
		initTabs();
	}
	
	@Override
	public void onClick(View v) {
		// The tag set in createTextTab or createImageTab maps the clicked view back to its Tab,
		// and indexOf gives its position.
		Tab viewTab = (Tab) v.getTag();
		openTab(viewTab.name);
		setCurrentTab(tabs.indexOf(viewTab));
		
	}

	
	
	

	/**
	 * Setters only store values; they take effect on the next updateTheme or load.
	 */
	public void setHeight(int h) {
		height = h;
	}
	
	public void setBgColor(int c) {
		bgColor = c;
	}
	
	public void setFgColor(int c) {
		fgColor = c;
	}
	
	public void setHighlight(int c)
	{
		highlight = c;
	}

	

	/**
	 * Initialize tabs
	 */
	protected void initTabs() {
		// clear existing 
		if(mTabWidget.getChildCount() > 0) 
			mTabWidget.removeAllViews();
		
		// A tab is drawn as text only when it has neither imgUrl nor imgDrawable; either one
		// selects the image cell.
		if(tabs.size() > 0) {
			for (Tab t : tabs) {
				if(t.imgUrl == null && t.imgDrawable == null)
					createTextTab(t);
				else
					createImageTab(t);
			}
		}
	}
	
	
	protected void createTextTab(Tab t) 
	{
		TextView v = new TextView(mContext);
		v.setText(t.title);
		v.setGravity(Gravity.CENTER);
		
		v.setTag(t);
		// Each tab adds exactly one direct child, so widget child i corresponds to tabs.get(i).
		mTabWidget.addView(v);
		v.setBackgroundColor(bgColor);
		
		// set color according to current tab status
		if(tabs.indexOf(t) == currentTab)
			v.setTextColor(highlight);
		else
			v.setTextColor(fgColor);
			
		v.setContentDescription(t.title);
		v.setOnClickListener(this);
	}

	
	/**
	 * creates the icon + badge + label tab cell inside the tabwidget's list of children. 
	 */
	protected void createImageTab(Tab t) {
		ImageButton img;
		
		RelativeLayout layout = new RelativeLayout(mContext);
		// Child order inside the cell is fixed: icon at 0, badge at 1, label at 2.
		// updateTabDisplay reads the icon and the label by those indexes.
		mTabWidget.addView(layout);
		layout.setTag(t);
		
		img = new ImageButton(mContext);
		layout.addView(img);
		
		// show the badge alert overlay
		int pad = Utils.dpToPx(mContext, 2);
		int marg = Utils.dpToPx(mContext, 4);
		t.badgeTextView = new TextView(mContext);
		t.badgeTextView.setTextColor(Color.WHITE);
		t.badgeTextView.setText(String.valueOf(t.badge));
		t.badgeTextView.setTextSize(10);
		t.badgeTextView.setPadding(pad,pad,pad,pad);
		t.badgeTextView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shell_alert_background));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		params.setMargins(marg, marg, marg, marg);
		t.badgeTextView.setLayoutParams(params);
		layout.addView(t.badgeTextView);
		// A count of zero hides the badge with GONE; any other value, negative ones included, is
		// shown as text.
		if (t.badge == 0) {
			t.badgeTextView.setVisibility(View.GONE);
		} else {
			t.badgeTextView.setVisibility(View.VISIBLE);
		}
		
		// label at the bottom of the cell
		TextView v = new TextView(mContext);
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		v.setLayoutParams(lparams);
		// The label needs an id so the icon can be laid out ABOVE it.
		v.setId(com.evernote.androidsdk.R.id.title);
		v.setText(t.title);
		v.setGravity(Gravity.CENTER);
		v.setTextSize(Utils.ptToSp(mContext, fontSize));
		v.setClickable(false);
		v.setFocusable(false);
		layout.addView(v);
		
		// icon fills the space above the label
		RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// MATCH_PARENT together with ABOVE makes the icon fill the cell's height minus the
		// label's.
		lparams2.addRule(RelativeLayout.ABOVE, v.getId());
		lparams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		img.setLayoutParams(lparams2);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setClickable(false);
		img.setFocusable(false);
		

		// set colors for our theme
		layout.setBackgroundColor(bgColor);
		img.setBackgroundColor(bgColor);
		v.setBackgroundColor(bgColor);
		// tint the icon with the bar's highlight color
		img.setColorFilter(highlight);
		
		
		
		// set the icon image based on drawable id or url
		if (t.imgDrawable != null) {
			img.setImageResource(t.imgDrawable);
			
			
		} else if (t.imgUrl != null) {
			
			if (t.imgUrl.contains("http://") || t.imgUrl.contains("https://")) {
				imageLoader.displayImage(t.imgUrl, img);
				
			} else { // load local image
				
				try 
				{
					System.gc();
					if (t.imgUrl.contains("file:///") && !t.imgUrl.contains("android_asset")) {
						imageLoader.displayImage(t.imgUrl, img);
					} else {
						String path = t.imgUrl;
						InputStream inputStream = mContext.getAssets().open(path);
						img.setImageDrawable(Drawable.createFromStream(inputStream, path));
					}
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				catch (OutOfMemoryError e2)
				{
					e2.printStackTrace();
				}
				
			}
		}

		// set color according to current tab status (for checked state!)
		if(tabs.indexOf(t) == currentTab) {
			img.setColorFilter(highlight);
			v.setTextColor(highlight);
		} else {
			img.setColorFilter(fgColor);
			v.setTextColor(fgColor);
		}

		// FIT_CENTER replaces the earlier CENTER_CROP, so the whole icon is shown.
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// set click-specific props on the overall layout
		layout.setContentDescription(t.title);
		// The cell takes the click; the icon and label were made non-clickable and non-focusable,
		// so touches on them reach the cell.
		layout.setClickable(true);
		layout.setFocusable(true);
		layout.setOnClickListener(this);
	}
	
	


	protected void setCurrentTab(int i) {
		currentTab = i;
		updateTabDisplay();
	}
	
	

	
	/**
	 * applies the theme values (height, colors) to the tab widget
	 */
	protected void updateTheme() {
		updateThemeValues();
		
		if (mTabWidget != null) {
			RelativeLayout.LayoutParams params;
			if (mTabWidget.getLayoutParams() != null) {
				// Casts on the assumption that the widget sits in a RelativeLayout; existing
				// params keep their rules and only their height is replaced.
				params = (RelativeLayout.LayoutParams) mTabWidget.getLayoutParams();
			} else {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
			}
			params.height = height;
			mTabWidget.setLayoutParams(params);
			
			mTabWidget.setDividerDrawable(new ColorDrawable(fgColor));
			mTabWidget.setBackgroundColor(fgColor);
			// Recolors the current children; if the widget has none yet, updateTabDisplay returns
			// at once.
			setCurrentTab(currentTab); // fix color of other buttons
		}
	}
	
	
	protected void updateTabDisplay() {
		// set color of this tab text, reset color of other tabs
		if(mTabWidget == null || mTabWidget.getChildCount() < 1) 
			return;
		
		// Example: with three tabs and currentTab 1, children 0 and 2 get fgColor and child 1 gets
		// highlight. Children that are neither a TextView nor a RelativeLayout are left unchanged.
		for(int i=0; i < mTabWidget.getChildCount(); i++) {
			if(i == currentTab) 
				continue;
			
			View v = mTabWidget.getChildTabViewAt(i);
			if(v instanceof TextView) {
				((TextView) v).setTextColor(fgColor);
			} else if (v instanceof RelativeLayout) {
				// first child is the icon, third child is the title
				ImageView img = (ImageView) ((RelativeLayout)v).getChildAt(0);
				img.setColorFilter(fgColor);
				TextView tv = (TextView) ((RelativeLayout)v).getChildAt(2);
				tv.setTextColor(fgColor);
			}
		}
		
		View v = mTabWidget.getChildTabViewAt(currentTab);
		if(v instanceof TextView) {
			((TextView)v).setTextColor(highlight);
		} else if (v instanceof RelativeLayout) {
			ImageView img = (ImageView) ((RelativeLayout)v).getChildAt(0);
			img.setColorFilter(highlight);
			TextView tv = (TextView) ((RelativeLayout)v).getChildAt(2);
			tv.setTextColor(highlight);
		}
	}
	
	
	/**
	 * Subclass hook, run at the start of updateTheme, to set height, colors and the other theme
	 * fields before they are applied.
	 */
	protected abstract void updateThemeValues();

	
	
}
