/*
 * Flattens several named sections, each backed by its own Adapter, into one list with a header row
 * before each section. Positions are laid out section by section: the header takes offset 0 of a
 * block and the items take offsets 1 to count, so a section of n items uses n+1 positions.
 * getItem, getItemViewType and getView all walk the sections in insertion order with this
 * arithmetic. Header rows are drawn by an inner ArrayAdapter styled from the "section-header" list
 * metrics, and one section index can be shown in a highlight color. Header rows use view type 0
 * and are disabled, and each section's item types are shifted past the types of the sections
 * before it.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class SeparatedListAdapter extends BaseAdapter {

    /**
     * LinkedHashMap keeps insertion order, which the position walk relies on and which matches the
     * order of titles in headers.
     */
    public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
    /**
     * Section titles in the same order as sections; getView indexes it by section number.
     */
    public final ArrayAdapter<String> headers;
    public final static int TYPE_SECTION_HEADER = 0;
    
    /**
     * -1 highlights no section, because section numbers start at 0.
     */
    int highlightSection = -1;
    int highlightColor = Color.BLACK;
    JSONObject headerMetrics;

    public SeparatedListAdapter(Context context) {
        // Read once and shared by header coloring here and by the header styling in
        // SeparatedListArrayAdapter.
        headerMetrics = SyncEngine.getListMetrics(context, "default").optJSONObject("section-header");
    	headers = new SeparatedListArrayAdapter(context, R.layout.alerts_list_header);
    }
    
    public void setHighlightSection(int section, int color) {
        this.highlightSection = section;
        this.highlightColor = color;
    }

    /**
     * Call once per section in display order; the title is both the header text and the map key.
     */
    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }

    /**
     * Example: section A with 2 items and section B with 3. Position 0 gives "A" and positions 1
     * and 2 give A's items. Position 5 becomes 2 after A's size of 3 is subtracted, which gives
     * B.getItem(1). Positions past the end return null.
     */
    public Object getItem(int position) {
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            // check if position inside this section
            if(position == 0) return section;
            if(position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        // For the A and B example: (2+1)+(3+1)=7.
        for(Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        // One type shared by all headers, plus every type of every section.
        for(Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Starts at 1 because 0 is the header type. Example: if A has 2 view types and B has 1,
        // A's items get types 1 and 2 and B's items get type 3. Positions past the end give -1.
        int type = 1;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if(position == 0) return TYPE_SECTION_HEADER;
            if(position < size) return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }
    
    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
    	// Only header positions map to type 0, so every item row stays clickable.
    	if(getItemViewType(position) == TYPE_SECTION_HEADER) {
    		return false; // section headers are not clickable
    	}
    	return true; // items within sections are
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Counts the sections passed, and is used as the index into headers.
        int sectionnum = 0;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if(position == 0) {
            	// set color here from header color array based on the section
            	View view = headers.getView(sectionnum, convertView, parent);
            	
            	// The highlighted section gets highlightColor; every other header is reset to the
            	// metrics font color, because views may be recycled.
            	if (sectionnum == highlightSection) {
                	((TextView)view.findViewById(R.id.list_header_title)).setTextColor(highlightColor);
                } else {
    	    		int defaultColor = ListUtils.getColorFromHex(headerMetrics.optJSONObject("font").optString("color"));;
    	    		((TextView)view.findViewById(R.id.list_header_title)).setTextColor(defaultColor);
                }
            	
            	return view;
            }
            // Item rows are delegated to the section's own adapter with a section-relative
            // position.
            if(position < size) return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum ++;
        }
        return null;
    }

    public long getItemId(int position) {
        // The id is just the flat position.
        return position;
    }

    /**
     * Renders section titles as header rows, styled once per created view from headerMetrics.
     */
    private class SeparatedListArrayAdapter extends ArrayAdapter<String> {
    	Context ctx;
    	
    	public SeparatedListArrayAdapter(Context context,
    			int textViewResourceId) {
    		super(context, textViewResourceId);
    		this.ctx = context;
    	}
    	
    	public SeparatedListArrayAdapter(Context context,
    			int textViewResourceId, String metricsType) {
    		super(context, textViewResourceId);
    		this.ctx = context;
    	}

    	@Override
    	public View getView(int position, View view, ViewGroup parent) {
    		ListViewHolder.ListHeaderViewHolder viewHolder;
    		// Styling runs only when a new header view is built; recycled views keep their styling
    		// and only get new text.
    		if(view == null) {
    			view = ListUtils.getListSeparator(ctx);

    			viewHolder = new ListViewHolder.ListHeaderViewHolder();
    			viewHolder.headerView = 
    				(TextView)view.findViewById(R.id.list_header_title);
    			viewHolder.headerBackground =
    				(ImageView)view.findViewById(R.id.background);
    			viewHolder.headerBackground.setVisibility(View.GONE);
    			
    			AbsListView.LayoutParams viewLayout;
    			if (view.getLayoutParams() != null) {
    				viewLayout = (AbsListView.LayoutParams) view.getLayoutParams();
    			} else {
    				viewLayout = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
    			}
    			// A fallback of 30 dp when the metrics give no height, converted to pixels through
    			// Utils.dpToPx.
    			int defaultHeight = 30;
    			viewLayout.height = Utils.dpToPx(ctx, headerMetrics.optInt("height",defaultHeight));
    			view.setLayoutParams(viewLayout);
    			
    			JSONObject padding = headerMetrics.optJSONObject("padding");
    			// Padding values are passed to setPadding as given, with 0 for any missing side.
    			view.setPadding(padding.optInt("left",0), padding.optInt("top",0), padding.optInt("right",0), padding.optInt("bottom",0));
    			
    			// "background-color" must be a string Color.parseColor accepts, such as "#RRGGBB".
    			view.setBackgroundColor(Color.parseColor(headerMetrics.optString("background-color")));
    			
    			// Only "center", "top" and "bottom" change the gravity; other values keep the
    			// layout's own gravity. The cast expects a RelativeLayout root.
    			if (headerMetrics.has("vertical-content-alignment")) {
    				String verticalAlignment = headerMetrics.optString("vertical-content-alignment");
    				if ("center".equals(verticalAlignment)) {
    					((RelativeLayout)view).setGravity(Gravity.CENTER_VERTICAL);
    				} else if ("top".equals(verticalAlignment)) {
    					((RelativeLayout)view).setGravity(Gravity.TOP);
    				} else if ("bottom".equals(verticalAlignment)) {
    					((RelativeLayout)view).setGravity(Gravity.BOTTOM);
    				}
    			}
    			
    			ListUtils.applyFontMetrics(ctx, viewHolder.headerView, headerMetrics.optJSONObject("font"));
    			
    			// The holder is stored on the tag so recycled views skip the findViewById lookups.
    			view.setTag(viewHolder);	
    		} else {
    			viewHolder = (ListViewHolder.ListHeaderViewHolder)view.getTag();
    		}

    		// The text is set on every call because a recycled view may show another title; the
    		// content description adds " divider." for screen readers.
    		viewHolder.headerView.setText(getItem(position));
    		viewHolder.headerView.setContentDescription(getItem(position) + " divider.");

    		return view;
    	}
    }
}
