package com.talnora.android.followme.scanner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.CaptureLeadsFragment;
import com.talnora.android.followme.LeadsListFragment;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.ProductDetailFragment;
import com.talnora.android.followme.QRHistoryFragment;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

/**
 * Barcode / QR scanner screen. The camera and its decoder are a device (see ActivityCaptureHandler);
 * a decoded code reaches handleDecode through ScreenRendererActivity.handleDecode. What is done with
 * it depends on how the scanner was opened:
 * - "leadsCapture": the code is a badge, a captureLead link or the bare badge id, and is captured
 *   as a lead; with "allowSmartSourceScan" a code that carries the lead's own fields (id, first,
 *   last, title, company, email, phone) is saved as it is;
 * - "productScan": the code is a product link or a product server id, and the product opens;
 * - otherwise the code is kept in the QR history and opened as a link.
 * After a code the scanner takes no other until resetScanner or until it is shown again.
 */
public class ActivityCaptureFragment extends TimedFragment implements LeadsListFragment.ScannerCallback {
	public static final String TAG = "ActivityCaptureFragment";

	private ActivityCaptureHandler handler;

	public ActivityCaptureFragment() {
		fragmentTag = TAG;
		disableCustomBackground();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment is kept across configuration changes. onResume still builds a fresh handler
		// each time it is shown.
		setRetainInstance(true);
		// Without a camera there is no preview: the viewfinder area shows what to scan.
		FrameLayout frame = new FrameLayout(inflater.getContext());
		TextView viewfinder = new TextView(inflater.getContext());
		viewfinder.setBackgroundColor(Color.BLACK);
		viewfinder.setTextColor(Color.WHITE);
		viewfinder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		viewfinder.setGravity(Gravity.CENTER);
		frame.addView(viewfinder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// onActivityCreated relies on child 0 of this frame being the viewfinder TextView.
		parentView = frame;
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Locks the screen to its current orientation. The lock lasts until removeOrientationLock,
		// which onDestroy calls.
		setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onActivityCreated(savedInstanceState);
		setTimedAction(isLeadScan() ? "Lead Scanner" : "Barcode Scanner");
		String prompt;
		if (isLeadScan()) {
			prompt = SyncEngine.localizeString(activity, "Scan Leads", "Scan Leads", null);
		} else if (isProductScan()) {
			prompt = SyncEngine.localizeString(activity, "Scan a product barcode");
		} else {
			prompt = SyncEngine.localizeString(activity, "Scan a QR code");
		}
		// The next line assumes the viewfinder is the frame's first child, as built in
		// onCreateView.
		setActionBarTitle(SyncEngine.localizeString(activity, "Scanner"));
		((TextView) ((ViewGroup) parentView).getChildAt(0)).setText(prompt);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Outside a ScreenRendererActivity no handler is created, so resetScanner does nothing
		// there.
		if (activity instanceof ScreenRendererActivity) {
			handler = new ActivityCaptureHandler((ScreenRendererActivity) activity);
			((ScreenRendererActivity) activity).setHandler(handler);
		}
	}

	@Override
	public void onPause() {
		// The handler is cleared only if it is still ours, so one installed meanwhile by another
		// screen stays in place.
		if (activity instanceof ScreenRendererActivity && ((ScreenRendererActivity) activity).getHandler() == handler) {
			((ScreenRendererActivity) activity).setHandler(null);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		removeOrientationLock();
		super.onDestroy();
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// History is offered only in plain QR mode, and only once something has been saved there.
		if (!isLeadScan() && !isProductScan() && QRHistoryFragment.hasQRHistory(activity)) {
			TextView history = new TextView(activity);
			history.setText(SyncEngine.localizeString(activity, "History"));
			history.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(activity, 20));
			history.setTypeface(history.getTypeface(), Typeface.BOLD);
			history.setTextColor(Color.WHITE);
			history.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addFragment(new QRHistoryFragment());
				}
			});
			menuItems.add(history);
		}
	}

	private boolean isLeadScan() {
		// Without arguments the scanner runs in plain QR mode. handleDecode tests lead mode first,
		// so it wins if both flags are set.
		return getArguments() != null && getArguments().getBoolean("leadsCapture", false);
	}

	private boolean isProductScan() {
		return getArguments() != null && getArguments().getBoolean("productScan", false);
	}

	/**
	 * Parameters of a code that is a link; a code without a scheme has none.
	 */
	private HashMap<String, String> linkParameters(String code) {
		Uri uri = Uri.parse(code);
		// A code with no scheme, such as "A1234", or an opaque link such as mailto: yields an
		// empty map. Such a code is then treated as a bare id.
		if (uri.getScheme() != null && uri.isHierarchical()) {
			return Utils.getUriParameters(activity, uri);
		}
		return new HashMap<String, String>();
	}

	public void handleDecode(byte[] rawResult) {
		// A null result or a whitespace-only code becomes "", which only restarts decoding.
		String code = rawResult == null ? "" : new String(rawResult, Charset.forName("UTF-8")).trim();
		if (code.length() == 0) {
			resetScanner();
		} else if (isLeadScan()) {
			handleLeadCode(code);
		} else if (isProductScan()) {
			handleProductCode(code);
		} else {
			handleCode(code);
		}
	}

	private void handleLeadCode(String code) {
		HashMap<String, String> parameters = linkParameters(code);
		boolean carriesLead = parameters.containsKey("id") && (parameters.containsKey("first") || parameters.containsKey("last"));
		// getArguments is non-null here because isLeadScan returned true.
		if (carriesLead && getArguments().getBoolean("allowSmartSourceScan", false)) {
			CaptureLeadsFragment.saveScannedLead((PanesActivity) activity, parameters, this, this);
		} else {
			// Only the "lead" parameter is taken from a link. Any other code, link or not, is
			// passed whole as the badge id.
			String badgeId = parameters.containsKey("lead") ? parameters.get("lead") : code;
			CaptureLeadsFragment.captureLead(badgeId, (PanesActivity) activity, this);
		}
	}

	private void handleProductCode(String code) {
		HashMap<String, String> parameters = linkParameters(code);
		HashMap<String, String> product = new HashMap<String, String>();
		// Either the link's "product" parameter or the whole code is used as the product server
		// id.
		product.put("product", parameters.containsKey("product") ? parameters.get("product") : code);
		TimedFragment productDetail = ProductDetailFragment.handleProductAction(activity, product);
		// Null means no product matched. Only a found product is logged, and the scanner restarts
		// only on a miss.
		if (productDetail != null) {
			UserDatabase.logAction(activity, "Product Scanned", product.get("product"));
			addFragment(productDetail);
		} else {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Product not found"), Toast.LENGTH_LONG).show();
			resetScanner();
		}
	}

	/**
	 * A new code goes into the QR history. A link opens like any app link; plain text is shown.
	 */
	private void handleCode(String code) {
		// A repeated code is not saved again, so the history holds each code once.
		if (!UserDatabase.isQRCodeScanned(activity, code)) {
			UserDatabase.saveQRCode(activity, code);
		}
		Uri uri = Uri.parse(code);
		if (uri.getScheme() != null) {
			PanesURILauncher.launchUri(activity, uri, this);
		} else {
			// Only this plain-text branch restarts the scanner itself. The dismiss listener fires
			// for OK, back and outside taps alike.
			new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Scanned Code"))
				.setMessage(code)
				.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						resetScanner();
					}
				})
				.show();
		}
	}

	@Override
	public TimedFragment getFragment() {
		return this;
	}

	/**
	 * Manual entry of the badge id, for a badge the scanner read but the registrants don't know.
	 */
	@Override
	public void displayCodeEntryDialog() {
		final EditText badgeId = new EditText(activity);
		badgeId.setHint(SyncEngine.localizeString(activity, "Badge ID"));
		new AlertDialog.Builder(activity)
			.setTitle(SyncEngine.localizeString(activity, "Enter Badge ID number below"))
			.setView(badgeId)
			.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String id = badgeId.getText().toString().trim();
					// An empty entry captures nothing and goes back to scanning.
					if (id.length() > 0) {
						CaptureLeadsFragment.captureLead(id, (PanesActivity) activity, ActivityCaptureFragment.this);
					} else {
						resetScanner();
					}
				}
			})
			.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resetScanner();
				}
			})
			.show();
	}

	@Override
	public void resetScanner() {
		if (handler != null) {
			handler.restartPreviewAndDecode();
		}
	}

	@Override
	public void removeOrientationLock() {
		if (activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
