/*
 * Shows guided tours as a list under a header with a picture and a description, styled from the
 * app's default list metrics, and opens a detail pane for the tapped tour. onCreateView inflates
 * the list, adds the header and initialises GuidedToursHelper. init, run from onActivityCreated,
 * applies text, colors, dividers and margins. onResume rebuilds the adapter every time the
 * fragment returns, with tour data drawn from GuidedToursHelper. The inner adapter reads the
 * fragment's image loader, display options and disclosure icon path, so init must have run before
 * any row is built.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fragment displaying list of available guided tours.
 */

public class GuidedToursListFragment extends TimedFragment {
    public static final String TAG = "GuidedToursListFragment";
    private ListView list;
    private DisplayImageOptions imageDisplayOptions;
    private ImageLoader imageLoader;
    /**
     * Default list metrics from SyncEngine; table and row are sub-objects read from it in init.
     */
    private JSONObject listMetrics;
    private JSONObject tableMetrics;
    private JSONObject rowMetrics;
    /**
     * Theme URL of the arrow image, loaded into each newly built row view.
     */
    private String disclosureIconPath;
    /**
     * Kept as a field because init, called later from onActivityCreated, sets its text and
     * background.
     */
    private View headerLayout;

    public GuidedToursListFragment() {
        fragmentTag = TAG;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = onCreateView(inflater, container, savedInstanceState, R.layout.guided_tours_list);

        list = (ListView) root.findViewById(R.id.list);

        // add header
        headerLayout = inflater.inflate(R.layout.guided_tours_list_header, null);
        String headerImageUrl = SyncEngine.getShowRecord(activity).optString("guided_tours_image_url");
        if (headerImageUrl != null) {
            // If imageForURL returns null, the header image view is left as the layout defines it.
            Bitmap image = ImageCaching.imageForURL(activity, headerImageUrl, false);
            if (image != null) {
                // Marking the bitmap as 72 dpi makes the drawable scale it by screen density over
                // 72 when drawn, e.g. about 4.4 times on a 320 dpi screen.
                image.setDensity(72);
                ImageView iv = (ImageView)headerLayout.findViewById(R.id.headerimage);
                iv.setImageBitmap(image);
            }
        }
        // Passing false makes the header unselectable, but it still takes list position 0, which
        // the click handler subtracts.
        list.addHeaderView(headerLayout, null, false);
        // Must run before onResume builds the adapter, because the adapters read their tour lists
        // from the helper.
        GuidedToursHelper.init(activity);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupGuidedToursList();
    }

    /**
     * Applies localised text and the theme's list metrics; relies on onCreateView having already
     * set list and headerLayout.
     */
    protected void init() {
        setTimedAction("Guided Tour List");

        setActionBarTitle(SyncEngine.localizeString(activity, "Guided Tours"));

        TextView tvInfo = (TextView)headerLayout.findViewById(R.id.infotv);
        tvInfo.setText(SyncEngine.localizeString(activity, "GuidedToursDescription", "Guided Tours are a convenient way to get information about a lot of exhibitors quickly on the show floor."));

        // Row and table may be absent and are null-checked below; separator and table background
        // are applied only when their keys are present.
        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

        if (rowMetrics != null) {
            // The header takes the row background color so it matches the rows below it;
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            headerLayout.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
        }

        JSONObject font = listMetrics.optJSONObject("cell").optJSONObject("primary-font");

        // Font size comes in points and is converted to sp before being applied as a scaled text
        // size.
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(activity, font.optInt("size")));
        tvInfo.setTextColor(Color.parseColor(font.optString("color")));

