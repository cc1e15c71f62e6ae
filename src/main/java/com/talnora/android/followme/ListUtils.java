/*
 * Styles list rows, menu rows, section headers, search rows and a date picker from theme metrics
 * that SyncEngine supplies. Each get*Layout method inflates a layout with no parent, makes
 * AbsListView layout params for it and hands both to the matching apply* method, which sets row
 * height, background, padding and fonts. Font styling goes through applyFontMetrics for literal
 * colors or applyVariableFontMetrics for theme-variable colors, and both finish in
 * applyCommonFontMetrics. Menu metrics name colors indirectly through the theme variable map,
 * while list metrics carry color strings directly. The class also builds image loader options,
 * keeps one shared Collator, clamps list text sizes and reads search feature settings.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.text.Collator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static helpers only; the lazily created collator is the one piece of state kept between calls.
 */
public class ListUtils {
	// Configuration-like features that aren't in the themes, and use these defaults
	private static final int SEARCH_AUTO_START_DELAY_DEFAULT = 500; // Default to a half-second of change time
	private static final int SEARCH_AUTO_START_LENGTH_DEFAULT = 3; // Default to a three characters minimum length

    
	/**
	 * Created on the first getCollator call and returned to every later caller.
	 */
	private static Collator collator;
	
	/**
	 * Only the "bg-primary-img" theme resource is cached here, and getListSeparatorImage reads the
	 * same resource key. Call this before lists are built so the image can be ready when they
	 * show.
	 */
	public static void init(Context context) {
        // Bit of initial setup for all our lists
        // To smoothen up the UX, cache list background image, we'll display the list 
        // with the background color and load in the image when everything is ready
        ImageCaching.cacheURL(context, SyncEngine.getThemeResourceUrlLegacy(context, "bg-primary-img"), null);
	}
	
