/*
 * Draws a button with an up or down arrow bitmap on its right side, over the normal button
 * drawing. setArrowDirection picks the arrow that the next onDraw uses; it does not redraw the
 * button by itself.
 */
package mr.ultrasound.ultrasync.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import mr.ultrasound.ultrasync.R;

public class ArrowBtn extends Button {

	/**
	 * Down is the default, so the button shows a down arrow until setArrowDirection chooses up.
	 */
	private Arrow arrow = Arrow.Arrow_down;
	
	public ArrowBtn(Context context) {
		super(context);
	}

	public ArrowBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArrowBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setArrowDirection(Arrow d) {
		arrow = d;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Rect rect = canvas.getClipBounds();
		Paint paint = new Paint();
		Bitmap b;
		int resId = R.drawable.arrow_down_float;
		if (arrow == Arrow.Arrow_up)
			resId = R.drawable.arrow_up_float;
		
		b = BitmapFactory.decodeResource(getContext().getResources(), resId);
		// The bitmap's right edge sits a quarter of its width inside the right edge, and the
		// bitmap is centred vertically; for right 200 and width 32 it starts at x 160 and ends at
		// 192.
		canvas.drawBitmap(b, rect.right - b.getWidth() * 5 / 4, rect.top + rect.height() / 2 - b.getHeight() / 2, paint);
        if (b != null)
        	b.recycle();
	}

	public enum Arrow {
		Arrow_up,
		Arrow_down
	}
	
}
