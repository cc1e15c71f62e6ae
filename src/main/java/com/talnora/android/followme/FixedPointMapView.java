package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.views.MapView;

/**
 * OSM map that stays centred on the point last given to getController().setCenter: panning,
 * flinging or pinching never moves that point away from the centre, while zooming still works.
 */
public class FixedPointMapView extends MapView {
	private IGeoPoint fixedPoint;
	private IMapController fixedController;
	private boolean centering;

	public FixedPointMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedPointMapView(Context context) {
		super(context, 256);
	}

	@Override
	public IMapController getController() {
		// Wraps the real controller once, so every setCenter or animateTo through it records the
		// point to hold.
		if (fixedController == null) {
			fixedController = new FixedPointController(super.getController());
		}
		return fixedController;
	}

	/**
	 * Every scroll, whether from a gesture, a fling or a zoom step, is followed by re-centring on
	 * the fixed point.
	 */
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		// setCenter can scroll again and come back here. The flag stops that from recursing.
		if (fixedPoint != null && !centering) {
			centering = true;
			try {
				// Uses super's controller rather than the wrapper, so re-centring does not touch
				// fixedPoint.
				super.getController().setCenter(fixedPoint);
			} finally {
				centering = false;
			}
		}
	}

	private class FixedPointController implements IMapController {
		private final IMapController controller;

		FixedPointController(IMapController controller) {
			this.controller = controller;
		}

		public void setCenter(IGeoPoint point) {
			fixedPoint = point;
			controller.setCenter(point);
		}

		public void animateTo(IGeoPoint point) {
			// The target becomes the fixed point as soon as the animation starts.
			fixedPoint = point;
			controller.animateTo(point);
		}

		/**
		 * Passed through. While a fixed point is set, scrollTo undoes the move it causes.
		 */
		public void scrollBy(int x, int y) {
			controller.scrollBy(x, y);
		}

		public int setZoom(int zoomLevel) {
			return controller.setZoom(zoomLevel);
		}

		public void stopAnimation(boolean jumpToFinish) {
			controller.stopAnimation(jumpToFinish);
		}

		public void stopPanning() {
			controller.stopPanning();
		}

		public boolean zoomIn() {
			return controller.zoomIn();
		}

		public boolean zoomInFixing(int x, int y) {
			return controller.zoomInFixing(x, y);
		}

		public boolean zoomOut() {
			return controller.zoomOut();
		}

		public boolean zoomOutFixing(int x, int y) {
			return controller.zoomOutFixing(x, y);
		}

		public void zoomToSpan(int latSpan, int lonSpan) {
			controller.zoomToSpan(latSpan, lonSpan);
		}
	}
}
