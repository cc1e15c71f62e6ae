/*
 * Shows a searchable, sectioned list of products, optionally narrowed to a category path passed in
 * the arguments and to bookmarked products only. init reads the arguments and theme metrics, then
 * calls filterList, which runs a RefreshProductsListTask: its background step builds SQL in
 * getProductsCursor, turns the rows into Product objects, sorts them, groups them into per-section
 * ProductListAdapters and reloads bookmarks and translated names, and onPostExecute installs the
 * result. The fields bookmarked, productNames and exhibitorNames are replaced by that task and
 * read by the row adapter's getView. A local "productUpdated" broadcast starts an
 * UpdateProductTask, which reloads bookmarks and redraws the rows. The static handleProductAction
 * decides, from its parameters and the database contents, whether a category screen, this list or
 * nothing is opened.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProductsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener
    {
        /**
         * Copied into fragmentTag by the constructor.
         */
        public static final String TAG = "ProductListFragment";
        /**
         * Drawable resources for the action-bar filter toggle: the unfilled star while all
         * products show, the filled star while filterFavorites is true.
         */
        int bookmarkIconPath = R.drawable.android_star_unfilled_white;
        int bookmarkIconActivePath = R.drawable.android_star_filled_white;
        /**
         * Theme resource URLs filled in by init and shown through imageLoader on each row's
         * bookmark button and disclosure arrow.
         */
        String bookmarkIconPathList;
        String bookmarkIconActivePathList;
        String disclosureIconPath;
        /**
         * Parsed from a theme value in init; Integer.parseInt throws NumberFormatException if that
         * value is not integer text.
         */
        int listItemMaxTitleLines;
        /**
         * listMetrics is the "default" list metrics; the table and row sections are taken from it
         * with optJSONObject, so either is null when its key is absent.
         */
        JSONObject tableMetrics;
        JSONObject listMetrics;
        JSONObject rowMetrics;
        /**
         * When true, getProductsCursor restricts the query to bookmarked server ids; flipped by
         * the action-bar button.
         */
        boolean filterFavorites = false;
        protected ImageView filterMenuItem;
        /**
         * Server ids of bookmarked products, read by getView for each row's star. It is replaced
         * as a whole by the refresh and update tasks and edited in place by a row's bookmark
         * click.
         */
        ArrayList<String> bookmarked = new ArrayList<String>();
        /**
         * Keyed by the product rowid written as a decimal string; a value here overrides the name
         * read from the products table.
         */
        Map<String,String> productNames = new HashMap<String,String>();
        /**
         * Keyed by exhibitorId; the value becomes the row caption.
         */
        Map<String,String> exhibitorNames = new HashMap<String,String>();
        DisplayImageOptions defaultOptions, productOptions;
        ImageLoader imageLoader;
        /**
         * Edge length in pixels for both the product image and the bookmark button, set once in
         * init from 30 dp.
         */
        int imageSize;
        /**
         * The latest list refresh task; filterList and cancelSearch inspect its status before
         * cancelling or replacing it.
         */
        RefreshProductsListTask st;
        /**
         * Registered in onActivityCreated and unregistered in onDestroy, so broadcasts are only
         * handled between those two calls.
         */
        private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each matching broadcast starts a separate UpdateProductTask with the receiving
                // context.
                if(intent.getAction().equals("productUpdated")) {
                    new UpdateProductTask(context).execute();
                }
            }
          };
		/**
		 * Static, so every instance shares it; init sets it and the refresh task passes it when
		 * loading translations.
		 */
		private static String language;
        /**
         * First visible list position, saved on pause and before opening a detail screen, restored
         * in onResume.
         */
        int index = 0;

        public ProductsListFragment() {
            super();
            fragmentTag = TAG;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            this.setTimedAction("Products");
            // Uses the activity field, so it must run after super.onActivityCreated; the matching
            // unregister is in onDestroy.
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
            	      new IntentFilter("productUpdated"));
            searchHelp.setVisibility(View.VISIBLE);
            searchHelp.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            helpManager.forceTrigger("ch_tmpl_search_local");                    
                        }
                    });      
            // init needs parentView and activity, which are in place once the superclass call
            // above has returned.
            init();
        }
        @Override
        public void onPause() {
            super.onPause();
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            index = lv.getFirstVisiblePosition();  

        }

        @Override
        public void onResume() {
            super.onResume();
                // Only a positive index is restored, since position 0 is where a list starts
                // anyway.
                if (index > 0) {
                    ListView lv = (ListView) parentView.findViewById(android.R.id.list);

                    // A top offset of 0 places the saved item flush with the top; a partial scroll
                    // within that item is not kept.
                    lv.setSelectionFromTop(index, 0);
                }
                initializationComplete();
        }
        @Override
        public void onDestroy() {
            super.onDestroy();
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
          }
        @Override
        protected void populateActionBarMenuItems(List<View> menuItems) {
            // A new ImageView is built each time this is called, with its icon chosen from the
            // current filterFavorites value.
            filterMenuItem = new ImageView(activity);
            filterMenuItem.setClickable(true);
            int filterIcon;
            if (filterFavorites) {
                filterIcon = bookmarkIconActivePath;
            } else {
                filterIcon = bookmarkIconPath;
            }
            filterMenuItem.setImageDrawable(activity.getResources().getDrawable(filterIcon));
            filterMenuItem.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	// The search text is reset before the flag flips and filterList runs, so the
                	// refreshed query reads the reset text rather than the old search.
                	resetSearchText();
                    filterFavorites = !filterFavorites;
                    UserDatabase.logAction(activity, "Products Bookmark View Toggle", filterFavorites ? "ON" : "OFF");
                    filterList();
                    // filterList only starts an asynchronous refresh, while toggleBookmark swaps
                    // the icon at once.
                    toggleBookmark();

                }
            });
            menuItems.add(filterMenuItem);
        }
        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long id)
        {
            // Saved here so returning from the detail screen reopens the list at the same scroll
            // position.
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        	index = lv.getFirstVisiblePosition();  

            TimedFragment f = new ProductDetailFragment();
            Bundle args = new Bundle();
            // The database rowid of the clicked Product is handed to the detail fragment under
            // "id".
            args.putLong("id", ((Product)parent.getAdapter().getItem(arg2)).rowid);
            f.setArguments(args);
            // The detail fragment is only added when activity is non-null and implements
            // FragmentLauncher; otherwise the click does nothing.
            if (activity != null && activity instanceof FragmentLauncher)
            {
                ((PanesActivity)activity).addFragment(this, f);
            }
        }
        /**
         * Category path from the arguments: up to three levels filter the query and the last entry
         * names the screen.
         */
        ArrayList<String> categories;
        protected void init()
        {
        	language = SyncEngine.getLanguage(activity);
            Bundle extras = getArguments();
            if (extras != null) {
                if (extras.containsKey("categories")) {
                    categories = extras.getStringArrayList("categories");
                }
            }

            if (categories != null && categories.size() > 0) {
                setActionBarTitle(categories.get(categories.size() -1));
            } else {
                setActionBarTitle(SyncEngine.localizeString(activity, "Products"));
            }
            
            // The deepest category names the screen; for example ["Tools", "Drills"] gives the
            // title and search hint "Drills".
            String title = (categories != null && categories.size() > 0) ? categories.get(categories.size() -1) : SyncEngine.localizeString(activity, "Products");
            
            setActionBarTitle(title);
            setSearchBoxHint(title);
            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");
            initSearchUI(listMetrics);
            imageLoader = ImageLoader.getInstance();
            // The shared ImageLoader is set up with its default configuration before any row or
            // arrow image is requested.
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            
            bookmarkIconPathList = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
            bookmarkIconActivePathList = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
            disclosureIconPath =  SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
            listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeResourceUrl(activity, "list-item-max-title-lines-products"));
            defaultOptions = ListUtils.getListDisplayImageOptions();
            // The second options set passes the products drawable for both of its image arguments
            // and is used only for product images.
            productOptions = ListUtils.getListDisplayImageOptions(R.drawable.products, R.drawable.products);

            this.setEmptyText(SyncEngine.localizeString(activity, "emptyProducts", "There are no products available at this time."));

            // Converted once here and applied to both row icons whenever getView creates a new
            // row.
            imageSize = Utils.dpToPx(activity, 30);
            ListView lv = (ListView)parentView.findViewById(android.R.id.list);
            lv.setOnItemClickListener(this);
            ImageView disclosure = (ImageView) parentView.findViewById(R.id.search_layout).findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, disclosure, defaultOptions);

            // Table metrics reshape the list: padding top and bottom become top and bottom
            // margins, optInt yields 0 for a missing side, and Color.parseColor throws
            // IllegalArgumentException on an unrecognised colour string.
            if (tableMetrics != null) {
                JSONObject padding = tableMetrics.optJSONObject("padding");
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (padding != null) {
                    layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
                }
                lv.setLayoutParams(layoutParams);
                if (tableMetrics.has("background-color")) {
                    lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
                }
            }
            helpManager.trigger("ch_tmpl_products_list");
            // Starts the first load; every later reload also goes through filterList.
            filterList();
        }
        
        private QueryResults getProductsCursor()
        {
            // Text that is only whitespace counts as no search; for example "   " becomes null and
            // adds no search conditions.
            String constraint = getFilterText();
            if (constraint != null && constraint.trim().length() < 1) {
                constraint = null;
            }
            // Column order is fixed because doInBackground reads the columns by index 0 to 5.
            // DISTINCT collapses the repeated product rows that the category and handout joins can
            // produce.
            QueryBuilder query = new QueryBuilder("SELECT DISTINCT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId, p.sortText");
            query.addFrom("products p");
            List<String> paramList = new ArrayList<String>();
            // Each category level adds one condition and one parameter in the same order, since
            // parameters bind by position; for example ["A", "B"] gives pc.level1 = ? AND
            // pc.level2 = ? with parameters A then B. Levels past the third are ignored.
            if (categories != null && !categories.isEmpty()) {
                query.addFrom("productCategories pc ");
                query.appendAnd("p.rowId = pc.productId ");
                if (categories.size() >= 1) {
                    query.appendAnd("pc.level1 = ?");
                    paramList.add(categories.get(0));
                }
                    
                if (categories.size() >= 2) {
                    query.appendAnd("pc.level2 = ? ");
                    paramList.add(categories.get(1));
                }
                
                if (categories.size() >= 3) {
                    query.appendAnd("pc.level3 = ?");
                    paramList.add(categories.get(2));
                }
            }
            // Bookmarks are read from the user database, a separate database from the products
            // query, so their server ids are inlined as one placeholder per bookmark.
            if (filterFavorites) {
                Cursor favorites = null;
                try {
                    // A row whose isDeleted is NULL fails IS NOT NULL, so only rows with isDeleted
                    // set to a value other than 1 count as bookmarks.
                    favorites = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
                    query.appendAnd("p.serverId IN (" + Utils.createQueryPlaceholders(favorites.getCount()) + ")");
                    while(favorites.moveToNext()) {
                        paramList.add(favorites.getString(0));
                    }
                } catch(Exception ex) {
                    // A failure here is logged and reported silently, and the query is still built
                    // and run with whatever was added before the failure.
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                } finally {
                    if (favorites != null) {
                        favorites.close();
                    }
                }
            }
            
            BooleanSearch searchParser = new BooleanSearch();
            searchParser.setSearchString(constraint);
            // The parsed search terms; the same array is appended once for each column searched
            // below.
            String[] queryParams = searchParser.getQueryParams();
            
            // Each getQuery fragment carries its own placeholders, so queryParams is added after
            // each one, in the order name, description, handout title.
            if (constraint != null && constraint.length() > 0 && queryParams.length > 0) {
                StringBuilder constraintConditions = new StringBuilder();
                constraintConditions.append("(" + searchParser.getQuery("p.name") + ")");
                QueryBuilder.addParams(paramList, queryParams);
                constraintConditions.append(" OR (" + searchParser.getQuery("p.description") + ")");
                QueryBuilder.addParams(paramList, queryParams);
                // Handout titles are searched unless the feature is turned off; the default is on.
                boolean searchHandouts = SyncEngine.isFeatureEnabled(activity, "productsSearchHandouts", true);
                if (searchHandouts) {
                    // A left outer join keeps products that have no handouts in the results.
                    query.addJoin("LEFT OUTER JOIN productHandouts ON productHandouts.productId = p.rowId ");
                    constraintConditions.append(" OR (" + searchParser.getQuery("UPPER(productHandouts.title)") + ")");
                    QueryBuilder.addParams(paramList, queryParams);
                }
                    
                // The OR conditions are wrapped in parentheses so they do not mix with the AND
                // conditions around them.
                query.appendAnd("(" + constraintConditions.toString() + ")");
            }
            // Database order is sortText, then name ignoring case; doInBackground sorts the list
            // again with Collections.sort before building sections.
            query.addOrder("p.sortText, upper(p.name)");
            // Parameters go in the order they were collected: categories, bookmark ids, then
            // search terms.
            return FMDatabase.getDatabase(activity).rawQuery(query.toString(), paramList.toArray(new String[paramList.size()]));
        }

        
        @Override
        public void filterList()
        {
            // A newly created task is PENDING, so the second check replaces it too; on every path
            // st ends as a fresh task that has not yet run, and a running one is cancelled first.
            if(st == null || st.getStatus() == AsyncTask.Status.FINISHED){
                st = new RefreshProductsListTask();
            }

            if(st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING){
                // With cancel(true) the running background thread may be interrupted, and
                // AsyncTask calls onCancelled instead of onPostExecute, so stale results are never
                // installed.
                st.cancel(true);
                st = new RefreshProductsListTask();
            }
            st.execute();
        }
        @Override
        public void cancelSearch() {
            super.cancelSearch();
            // Only a pending or running task is cancelled; a finished one has already installed
            // its adapter.
            if(st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)){
                st.cancel(true);
            }
        }
        private void toggleBookmark()
        {
            // filterMenuItem exists only after populateActionBarMenuItems has run, so this is a
            // no-op before then.
            if (filterMenuItem != null) {
                if (filterFavorites) {
                    filterMenuItem.setImageDrawable(activity.getResources().getDrawable(bookmarkIconActivePath));
                } else {
                    filterMenuItem.setImageDrawable(activity.getResources().getDrawable(bookmarkIconPath));                
                }
            }
        }
        /**
         * One instance per section of the separated list, each holding only that section's
         * products.
         */
        private class ProductListAdapter extends BaseAdapter
        {
            private List<Product> items;
            private ContentDescriptionManager bookmarkButtonCdm;
            private Context ctx;

            public ProductListAdapter(Context ctx, List<Product> items)
            {
                this.ctx = ctx;
                this.items = items;
            }
            @Override
            public int getCount()
            {
                return items.size();
            }
            @Override
            public Object getItem(int i)
            {
                return items.get(i);
            }
            @Override
            public long getItemId(int i)
            {
                // The id is the position within the section, not the rowid; onItemClick reads the
                // rowid from the Product itself.
                return i;
            }
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                ListViewHolder holder;
                // New rows are configured once (icon sizes, disclosure arrow, placeholder image)
                // and keep a ListViewHolder in their tag; recycled rows reuse that holder.
                if (view == null) {
                    view = ListUtils.getListLayout(activity);
                    holder = new ListViewHolder();
                    holder.listTitle = (TextView)view.findViewById(R.id.list_complex_title);
                    holder.listCaption = (TextView)view.findViewById(R.id.list_complex_caption);
                    holder.listImage = (ImageView) view.findViewById(R.id.button2);
                    holder.listImage2 = (ImageView) view.findViewById(R.id.button);
                    holder.arrow = (ImageView) view.findViewById(R.id.arrow);
                    holder.listImage2.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
                    buttonParams.width = imageSize;
                    buttonParams.height = imageSize;
                    holder.listImage.setLayoutParams(buttonParams);
                    
                    LinearLayout.LayoutParams bookmarkedParams = (LinearLayout.LayoutParams) holder.listImage2.getLayoutParams();
                    bookmarkedParams.width = imageSize;
                    bookmarkedParams.height = imageSize;
                    holder.listImage2.setLayoutParams(bookmarkedParams);
                    imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
                    holder.listImage.setVisibility(View.VISIBLE);
                    holder.listImage.setImageResource(R.drawable.products);
                    view.setTag(holder);
                } else {
                    holder = (ListViewHolder) view.getTag();
                }

                final Product item = items.get(position);
                // A new description manager each bind, built from the title and the bookmark
                // state.
                ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, view);
                
                String title = item.name;
                // A translated name wins over the stored one; for example rowid 42 is looked up
                // under "42".
                if (productNames.containsKey(Long.toString(item.rowid))) {
                    title = productNames.get(Long.toString(item.rowid));
                }
                ListUtils.setMaxLinesParams(view, holder.listTitle, listItemMaxTitleLines);
                holder.listTitle.setText(title);
                holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);

                cdm.add(title);
                cdm.complete();
                
                // The image source is chosen in order: the locally cached copy, then the remote
                // URL, then an empty string, so the loader always receives the view with
                // productOptions.
                Uri url = null;
                if (item.imageUrl != null) {
                    url = ImageCaching.localURLForURL(activity, item.imageUrl, false);
                }
                if (url != null) {
                    imageLoader.displayImage(url.toString(), holder.listImage, productOptions);
                } else if (item.imageUrl != null) {
                    imageLoader.displayImage(item.imageUrl, holder.listImage, productOptions);
                } else {
                    imageLoader.displayImage("", holder.listImage, productOptions);
                }
                String subTitleText = null;
                if (item.exhibitorId != null && exhibitorNames.containsKey(item.exhibitorId)) {
                    subTitleText = exhibitorNames.get(item.exhibitorId);
                }
                // The caption is set to GONE when no exhibitor name exists, so the row takes no
                // space for it.
                if (subTitleText != null && subTitleText.length() > 0) {
                    holder.listCaption.setText(subTitleText);
                    holder.listCaption.setVisibility(View.VISIBLE);
                } else {
                    holder.listCaption.setVisibility(View.GONE);
                }
                final ImageView button = holder.listImage2;
                button.setVisibility(View.VISIBLE);

                // The star and its spoken description follow membership of the serverId in
                // bookmarked.
                if (bookmarked.contains(item.serverId)) {
                    imageLoader.displayImage(bookmarkIconActivePathList, button, defaultOptions);
                    cdm.addBookmarked();
                } else {
                    imageLoader.displayImage(bookmarkIconPathList, button, defaultOptions);
                    cdm.addNotBookmarked();
                }
                // The listener is rebound on every bind so it captures the Product now shown in
                // this recycled row.
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The toggle is saved and announced first, then the in-memory list is
                        // flipped to match, so the icon updates without a reload.
                        UserDatabase.toggleProductBookmark(ctx, item.serverId);
                        FMPanesActivity.onProductUpdated(activity, item.serverId);
                        if (bookmarked.contains(item.serverId)) {
                            bookmarked.remove(item.serverId);
                        } else {
                            bookmarked.add(item.serverId);
                        }
                        setupButtons(ctx, item, button);
                        if (bookmarked.contains(item.serverId)) {
                            TimedFragment.speakText("Product Bookmarked");
                        } else {
                            TimedFragment.speakText("Product Unbookmarked");
                        }

                    }
                });
                return view;
            }
            /**
             * Redraws one bookmark button from the current bookmarked list. A single description
             * manager is kept per adapter: created for the first button passed in and cleared
             * before each later use.
             */
            public void setupButtons(Context ctx, Product item, final ImageView button) {
                if (bookmarkButtonCdm == null) {
                    bookmarkButtonCdm = new ContentDescriptionManager(ctx, button);
                } else {
                    bookmarkButtonCdm.clear();
                }

                if (bookmarked.contains(item.serverId)) {
                    imageLoader.displayImage(bookmarkIconActivePathList, button, defaultOptions);
                    bookmarkButtonCdm.addBookmarked();
                    bookmarkButtonCdm.complete();
                    button.invalidate();
                } else {
                    imageLoader.displayImage(bookmarkIconPathList, button, defaultOptions);
                    bookmarkButtonCdm.addNotBookmarked();
                    bookmarkButtonCdm.complete();
                    button.invalidate();
                }
            }
        }


        /**
         * Filled from the query columns in doInBackground; name and sortText come from
         * SortableListData.
         */
        private class Product extends SortableListData
        {
            public Product(Context ctx) {
                super(ctx);
            }
            Long rowid;
            String imageUrl;
            String exhibitorId;
            String serverId;
        }
        class RefreshProductsListTask extends AsyncTask<Void, Void, ListAdapter>
        {
            @Override
            public void onPreExecute()
            {
                // Progress and cancel controls show and the help button hides while loading;
                // onPostExecute reverses all three.
                searchProgress.setVisibility(View.VISIBLE);
                searchCancel.setVisibility(View.VISIBLE);
                searchHelp.setVisibility(View.GONE);
            }
            @Override
            public ListAdapter doInBackground(Void... params)
            {
                SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
                QueryResults products;
                List<Product> productsList = new ArrayList<Product>();
                // An exception is logged and reported, and the products read before it are still
                // shown; if none were read the adapter has no sections.
                try
                {
                    products = getProductsCursor();

                    while(products.moveToNext())
                    {
                        Product product = new Product(activity);
                        product.rowid = products.getLong(0);
                        product.name = products.getString(1);
                        product.imageUrl = products.getString(2);
                        product.exhibitorId = products.getString(3);
                        product.serverId = products.getString(4);
                        product.sortText = products.getString(5);
                        productsList.add(product);
                    }
                } catch(Exception ex)
                {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }

                // The sorted list is walked once; whenever isListItemInNewSection reports a
                // change, the products gathered so far are added as a section and a new batch
                // starts. The final addSection after the loop adds the last batch.
                if(!productsList.isEmpty())
                {
                    Collections.sort(productsList);
                    List<Product> tempList = new LinkedList<Product>();
                    resetPreviousSection();
                    for (Product p : productsList)
                    {
                        currentSection = p.getSection();
                        if (isListItemInNewSection())
                        {
                            adapter.addSection(getSectionTitle(), new ProductListAdapter(activity, tempList));
                            tempList = new LinkedList<Product>();
                        }
                        previousSection = currentSection;
                        tempList.add(p);
                    }
                    adapter.addSection(getSectionTitle(), new ProductListAdapter(activity, tempList));
                    // Bookmarks and translated names are reloaded only when products were found,
                    // before onPostExecute installs the adapter that reads them.
                    bookmarked = UserDatabase.getBookmarkedProducts(activity);
                    productNames = Utils.getAllTranslationsForField(activity, "name", "product", language);
                    exhibitorNames = Utils.getAllTranslationsForField(activity, "name", "exhibitor", language);

                }
                return adapter;
            }
            @Override
            public void onPostExecute(ListAdapter adapter)
            {
                // Replaces the whole adapter, so rows from the previous search disappear in one
                // step.
                setListAdapter(adapter); 
                searchProgress.setVisibility(View.GONE);
                searchCancel.setVisibility(View.GONE);
                searchHelp.setVisibility(View.VISIBLE);
            }

        }
        /**
         * With category1, the next level opens as a category screen when the cursor's first row
         * has a non-null first column, otherwise as this list, carrying the collected categories.
         * Without category1, any category row opens the category screen, any product opens this
         * list, and an empty database returns null.
         */
        public static TimedFragment handleProductAction(Context ctx, HashMap<String, String> params) {
            TimedFragment fragment = null;
            if (params.containsKey("category1")) {
                ArrayList<String> categories = new ArrayList<String>();
                categories.add(params.get("category1"));
                if (params.containsKey("category2")) {
                    // category2 and category3 are each added only when present, in that order
                    // after category1.
                    categories.add(params.get("category2"));
                }
                if (params.containsKey("category3")) {
                    categories.add(params.get("category3"));
                }
                QueryResults c = ProductCategoryFragment.getCategoriesCursor(ctx, categories);
                if (c.moveToFirst() && !c.isNull(0)) {
                    fragment = new ProductCategoryFragment();
                } else {
                    fragment = new ProductsListFragment();
                }
                Bundle extras = new Bundle();
                extras.putSerializable("categories", categories);
                fragment.setArguments(extras);
            } else if (FMDatabase.queryHasResults(ctx, "SELECT rowId FROM productCategories", null)) {
                fragment = new ProductCategoryFragment();
            } else {
                // LIMIT 0,1 fetches at most one row, enough to test whether any product exists.
                QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products LIMIT 0,1", null);
                if (c.moveToFirst()) {
                    fragment = new ProductsListFragment();
                }
            }
            return fragment;
        }
        /**
         * Reloads bookmarks off the UI thread after a product change, then redraws visible rows so
         * getView reads the new list.
         */
        class UpdateProductTask extends AsyncTask<Void, Void, Void>
        {
            Context ctx;
            public UpdateProductTask(Context ctx) {
                this.ctx = ctx;
            }
            @Override
            public Void doInBackground(Void... params) {

                bookmarked = UserDatabase.getBookmarkedProducts(ctx);
                return null;
            }
            @Override
            public void onPostExecute(Void param)
            {
                // invalidateViews redraws the visible rows without replacing the adapter, keeping
                // the scroll position.
                getListView().invalidateViews();
            }
        }
    }
