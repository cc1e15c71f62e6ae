/*
 * Shows a three-row exhibitor menu: All Exhibitors, Browse by Category and Browse by Location,
 * each styled from the "default" menu metrics with a disclosure icon. InitializeLauncherTask loads
 * metrics, the image loader and localized captions into fields in the background. Its UI step then
 * wires and styles the three rows from those fields. Each tap goes through launchFragment, which
 * tags the new fragment with a "launcher" flag so that ExhibitorCategoryFragment opens without its
 * own All Exhibitors row.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

public class ExhibitorLauncherFragment extends TimedFragment {
    public final static String TAG = "ExhibitorLauncherFragment";

    public final static String CAPTION_CONTEXT = "Exhibitors";

    private String allExhibitorsString;
    private String allCategoriesString;
    private String allLocationsString;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;

    JSONObject menuMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    String disclosureIconPath;

    public ExhibitorLauncherFragment() {
        fragmentTag = TAG;
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_launcher);
        }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        }

    private void init() {
        new InitializeLauncherTask().execute();
        }

    /**
     * onPreExecute shows the progress dialog, doInBackground fills the outer fields, and
     * onPostExecute uses them and dismisses the dialog. The fields are null until doInBackground
     * finishes.
     */
    private class InitializeLauncherTask extends AsyncTask<Void, Void, Void> {

    	@Override
    	protected void onPreExecute() {
    		showProgressDialog();
    }

        @Override
        protected Void doInBackground(Void... nothing) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));

            menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
            tableMetrics = menuMetrics.optJSONObject("table");
            rowMetrics = menuMetrics.optJSONObject("row");

            imageLoader = ImageLoader.getInstance();
            // Configures the shared Universal Image Loader singleton with defaults. Once a
            // configuration is set, the library keeps it and ignores later init calls.
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();
            // The icon URL comes from the theme variable named by the row metrics'
            // "disclosure-icon-variable" key.
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

            allExhibitorsString = SyncEngine.localizeString(activity, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT);
            allCategoriesString = SyncEngine.localizeString(activity, "Browse by Category", "Browse by Category", CAPTION_CONTEXT);
            allLocationsString = SyncEngine.localizeString(activity, "Browse by Location", "Browse by Location", CAPTION_CONTEXT);

            return null;
        }
        @Override
        public void onPostExecute(Void v) {
	        // Each of the three rows gets the same treatment: a click listener, layout params
	        // (existing LinearLayout params or full width with wrap-content height), menu styling,
	        // a caption and the disclosure icon.
	        LinearLayout allExhibitors = (LinearLayout)parentView.findViewById(R.id.allExhibitorsButton);
            allExhibitors.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    launchFragment(new ExhibitorsListFragment());
                    }
                });

            LinearLayout.LayoutParams allExhibitorPrams = (allExhibitors.getLayoutParams() != null) ?
                (LinearLayout.LayoutParams) allExhibitors.getLayoutParams() :
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
            ListUtils.applyMenuLayout(activity, allExhibitors, allExhibitorPrams);

            TextView allExhibitorsText = (TextView)allExhibitors.findViewById(R.id.list_complex_title);
            allExhibitorsText.setText(allExhibitorsString);

            ImageView exhibitorsIcon =(ImageView) allExhibitors.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, exhibitorsIcon, imageDisplayOptions );

            // Opens the top-level category list. Its "launcher" flag gives it the "Categories"
            // title and hides its duplicate All Exhibitors row.
            LinearLayout allCategories = (LinearLayout)parentView.findViewById(R.id.allCategoriesButton);
            allCategories.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    launchFragment(new ExhibitorCategoryFragment());
                    }
                });

            LinearLayout.LayoutParams allCategoriesPrams = (allCategories.getLayoutParams() != null) ?
                (LinearLayout.LayoutParams) allCategories.getLayoutParams() :
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
            ListUtils.applyMenuLayout(activity, allCategories, allCategoriesPrams);

            TextView allCategoriesText = (TextView)allCategories.findViewById(R.id.list_complex_title);
            allCategoriesText.setText(allCategoriesString);

            ImageView categoriesIcon =(ImageView) allCategories.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, categoriesIcon, imageDisplayOptions );

            // Opens the locations list, with the same "launcher" flag passed by launchFragment.
            LinearLayout allLocations = (LinearLayout)parentView.findViewById(R.id.allLocationsButton);
            allLocations.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    launchFragment(new ExhibitorLocationsFragment());
                    }
                });

            LinearLayout.LayoutParams allLocationsPrams = (allLocations.getLayoutParams() != null) ?
                (LinearLayout.LayoutParams) allLocations.getLayoutParams() :
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
            ListUtils.applyMenuLayout(activity, allLocations, allLocationsPrams);

            TextView allLocationsText = (TextView)allLocations.findViewById(R.id.list_complex_title);
            allLocationsText.setText(allLocationsString);

            ImageView locationsIcon =(ImageView) allLocations.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, locationsIcon, imageDisplayOptions );

        	// The dialog is dismissed only after all three rows are set up.
        	dismissProgressDialog();
			helpManager.trigger("ch_tmpl_exhibitors_menu");
            }

        /**
         * Replaces any arguments on f with a bundle holding only launcher=true. Nothing happens
         * when f is null or the activity is absent or not a FragmentLauncher.
         */
        protected void launchFragment(TimedFragment f) {
            if (f != null && activity != null && activity instanceof FragmentLauncher) {
            	Bundle args = new Bundle();
            	args.putBoolean("launcher", true);
            	f.setArguments(args);
                ((PanesActivity) activity).addFragment(
                        ExhibitorLauncherFragment.this, f);
                }
            }

        }
}
