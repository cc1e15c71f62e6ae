/*
 * Shows a three-row menu for browsing abstracts and opens a different fragment depending on which
 * row is tapped. onCreateView inflates the shared menu layout through the base class and hides its
 * static options block. onActivityCreated sets the title, loads the default menu metrics, resolves
 * the disclosure icon, styles the list separator, then attaches the adapter and the click handler.
 * The inner adapter builds its localized labels once and reads the image loader, display options
 * and icon path from the enclosing fragment.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class AbstractsLauncherFragment extends TimedFragment {
	public static final String TAG = "AbstractsLauncherFragment";
	private static final String CAPTION_CONTEXT = "Abstracts";

	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	String disclosureIconPath;
	JSONObject menuMetrics, rowMetrics;	
	
	public AbstractsLauncherFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
		
		findViewById(R.id.staticListOptions).setVisibility(View.GONE);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setActionBarTitle(SyncEngine.localizeString(activity, 
				"Abstracts", "Abstracts", CAPTION_CONTEXT));

		// The "row" block of the default menu metrics supplies both the separator styling and the
		// disclosure icon variable used below.
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");
		
		// The adapter's getView reads imageLoader, imageDisplayOptions and disclosureIconPath from
		// this fragment, so they are assigned before setAdapter is called below.
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
		
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);		
		ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
		lv.setAdapter(new AbstractsLauncherAdapter(activity));
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long arg3) {
				// Positions follow the order of the adapter's items array: 0 opens all abstracts,
				// 1 the categories screen, 2 the types screen; any other position does nothing.
				switch (position) {
				case 0:
					addFragment(AbstractsLauncherFragment.this, new AbstractsListFragment());
					break;
				case 1:
					addFragment(AbstractsLauncherFragment.this, new AbstractCategoriesFragment());
					break;
				case 2:
					addFragment(AbstractsLauncherFragment.this, new AbstractTypesFragment());
					break;
				}
			}
		});
	}

	private class AbstractsLauncherAdapter extends BaseAdapter {
		Context ctx;
		String[] items;
		
		public AbstractsLauncherAdapter(Context ctx) {
			this.ctx = ctx;
			// Changing the order or number of these labels shifts the positions the click handler
			// switches on.
			items = new String[]{
					SyncEngine.localizeString(ctx, "All %%Abstracts%%", "All %%Abstracts%%", CAPTION_CONTEXT),
					SyncEngine.localizeString(ctx, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT),
					SyncEngine.localizeString(ctx, "Browse by %%Type%%", "Browse by %%Type%%", CAPTION_CONTEXT)
					};
		}
		
		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// The disclosure icon is loaded only when a row view is first built; a recycled view
			// keeps its icon and only gets new title text.
			if (view == null) {
				view = ListUtils.getMenuLayout(ctx);

				ImageView disclosure = (ImageView) view.findViewById(R.id.arrow);
				imageLoader.displayImage(AbstractsLauncherFragment.this.disclosureIconPath,
						disclosure, AbstractsLauncherFragment.this.imageDisplayOptions);
			}

			TextView text = (TextView) view.findViewById(R.id.list_complex_title);
			text.setText(items[position]);

			return view;
	    }
	}
}