    /**
     * Uses fixed values rather than theme metrics: 5dp padding on every side, a grey bar and a
     * white wrapper with 5dp rounded corners. The search bar must contain a LinearLayout with id
     * search_wrapper; otherwise findViewById returns null and setting its background throws.
     */
    public static void applySearchBarMetrics(Context context, View searchBar) {
		// Padding
		int yPadding = Utils.dpToPx(context, 5);
		int xPadding = Utils.dpToPx(context, 5);
		searchBar.setPadding(xPadding, yPadding, xPadding, yPadding);
		
		// Background
		searchBar.setBackgroundColor(Color.parseColor("#FFAAAAAA"));
		
		// The padding leaves a 5dp strip of the grey bar visible around this white rounded shape,
		// giving a framed look.
		GradientDrawable gd = new GradientDrawable ();   
		gd.setColor(Color.parseColor("#FFFFFFFF"));
		gd.setCornerRadius(Utils.dpToPx(context, 5));
		
		// TODO: Set still more controls to override theme
		// For now just the ones we're using now
		LinearLayout searchWrapper = (LinearLayout) searchBar.findViewById(R.id.search_wrapper);
		searchWrapper.setBackgroundDrawable(gd);
    }

    
    /**
     * "background-color-variable" holds a theme variable name, not a color. The name is looked up
     * in the theme variable map and its value is parsed. If the name is absent from the map, get
     * returns null and reading value throws a NullPointerException. The same rule holds for every
     * theme-variable lookup in this class.
     */
    public static void applyMenuMetrics(Context context, View view, JSONObject tableMetrics) {
    	Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(context);

		view.setBackgroundColor(Color.parseColor(themeVariables.get(tableMetrics.optString("background-color-variable")).value));
    }
    
    
    /**
     * Reads the "separator" object of the row metrics, which must be present: "thickness" is in dp
     * and "color-variable" names a theme variable for the divider color.
     */
    public static void setMenuRowSeparator(Context context, ListView v, JSONObject rowMetrics) {
    	Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(context);

    	JSONObject separatorElement = rowMetrics.optJSONObject("separator");

		v.setDividerHeight(Utils.dpToPx(context, separatorElement.optInt("thickness")));
		
		// A GradientDrawable with only a color acts as a plain solid fill for the divider.
		GradientDrawable gd = new GradientDrawable();
   	 	gd.setColor(Color.parseColor(themeVariables.get(separatorElement.optString("color-variable")).value));
   	 	v.setDivider(gd);
    }
    
    
    /**
     * Returns, in pixels, half the space left between the row height and the item container
     * height. Example at density 2: row 60dp gives 120px and container 44dp gives 88px, so (120 -
     * 88) / 2 = 16. The division is on ints before Math.round, so an odd difference such as 17
     * yields 8. The result is negative if the container is taller than the row.
     */
    public static int getVerticalMenuMargins(Context context) {
    	JSONObject menuMetrics = SyncEngine.getMenuMetrics(context, "default");
    	JSONObject rowMetrics = menuMetrics.optJSONObject("row");
    	JSONObject itemContainerMetrics = menuMetrics.optJSONObject("item-container");
		
    	int verticalMargin = Math.round((Utils.dpToPx(context, rowMetrics.optInt("height")) - Utils.dpToPx(context, itemContainerMetrics.optInt("height"))) / 2);
    	
    	return verticalMargin;
    }
    
    
    /**
     * Styles a menu section header from the "section-header" object of the default menu metrics.
     * The caller's params object is changed in place and then set on the header.
     */
    public static void applyMenuHeaderLayout(Context context, RelativeLayout menuHeader, ViewGroup.LayoutParams menuLayoutPrams) {
    	Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(context);
    	JSONObject menuMetrics = SyncEngine.getMenuMetrics(context, "default");
    	JSONObject headerMetrics = menuMetrics.optJSONObject("section-header");
		
		menuHeader.setBackgroundColor(Color.parseColor(themeVariables.get(headerMetrics.optString("background-color-variable")).value));
		
		// Header height comes from metrics in dp; width is forced to fill the parent whatever the
		// caller passed.
		menuLayoutPrams.height = Utils.dpToPx(context, headerMetrics.optInt("height"));
		menuLayoutPrams.width = LayoutParams.MATCH_PARENT;
		
		menuHeader.setLayoutParams(menuLayoutPrams);
		
		// Set padding so that the text aligns vertically with the next list item
		JSONObject paddingElement = headerMetrics.optJSONObject("padding");
		// Only top and bottom padding are applied; left and right are set to zero.
		menuHeader.setPadding(0, Utils.dpToPx(context, paddingElement.optInt("top")), 0, Utils.dpToPx(context, paddingElement.optInt("bottom")));

		TextView title = (TextView) menuHeader.findViewById(R.id.list_header_title);
		// The header title takes its color from a theme variable, so it goes through the variable
		// form of the font helper.
		applyVariableFontMetrics(context, title, headerMetrics.optJSONObject("font"));
		
		// Legacy support, use vertical-content-alignment if we're specifying a block or template that supports it
		// otherwise we use an older method
		if(menuMetrics.has("vertical-content-alignment")) {
	    	// Vertical Alignment is handled differently for RelativeLayouts and not RelativeLayouts 
	    	// RelativeLayout has a default height so it makes sense that it can set position of children on the x and y axis
	    	// Other layouts treat increased padding as increased height and should only be adjusted on the x axis
	    	String configPositionVertical = menuMetrics.optString("vertical-content-alignment");
	    	if(menuHeader instanceof RelativeLayout) {
	    		RelativeLayout.LayoutParams titleParams;
	    		if(title.getLayoutParams() != null) {
	    			titleParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
	    		} else {
	    			// A title without layout params gets new wrap-content params, so the alignment
	    			// rule has something to attach to.
	    			titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    		}
	    		
	        	// "top" and "bottom" pin the title to that edge. Any other value, including an
	        	// empty one, centers it vertically.
	        	if("top".equals(configPositionVertical)) {
	        		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        	} else if("bottom".equals(configPositionVertical)) {
	        		titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        	} else {
	        		titleParams.addRule(RelativeLayout.CENTER_VERTICAL);	        		
	        	}
	        	
	    		title.setLayoutParams(titleParams);
	    	} else {
	        	if("top".equals(configPositionVertical)) {
	        		menuHeader.setGravity(Gravity.TOP);
	        	} else if("bottom".equals(configPositionVertical)) {
	        		menuHeader.setGravity(Gravity.BOTTOM);
	        	} else {
	        		menuHeader.setGravity(Gravity.CENTER_VERTICAL);
	        	}
	    	}
		} else {
	    	// Legacy path: the title is always centered vertically. When new params are made here
	    	// it fills the header width.
	    	if(menuHeader instanceof RelativeLayout) {
	    		RelativeLayout.LayoutParams layoutParams;
	    		if(title.getLayoutParams() != null) {
	    			layoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
	    		} else {
	    			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    		}
	    		
	    		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    		title.setLayoutParams(layoutParams);
	    	} else {
	    		menuHeader.setGravity(Gravity.CENTER_VERTICAL);
	    	}
		}
		
		// The header layout must contain a view with id background. GONE hides it and also removes
		// its space from the layout.
		View background = menuHeader.findViewById(R.id.background);
		background.setVisibility(View.GONE);
    }

    
    /**
     * Inflating with a null root means the row normally has no layout params yet. In that case new
     * AbsListView params (full width, wrap content) are made, and applyMenuLayout then sets their
     * height.
     */
    public static View getMenuLayout(Context context)
    {
    	LinearLayout menuLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.generic_menu_row, null);
    	applyMenuLayout(context, menuLayout, menuLayout.getLayoutParams() != null ? (AbsListView.LayoutParams) menuLayout.getLayoutParams() : new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    	return menuLayout;
    }
    
    
    /**
     * Builds the menu row look from the default menu metrics. The outer row gets a fixed height
     * and a background color. Inside it, the item_container gets its own height, vertical margins
     * and a rounded background. The title and caption take theme-variable colors, and the arrow
     * gets a height.
     */
    public static void applyMenuLayout(Context context, final LinearLayout menuLayout, ViewGroup.LayoutParams menuLayoutPrams) {
    	Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(context);
    	// All of the layout elements we need should be in default
    	JSONObject menuMetrics = SyncEngine.getMenuMetrics(context, "default");
    	
    	JSONObject itemContainerParams = menuMetrics.optJSONObject("item-container");
    	JSONObject rowParams = menuMetrics.optJSONObject("row");
    	JSONObject cell = menuMetrics.optJSONObject("cell");
    	
    	// This one used to set on the RelativeLayout holding the elements but I'm thinking it makes more
    	// sense to set it on the ViewGroup holding it
    	menuLayoutPrams.height = Utils.dpToPx(context, rowParams.optInt("height"));
    	menuLayout.setLayoutParams(menuLayoutPrams);
    	
    	String colorValue = themeVariables.get(rowParams.optString("background-color-variable")).value;
    	menuLayout.setBackgroundColor(Color.parseColor(colorValue));
    	
    	RelativeLayout rl = (RelativeLayout) menuLayout.findViewById(R.id.item_container);
    	LinearLayout.LayoutParams rlParams;
    	if(rl.getLayoutParams() != null) {
    		rlParams = (android.widget.LinearLayout.LayoutParams) rl.getLayoutParams();
		} else {
			rlParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
    	
		rlParams.height = Utils.dpToPx(context, itemContainerParams.optInt("height"));
		JSONObject paddingElement = itemContainerParams.optJSONObject("padding");
		// The item-container "padding" values become margins, so the row background shows above
		// and below the rounded container. Example: row 60dp, container 44dp, top 8 and bottom 8
		// gives 8 + 44 + 8 = 60, filling the row exactly.
		rlParams.setMargins(0, Utils.dpToPx(context, paddingElement.optInt("top")), 0, Utils.dpToPx(context, paddingElement.optInt("bottom")));
		rl.setLayoutParams(rlParams);
		
		GradientDrawable gd = new GradientDrawable ();   
		// border-radius is in dp; a missing key gives 0, meaning square corners.
		gd.setCornerRadius(Utils.dpToPx(context, itemContainerParams.optInt("border-radius")));
		// The theme variable value is parsed by getColorFromHex, which only wraps
		// Color.parseColor.
		gd.setColor(getColorFromHex(themeVariables.get(itemContainerParams.optString("background-color-variable")).value));
		rl.setBackgroundDrawable(gd);
    	
		JSONObject fontParams = cell.optJSONObject("primary-font");
		TextView listTitle = (TextView) menuLayout.findViewById(R.id.list_complex_title);
		applyVariableFontMetrics(context, listTitle, fontParams);
		
		paddingElement = cell.optJSONObject("padding");
		LinearLayout contentCell = (LinearLayout) menuLayout.findViewById(R.id.content_cell);
		// Clears any padding the content cell has from its layout XML, so the text fills the item
		// container.
		contentCell.setPadding(0, 0, 0, 0);
		
		fontParams = cell.optJSONObject("secondary-font");
		TextView listCaption = (TextView) menuLayout.findViewById(R.id.list_complex_caption);
		applyVariableFontMetrics(context, listCaption, fontParams);
		
		ImageView arrowParams = (ImageView) menuLayout.findViewById(R.id.arrow);
		
		LinearLayout.LayoutParams layoutParams;
		if(arrowParams.getLayoutParams() != null) {
			layoutParams = (LinearLayout.LayoutParams) arrowParams.getLayoutParams();
		} else {
			layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		
		// Only the arrow height is set; its width stays as in the params (wrap content when new).
		// A missing disclosure-icon-size gives 16dp.
		layoutParams.height = Utils.dpToPx(context, rowParams.optInt("disclosure-icon-size", 16));
		arrowParams.setLayoutParams(layoutParams);
		
		// Zero padding lets the item container run from edge to edge across the row.
		menuLayout.setPadding(0, 0, 0, 0);
    }
    
    
	/**
	 * With maxLines of 1 nothing changes, and the row keeps the fixed height set by the apply*
	 * methods. Otherwise the row and the title grow to fit. The row must already hold AbsListView
	 * params and the title LinearLayout params, or the casts fail.
	 */
	public static void setMaxLinesParams(View rowLayout, TextView listTitle, int maxLines){    		
		if (maxLines != 1) {
			// Let the row and the title grow to fit more than one line
						
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams)rowLayout.getLayoutParams();
			lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
			rowLayout.setLayoutParams(lp);
			
			// In this branch maxLines == 1 is always false, so this turns single-line mode off.
			// setSingleLine also resets the line limit, so setMaxLines has to come after it.
			listTitle.setSingleLine(maxLines == 1);
			

	    	LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)listTitle.getLayoutParams();
	    	llp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
	    	listTitle.setLayoutParams(llp);
	    	listTitle.requestLayout();
			listTitle.setMaxLines(maxLines);
		}
	}

	
    /**
     * Uses the generic list row layout.
     */
    public static View getListLayout(Context context) {
    	return getListLayout(context, R.layout.generic_list_row);
    }
	

