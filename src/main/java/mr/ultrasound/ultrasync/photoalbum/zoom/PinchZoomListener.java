package mr.ultrasound.ultrasync.photoalbum.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener of an ImageZoomView: two or more fingers zoom about the point between them and
 * move with it, one finger pans once it has moved past the touch slop. It also tells the view
 * whether the zoomed image can still scroll sideways.
 */
public class PinchZoomListener implements View.OnTouchListener, CanScrollHorizontally {
	private final int mTouchSlop;
	private DynamicZoomControl mZoomControl;
	// Focus (mean position of the fingers) and span (their mean distance from it) last used.
	private float mX;
	private float mY;
	private float mSpan;
	private boolean mDragging;

	public PinchZoomListener(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setZoomControl(DynamicZoomControl control) {
		mZoomControl = control;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return mZoomControl != null && mZoomControl.canScrollHorizontally(direction);
	}

	/**
	 * Focus and span of the fingers, leaving out the one at index skip.
	 */
	private static float[] measure(MotionEvent event, int skip) {
		float x = 0, y = 0, span = 0;
		int n = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip) {
				x += event.getX(i);
				y += event.getY(i);
				n++;
			}
		}
		x /= n;
		y /= n;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip)
				span += Math.hypot(event.getX(i) - x, event.getY(i) - y);
		}
		return new float[] { x, y, (n > 1) ? span / n : 0f };
	}

	private void remember(float[] m) {
		mX = m[0];
		mY = m[1];
		mSpan = m[2];
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float w = v.getWidth(), h = v.getHeight();
		if (mZoomControl == null || w == 0 || h == 0)
			return false;

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDragging = false;
			remember(measure(event, -1));
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A pinch belongs to the image: the pager must not take it for a page turn.
			if (v.getParent() != null)
				v.getParent().requestDisallowInterceptTouchEvent(true);
			remember(measure(event, -1));
			break;
		case MotionEvent.ACTION_POINTER_UP:
			remember(measure(event, event.getActionIndex()));
			break;
		case MotionEvent.ACTION_MOVE:
			float[] m = measure(event, -1);
			if (m[2] > 0 && mSpan > 0) {
				mZoomControl.zoom(m[2] / mSpan, mX / w, mY / h, m[0] / w, m[1] / h);
			} else if (mDragging || Math.hypot(m[0] - mX, m[1] - mY) >= mTouchSlop) {
				mDragging = true;
				mZoomControl.pan((m[0] - mX) / w, (m[1] - mY) / h);
			} else {
				break;
			}
			remember(m);
			break;
		default:
			break;
		}
		return true;
	}
}
