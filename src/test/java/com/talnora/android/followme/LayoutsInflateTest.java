/*
 * Inflates each app layout under a bare Robolectric activity, so a layout that fails to build or
 * has a different root class breaks a test instead of a screen. The first test walks the layout
 * resource folder and collects every failure, so one run reports all broken layouts. The second
 * inflates a fixed list of layouts and checks each root against the class the app code expects.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * aapt accepts any view class name and attribute value, so a layout that cannot be inflated, or
 * whose root is not the type the code casts it to, only fails once its screen or row is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

	private Activity activity;

	@Before
	public void setUp() {
		// Inflating with an activity rather than the application context lets theme attributes in
		// the layouts resolve.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private View inflate(String name) {
		// getIdentifier returns 0 for an unknown name, and inflating id 0 throws
		// Resources.NotFoundException, a RuntimeException the first test records.
		int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
		// With a null parent the layout's root view itself is returned, which is what the
		// root-type test checks.
		return LayoutInflater.from(activity).inflate(id, null);
	}

	@Test
	public void everyAppLayoutInflatesWithAnActivity() {
		List<String> failures = new ArrayList<String>();
		// The path is relative, so the tests must run from the module directory; list() yields
		// names such as "generic_menu_row.xml".
		for (String file : new File("src/main/res/layout").list()) {
			String name = file.replace(".xml", "");
			try {
				inflate(name);
			} catch (RuntimeException e) {
				// Collecting instead of failing at once lets one run name every broken layout with
				// its exception.
				failures.add(name + ": " + e);
			}
		}
		assertTrue(failures.toString(), failures.isEmpty());
	}

	@Test
	public void rootsHaveTheTypesTheCodeCastsThemTo() {
		// Insertion order is kept, so the failure message lists layouts in the order they are put
		// here.
		Map<String, Class<?>> roots = new LinkedHashMap<String, Class<?>>();
		roots.put("generic_menu_row", LinearLayout.class);            // ListUtils.getMenuLayout
		roots.put("search_results_row", RelativeLayout.class);        // ListUtils.getSearchResultLayout
		roots.put("popout_menu_row", RelativeLayout.class);           // TimedFragment overflow rows
		roots.put("alerts_list_header", RelativeLayout.class);        // SeparatedListAdapter headers
		roots.put("local_place", FrameLayout.class);                  // LocalPlaceDetailFragment.onConfigurationChanged
		roots.put("quickaccess_actionbar_module", LinearLayout.class); // QuickAccessModule
		List<String> wrong = new ArrayList<String>();
		for (Map.Entry<String, Class<?>> e : roots.entrySet()) {
			View root = inflate(e.getKey());
			// isInstance also accepts subclasses, so a root that extends the expected class
			// passes.
			if (!e.getValue().isInstance(root)) {
				wrong.add(e.getKey() + " is a " + root.getClass().getSimpleName());
			}
		}
		assertTrue(wrong.toString(), wrong.isEmpty());
	}
}