    /**
     * Same pattern as getMenuLayout: a null root means new AbsListView params are usually made.
     * applyListLayout then overwrites their height when list metrics exist.
     */
    public static View getListLayout(Context context, int layoutId) {
    	View listLayout = LayoutInflater.from(context).inflate(layoutId, null);
    	applyListLayout(context, listLayout, listLayout.getLayoutParams() != null ? (AbsListView.LayoutParams) listLayout.getLayoutParams() : new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    	return listLayout;
    }

	
	// TODO: Implement like applyComplexListLayout, ie: test for exists then apply to save on further boilerplate, possibly just
	// setting up a new interface
	public static void applyListLayout(Context context, final View listLayout, ViewGroup.LayoutParams listLayoutParams)
    {
    	// When there are no default list metrics, the row is left as inflated and the params
    	// passed in are never attached to it.
    	JSONObject listMetrics = SyncEngine.getListMetrics(context, "default");
    	
    	if(listMetrics != null) {
        	JSONObject rowParams = listMetrics.optJSONObject("row");
        	JSONObject cell = listMetrics.optJSONObject("cell");
        	
        	// This one used to set on the RelativeLayout holding the elements but I'm thinking it makes more
        	// sense to set it on the ViewGroup holding it
        	listLayoutParams.height = Utils.dpToPx(context, rowParams.optInt("height"));
        	listLayout.setLayoutParams(listLayoutParams);
        	
        	// List metrics carry a literal color string in "background-color" rather than a theme
        	// variable name.
        	listLayout.setBackgroundColor(Color.parseColor(rowParams.optString("background-color")));
        	
        	JSONObject paddingParams = cell.optJSONObject("padding");
        	
        	// TODO: We can only mitigate through initial layout for far here, if we want padding we
        	// need to define a default layout such that we have get the item_container for 'wide' list views
        	LinearLayout buttonCell = (LinearLayout) listLayout.findViewById(R.id.button_cell);
        	
        	// Not all list layouts have a button cell
        	if(buttonCell != null) {
        		// The button cell is styled only when the row metrics name a
        		// vertical-content-alignment. "center", "top" and "bottom" set gravity, and any
        		// other value keeps the layout's gravity. The vertical padding below is applied in
        		// every case where the key exists.
        		if(rowParams.has("vertical-content-alignment")) {
					if(buttonCell != null) {
						String configPositionVertical = rowParams.optString("vertical-content-alignment");
			        	if("center".equals(configPositionVertical)) {
							buttonCell.setGravity(Gravity.CENTER_VERTICAL);
			        	} else if("top".equals(configPositionVertical)) {
							buttonCell.setGravity(Gravity.TOP);
			        	} else if("bottom".equals(configPositionVertical)) {
			        		buttonCell.setGravity(Gravity.BOTTOM);
			        	}
					}
            		                		
	        		// Top and bottom cell padding become the button cell's vertical padding;
	        		// horizontal padding is zero.
	        		buttonCell.setPadding(0, Utils.dpToPx(context, paddingParams.optInt("top")), 0, Utils.dpToPx(context, paddingParams.optInt("bottom")));
        		}
        	}
        	
        	// Every list layout must contain this button image, inside a LinearLayout parent. When
        	// it has no params it gets a 30dp by 30dp box.
        	ImageView buttonParams = (ImageView) listLayout.findViewById(com.facebook.android.R.id.button);
        	LinearLayout.LayoutParams layoutParams;
        	if(buttonParams.getLayoutParams() != null) {
        		layoutParams = (LinearLayout.LayoutParams) buttonParams.getLayoutParams();
    		} else {
    			layoutParams = new LinearLayout.LayoutParams(Utils.dpToPx(context, 30), Utils.dpToPx(context, 30));
    		}
        	
    		// The cell's left and right padding become horizontal margins around the button.
    		layoutParams.setMargins(Utils.dpToPx(context, paddingParams.optInt("left")), 0, Utils.dpToPx(context, paddingParams.optInt("right")), 0);
    		buttonParams.setLayoutParams(layoutParams);
    		
        	// A second button is optional. When present it gets the same 30dp default box and the
        	// same horizontal margins.
        	buttonParams = (ImageView) listLayout.findViewById(R.id.button2);
        	if(buttonParams != null) {  // Not all layouts have button2
	        	if(buttonParams.getLayoutParams() != null) {
	        		layoutParams = (LinearLayout.LayoutParams) buttonParams.getLayoutParams();
	    		} else {
	    			layoutParams = new LinearLayout.LayoutParams(Utils.dpToPx(context, 30), Utils.dpToPx(context, 30));
	    		}
	        	
	    		layoutParams.setMargins(Utils.dpToPx(context, paddingParams.optInt("left")), 0, Utils.dpToPx(context, paddingParams.optInt("right")), 0);
	    		buttonParams.setLayoutParams(layoutParams);
        	}
        	
        	buttonParams = (ImageView) listLayout.findViewById(R.id.button2);
        	if(buttonParams != null) {
	        	if(buttonParams.getLayoutParams() != null) {
	        		layoutParams = (LinearLayout.LayoutParams) buttonParams.getLayoutParams();
	    		} else {
	    			layoutParams = new LinearLayout.LayoutParams(Utils.dpToPx(context, 30), Utils.dpToPx(context, 30));
	    		}
	        	
	    		layoutParams.setMargins(Utils.dpToPx(context, paddingParams.optInt("left")), 0, Utils.dpToPx(context, paddingParams.optInt("right")), 0);
	    		buttonParams.setLayoutParams(layoutParams);
        	}
        	
        	LinearLayout disclosureCell = (LinearLayout) listLayout.findViewById(R.id.disclosure_cell);
        	// Not all list rows have a disclosure
        	if(disclosureCell != null) {
				// The disclosure cell takes all four cell padding values as its padding.
				disclosureCell.setPadding(
						Utils.dpToPx(context, paddingParams.optInt("left")), 
						Utils.dpToPx(context, paddingParams.optInt("top")), 
						Utils.dpToPx(context, paddingParams.optInt("right")), 
						Utils.dpToPx(context, paddingParams.optInt("bottom"))
						);
        	}
        	
        	ImageView arrowParams = (ImageView) listLayout.findViewById(R.id.arrow);
        	LinearLayout.LayoutParams llParams;
        	if(arrowParams.getLayoutParams() != null) {
        		llParams = (LinearLayout.LayoutParams) arrowParams.getLayoutParams();
    		} else {
    			llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		}
    		
    		// Arrow height is in dp and defaults to 16 when disclosure-icon-size is missing.
    		llParams.height = Utils.dpToPx(context, rowParams.optInt("disclosure-icon-size", 16));
    		arrowParams.setLayoutParams(llParams);
        	
        	LinearLayout contentCell = (LinearLayout) listLayout.findViewById(R.id.content_cell);
        	// The content cell also takes all four cell padding values, so text lines up with the
        	// disclosure cell.
        	contentCell.setPadding(Utils.dpToPx(context, paddingParams.optInt("left")), Utils.dpToPx(context, paddingParams.optInt("top")), Utils.dpToPx(context, paddingParams.optInt("right")), Utils.dpToPx(context, paddingParams.optInt("bottom")));
        	
        	JSONObject fontParams = cell.optJSONObject("primary-font");
        	TextView listTitle = (TextView) listLayout.findViewById(R.id.list_complex_title);
    		// List fonts carry literal colors, so applyFontMetrics is used here instead of the
    		// variable form.
    		applyFontMetrics(context, listTitle, fontParams);
    		
    		fontParams = cell.optJSONObject("secondary-font");
        	TextView listCaption = (TextView) listLayout.findViewById(R.id.list_complex_caption);
    		applyFontMetrics(context, listCaption, fontParams);
    		
    		// Using padding instead of margins for the timestamp
    		LinearLayout time = (LinearLayout) listLayout.findViewById(R.id.list_timestamp_layout);
    		// The timestamp block is optional. It gets horizontal padding only, so its height is
    		// unchanged.
    		if(time != null) {
	    		time.setPadding(Utils.dpToPx(context, paddingParams.optInt("left")), 0, Utils.dpToPx(context, paddingParams.optInt("right")), 0);
    		}
    	}
    }
	
	
	/**
	 * Uses the default search results row layout.
	 */
	public static View getSearchResultLayout(Context context) {
		return getSearchResultLayout(context, R.layout.search_results_row);
	}
	
	
	/**
	 * The inflated root must be a RelativeLayout, or the cast throws.
	 */
	public static View getSearchResultLayout(Context context, int layoutId) {
		RelativeLayout resultLayout = (RelativeLayout) LayoutInflater.from(context).inflate(layoutId, null);
		applySearchResultLayout(context, resultLayout, resultLayout.getLayoutParams() != null ? (AbsListView.LayoutParams) resultLayout.getLayoutParams() : new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		return resultLayout;
	}

	
	/**
	 * Unlike applyListLayout there is no null check: the default list metrics, with their "row"
	 * and "cell" objects, must exist. The arrow must sit in a RelativeLayout, since its params are
	 * cast to that type.
	 */
	public static void applySearchResultLayout(Context context, final View resultLayout, ViewGroup.LayoutParams resultParams)
	{
		JSONObject listMetrics = SyncEngine.getListMetrics(context, "default");
		JSONObject rowParams = listMetrics.optJSONObject("row");
		JSONObject cell = listMetrics.optJSONObject("cell");
    	
		resultParams.height = Utils.dpToPx(context, rowParams.optInt("height"));
    	resultLayout.setLayoutParams(resultParams);
    	
    	resultLayout.setBackgroundColor(Color.parseColor(rowParams.optString("background-color")));
    	
    	JSONObject fontParams = cell.optJSONObject("primary-font");
    	// The title and caption take literal colors from the list cell fonts.
    	TextView listTitle = (TextView) resultLayout.findViewById(com.evernote.androidsdk.R.id.title);
		applyFontMetrics(context, listTitle, fontParams);
		
		fontParams = cell.optJSONObject("secondary-font");
    	TextView listCaption = (TextView) resultLayout.findViewById(R.id.caption);
		applyFontMetrics(context, listCaption, fontParams);
		
		ImageView arrowParams = (ImageView) resultLayout.findViewById(R.id.arrow);
		
		RelativeLayout.LayoutParams layoutParams;
		if(arrowParams.getLayoutParams() != null) {
			layoutParams = (RelativeLayout.LayoutParams) arrowParams.getLayoutParams();
		} else {
			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		
		layoutParams.height = Utils.dpToPx(context, rowParams.optInt("disclosure-icon-size", 16));
		arrowParams.setLayoutParams(layoutParams);
	}
	
	
	/**
	 * Applies the same row height, background and arrow height as applySearchResultLayout, but
	 * styles the search_layout_title and search_layout_caption views instead. It has the same
	 * precondition that default list metrics exist.
	 */
	public static void applySearchLayoutMetrics(Context context, final View resultLayout, ViewGroup.LayoutParams resultParams)
	{
		JSONObject listMetrics = SyncEngine.getListMetrics(context, "default");
		JSONObject rowParams = listMetrics.optJSONObject("row");
		JSONObject cell = listMetrics.optJSONObject("cell");
    	
		resultParams.height = Utils.dpToPx(context, rowParams.optInt("height"));
    	resultLayout.setLayoutParams(resultParams);
    	
    	resultLayout.setBackgroundColor(Color.parseColor(rowParams.optString("background-color")));
		
		ImageView arrowParams = (ImageView) resultLayout.findViewById(R.id.arrow);
		
		RelativeLayout.LayoutParams layoutParams;
		if(arrowParams.getLayoutParams() != null) {
			layoutParams = (RelativeLayout.LayoutParams) arrowParams.getLayoutParams();
		} else {
			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		
		layoutParams.height = Utils.dpToPx(context, rowParams.optInt("disclosure-icon-size", 16));
		arrowParams.setLayoutParams(layoutParams);
		
    	JSONObject fontParams = cell.optJSONObject("primary-font");
    	TextView listTitle = (TextView) resultLayout.findViewById(R.id.search_layout_title);
		applyFontMetrics(context, listTitle, fontParams);
		
		fontParams = cell.optJSONObject("secondary-font");
    	TextView listCaption = (TextView) resultLayout.findViewById(R.id.search_layout_caption);
		applyFontMetrics(context, listCaption, fontParams);
	}
	
	
	/**
	 * "color-variable" is resolved through the theme variable map before parsing; an unknown name
	 * throws as in applyMenuMetrics. Size, weight, line mode and alignment are then set by
	 * applyCommonFontMetrics.
	 */
	public static void applyVariableFontMetrics(Context context, TextView textView, JSONObject fontParams)
	{		
		Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(context);
		String variable = themeVariables.get(fontParams.optString("color-variable")).value;
		
		textView.setTextColor(getColorFromHex(variable));
		
		applyCommonFontMetrics(context, textView, fontParams);
	}

	
	/**
	 * "color" must hold a color string that Color.parseColor accepts; otherwise parsing throws an
	 * IllegalArgumentException.
	 */
	public static void applyFontMetrics(Context context, TextView textView, JSONObject fontParams)
	{
		textView.setTextColor(getColorFromHex(fontParams.optString("color")));
		
		applyCommonFontMetrics(context, textView, fontParams);
	}
	
	
	/**
	 * "size" is read in points, converted by Utils.ptToSp and applied in sp; a missing size reads
	 * as 0. Weights other than "normal" and "bold" leave the typeface unchanged, and alignments
	 * other than left, center and right leave gravity unchanged. text-mode is always applied, so a
	 * missing key resets any single-line setup from the layout.
	 */
	public static void applyCommonFontMetrics(Context context, TextView textView, JSONObject fontParams)
	{
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(context, fontParams.optInt("size")));
		
		String weight = fontParams.optString("weight");
		if("normal".equals(weight)) {
			textView.setTypeface(Typeface.DEFAULT);
		} else if("bold".equals(weight)) {
			textView.setTypeface(Typeface.DEFAULT_BOLD);
		}
		
		// Probably don't want to allow this since we hardcode the containing element to a fixed height and
		// it only shows one line (it gets a single line instance of TextView and the user can't see the rest anyway)
		if("single-line".equals(fontParams.optString("text-mode"))) {
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setMaxLines(1);	
    	} else {
    		
    		// Reset to default
    		textView.setSingleLine(false);
    		// Integer.MAX_VALUE is TextView's no-limit value, which undoes an earlier single-line
    		// limit.
    		textView.setMaxLines(Integer.MAX_VALUE);
    		textView.setEllipsize(null);
    	}
		
		String alignment = fontParams.optString("alignment");
		if("left".equals(alignment)) {
			// TextView.setGravity replaces the whole gravity. A horizontal value alone discards
			// vertical gravity from the layout, and TextView then adds TOP.
			textView.setGravity(Gravity.LEFT);
		} else if("center".equals(alignment)) {
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if("right".equals(alignment)) {
			textView.setGravity(Gravity.RIGHT);
		}
	}
	
	
	/**
	 * Sizes and colors the date picker from three theme variables: height in dp, background and
	 * foreground. The height variable must parse as an integer, or Integer.parseInt throws a
	 * NumberFormatException. The date text takes the list cell's primary font.
	 */
	public static void applyDatePickerMetrics(Context context, ViewGroup datePicker, ViewGroup.LayoutParams params)
	{
    	Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(context);		
    	
    	JSONObject tableMetrics = SyncEngine.getListMetrics(context, "default");
    	JSONObject table = tableMetrics.optJSONObject("table");
    	
    	int iconWidthAndHeight = Utils.dpToPx(context, table.optInt("disclosure-icon-size", 16));
    	
    	params.height = Utils.dpToPx(context, Integer.parseInt(themeVariables.get("menu-metrics-date-picker-height").value));
    	datePicker.setLayoutParams(params);
    	datePicker.setBackgroundColor(Color.parseColor(themeVariables.get("menu-metrics-date-picker-bg").value));
    	
    	String itemColor = themeVariables.get("menu-metrics-date-picker-fg").value;
    	// Both side buttons get the foreground color as their tint.
    	ColorTransformImageButton left = (ColorTransformImageButton) datePicker.findViewById(R.id.leftButton);
    	left.setTransformColor(Color.parseColor(itemColor));

    	ColorTransformImageButton center = (ColorTransformImageButton) datePicker.findViewById(R.id.rightButton);
    	center.setTransformColor(Color.parseColor(itemColor));
    	
    	JSONObject listMetrics = SyncEngine.getListMetrics(context, "default");
    	JSONObject cell = listMetrics.optJSONObject("cell");
    	JSONObject fontParams = cell.optJSONObject("primary-font");
    	TextView date = (TextView) datePicker.findViewById(R.id.dateText);
    	applyFontMetrics(context, date, fontParams);
    	// Runs after applyFontMetrics so the foreground theme color replaces the font's own color.
    	date.setTextColor(Color.parseColor(itemColor));
	}

	
	/**
	 * Inflated with no parent, so the caller decides how to attach it.
	 */
	public static View getListSeparator(Context context)
	{
		return LayoutInflater.from(context).inflate(R.layout.alerts_list_header, null);
	}
	
	
	/**
	 * Drawable.createFromPath returns null when the file is missing or can't be decoded. In that
	 * case the method tries light-bg.png in the app files directory, and the result can still be
	 * null if that fails too.
	 */
	public static Drawable getListSeparatorImage(Context context)
	{
		// Keep the theme-specified colors and icons if we can
		Drawable listSeparatorImageDrawable = Drawable.createFromPath(SyncEngine.getThemeResourceUrlLegacy(context, "bg-primary-img"));
		
		// Otherwise fall back to the light background image in the files directory
		if(listSeparatorImageDrawable == null) {
			listSeparatorImageDrawable = Drawable.createFromPath(new File(ShellUtils.getFilesDir(context), "light-bg.png").getAbsolutePath());
		}
		
		return listSeparatorImageDrawable;
	}
	

	/**
	 * Colour is always an RRGGBB value in hex.
	 **/
	public static int getColorFromHex(String hexColor) {
		// Color.parseColor() also accepts #AARRGGBB and a set of color names
		// as well as #RRGGBB.
		
		// However, this is what the spec says and if we need to accept more options
		// we can open it up later.
		int color = Color.parseColor(hexColor);
		
		return color;
	}
	
	
	/**
	 * addRule with an anchor of 0 removes the CENTER_VERTICAL rule. The view must already have
	 * RelativeLayout params. The same view is returned so calls can be chained.
	 */
	public static TextView setTitleViewParams(TextView tv) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_VERTICAL,0);
		tv.setLayoutParams(params);
		return tv;
	}
	
	
	/**
	 * Empty URIs show the given image. Images are cached in memory and on disk and EXIF
	 * orientation is ignored. RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha: a
	 * 100x100 image takes 20,000 bytes rather than 40,000.
	 */
	public static DisplayImageOptions getListDisplayImageOptions(int defaultImageId) {
		return new DisplayImageOptions.Builder()
	    .showImageForEmptyUri(defaultImageId)
	    .cacheInMemory(true)
	    .cacheOnDisc(true)
	    .considerExifParams(false)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .build();
	}

	
	/**
	 * Same settings as the single-argument form, plus one image shown both while loading and when
	 * loading fails.
	 */
	public static DisplayImageOptions getListDisplayImageOptions(int imageForEmptyUri, int imageToShowWhileLoadingOrOnFailure) {
		return new DisplayImageOptions.Builder()
		.showImageOnFail(imageToShowWhileLoadingOrOnFailure)
	    .showImageOnLoading(imageToShowWhileLoadingOrOnFailure)
	    .showImageForEmptyUri(imageForEmptyUri)
	    .cacheInMemory(true)
	    .cacheOnDisc(true)
	    .considerExifParams(false)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .build();
	}
	
	
	// TODO: We should be defaulting these in the calling code
	public static DisplayImageOptions getListDisplayImageOptions() {
		// Falls back to the badimage drawable for empty URIs.
		return getListDisplayImageOptions(R.drawable.badimage);
	}
	
	
	/**
	 * The collator uses the default locale at its first call and is reused afterwards. At
	 * SECONDARY strength, case differences are ignored but accents are not: "a" and "A" compare
	 * equal, while "a" and "á" differ.
	 */
	public static Collator getCollator()
	{
		if(collator == null) {
			collator = Collator.getInstance();
			
			// Secondary strength tells accented characters apart
			collator.setStrength(Collator.SECONDARY);
		}
		
		return collator;
	}
	
	
	// You normally don't want to keep scaling up the size for large fonts --
	// scaling up to some maximum value seems appropriate.
	public static void enforceTextSizeLimits(Context context, TextView textView) {
		enforceTextSizeLimits(context, textView, null);
	}
	
	/**
	 * Runs only when the theme defines list font limits. getTextSize gives pixels, which are
	 * turned into sp with scaledDensity. Each limit is 1.0 plus the configured value; scaleFactor
	 * is 1 so it doesn't change them. Example: a max of 17.0 gives an 18sp cap, so 20sp text
	 * becomes 18sp, ellipsized and single-line. The parent must already be laid out, since
	 * getHeight is 0 before layout.
	 */
	public static void enforceTextSizeLimits(Context context, TextView textView, View parent) {
		if(SyncEngine.hasListFontLimits(context)) {
			float originalSize = textView.getTextSize();
    		Double maxSize = SyncEngine.getMaxListFontSize(context);
    		Double minSize = SyncEngine.getMinListFontSize(context);
    		
    		Double scaleFactor = 1.0;
    		// A null limit means it is not configured; both comparisons below check for null
    		// before using these.
    		Double minSizeScaled = minSize != null ? (1.0 + minSize) * scaleFactor : null;
    		Double maxSizeScaled = maxSize != null ? (1.0 + maxSize) * scaleFactor : null;
    		float originalSizeSp = originalSize / context.getResources().getDisplayMetrics().scaledDensity;
    		
    		// Apply max and overflow size limit
	    	if(maxSize != null && originalSizeSp >= maxSizeScaled) {    		
	    	    // The max limit is tested first, so it wins when a size meets both limits.
	    	    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,  maxSizeScaled.floatValue());
	    	    
	    	    // In this case, just to be safe, show a single line in case the views aren't sized properly
	    	    textView.setEllipsize(TextUtils.TruncateAt.END);
	    	    textView.setSingleLine();
	    	} 
	    	// Apply min size limit
	    	else if(minSize != null && originalSizeSp <= minSizeScaled) {
	    	    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,  minSizeScaled.floatValue());
	    	    
	    	    textView.setEllipsize(TextUtils.TruncateAt.END);
	    	    textView.setSingleLine();
	    	}
	    	
	    	// Resize the parent view container to be the relative size of the newly scaled up/down text height
	    	float scale = textView.getTextSize() / originalSize;
	    	// scale is the new pixel size over the old one, and it is exactly 1 when neither limit
	    	// applied. Example: 20sp to 18sp gives 0.9, so a parent 100px high becomes 90px with
	    	// its width kept. The parent's params are replaced by new RelativeLayout params.
	    	if(parent != null && scale != 1) { 		
	    		// Restore the view height to the newly scaled up or down text height
		    	// Get the view's height now
		    	int currentHeight = parent.getHeight();
		    	// Scale by the same amount as the TextView
		    	int newHeight = (int) (currentHeight * scale);
		    	
		    	// Keep the same width
		    	int sameWidth = parent.getWidth();
		    	
		    	// Create a layout parms object with the new height
		        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(sameWidth, newHeight);
		        
		        // Apply it to the view
		        parent.setLayoutParams(params);
	    	}
		}
	}
	
	
	/**
	 * Minimum query length for auto-search; SEARCH_AUTO_START_LENGTH_DEFAULT is passed as the
	 * fallback.
	 */
	public static int getSearchAutoStartLength(Context context) {
		return SyncEngine.getFeatureIntNamed(context, "searchAutoStartLength", SEARCH_AUTO_START_LENGTH_DEFAULT);
	}
	
	
	/**
	 * Change delay before auto-search starts; SEARCH_AUTO_START_DELAY_DEFAULT is passed as the
	 * fallback.
	 */
	public static int getSearchAutoStartDelay(Context context) {
		return SyncEngine.getFeatureIntNamed(context, "searchAutoStartDelay", SEARCH_AUTO_START_DELAY_DEFAULT);
	}
}
