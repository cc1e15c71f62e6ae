package com.talnora.android.followme;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton whose image is drawn in one color (the theme's), keeping the image's shape.
 */
public class ColorTransformImageButton extends ImageButton {

	public ColorTransformImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransformColor(int color) {
		// SRC_ATOP paints the color only where the image has pixels, so the image's alpha shape is
		// kept.
		setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}
}
