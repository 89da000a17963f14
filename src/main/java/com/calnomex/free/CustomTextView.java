/*
 * A TextView that draws its contents turned by a set number of degrees around the view's centre.
 * The rotation starts at 0 and changes only the painting, not the view's bounds or layout.
 */
package com.calnomex.free;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

	private int rotation;

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rotation = 0;
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rotation = 0;
	}

	public int getCustomizedRotation() {
		return rotation;
	}

	/**
	 * The view is not invalidated here, so the new angle shows on the next redraw.
	 */
	public void setCustomizedRotation(int rotation) {
		this.rotation = rotation;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving and restoring the canvas keeps the rotation from affecting later drawing on the
		// same canvas.
		canvas.save();
		canvas.rotate(rotation, this.getWidth() * 0.5f, this.getHeight() * 0.5f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