        if (rowMetrics != null && rowMetrics.has("separator")) {
            JSONObject separator = rowMetrics.optJSONObject("separator");
            ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
            list.setDivider(color);
            list.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));

        }

        if (tableMetrics != null) {
            JSONObject padding = tableMetrics.optJSONObject("padding");
            // These params replace the list's own; table padding top and bottom become margins,
            // left and right stay 0, and a missing padding object leaves all margins at 0.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (padding != null) {
                layoutParams.setMargins(0, padding.optInt("top"),0, padding.optInt("bottom"));
            }
            list.setLayoutParams(layoutParams);
            if (tableMetrics.has("background-color")) {
                list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
            }
        }
    }

    /**
     * Runs on every resume so ownership and prices are rebound. Only one section is added: free
     * tours when any exist, otherwise paid tours.
     */
    private void setupGuidedToursList() {

        final SeparatedListAdapter adapter = new SeparatedListAdapter(activity);

        if (GuidedToursHelper.hasStandardTours()) {
            String title = SyncEngine.localizeString(activity, "Free Tours");
            adapter.addSection(title, new GuidedToursAdapter(activity, false));
        } else {
            String title = SyncEngine.localizeString(activity, "Paid Tours");
            adapter.addSection(title, new GuidedToursAdapter(activity, true));
        }

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Position counts the header view, so 1 is subtracted; e.g. a tap at position 2
                // asks the separated adapter for its item 1.
                GuidedTour tour = (GuidedTour) adapter.getItem(position-1);	// skip header

                TimedFragment detailFragment = new GuidedTourDetailFragment();

                Bundle args = new Bundle();
                // The detail fragment receives only the tour's server id, under the key tourId.
                args.putString("tourId", tour.serverId);
                detailFragment.setArguments(args);

                // launch fragment
                if (activity!=null && activity instanceof FragmentLauncher) {
                    ((PanesActivity) activity).addFragment(GuidedToursListFragment.this, detailFragment);
                }

            }
        });

        // Closes the helper's progress dialog once the list has its adapter.
        GuidedToursHelper.dismissProgressDialog(activity);
    }

    /**
     * Row adapter for one tour group. premium selects the helper's premium list instead of the
     * standard one and decides whether captions show a price or purchase state.
     */
    public class GuidedToursAdapter extends BaseAdapter {
        Context ctx;
        boolean premium;
        /**
         * Taken from GuidedToursHelper at construction and read by index, with positions starting
         * at 0 within this section.
         */
        ArrayList<GuidedTour> guidedTours;

        public GuidedToursAdapter(Context c, boolean premium) {
            super();
            this.premium = premium;
            ctx = c;

            if (premium) {
                guidedTours = GuidedToursHelper.getPremiumTours();
            } else {
                guidedTours = GuidedToursHelper.getStandardTours();
            }
        }

        @Override
        public int getCount() {
            return guidedTours.size();
        }

        @Override
        public Object getItem(int index) {
            return guidedTours.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The row position itself serves as the id.
            return index;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            // reuse row views through a view holder
            ListViewHolder holder;
            // Only newly inflated rows get a holder and the disclosure icon; recycled rows keep
            // both, so per-tour data is bound below on every call.
            if (v==null) {
                v =  ListUtils.getListLayout(ctx);
                holder = new ListViewHolder();

                holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);

                holder.arrow = (ImageView) v.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

                v.setTag(holder);
            } else {
                holder = (ListViewHolder) v.getTag();
            }

            GuidedTour oneTour = guidedTours.get(position);

            holder.listTitle.setText(oneTour.name);

            // Free tour rows set only the title; their caption stays as the row layout provides
            // it.
            if (premium) {

                // Owned tours show Purchased; unowned ones show the price, or an empty caption
                // that the helper fills once the product's price is known.
                if (!oneTour.isTourOwned()) {

                    // Set price
                    String price = oneTour.getPrice();

                    holder.listCaption.setVisibility(View.VISIBLE);

                    if (price!=null) {
                        ((TextView)holder.listCaption).setText(oneTour.getPrice());
                    } else {
                        ((TextView)holder.listCaption).setText("");
                        // mark pertinent view to be updated when price becomes available
                        GuidedToursHelper.addToPriceWaitingList(oneTour.productId, ((TextView)holder.listCaption));
                    }

                } else {
                    // Already purchased
                    ((TextView)holder.listCaption).setText(SyncEngine.localizeString(ctx, "Purchased"));
                    ((TextView)holder.listCaption).setVisibility(View.VISIBLE);

                }

            }

            return v;
        }
    }
}
