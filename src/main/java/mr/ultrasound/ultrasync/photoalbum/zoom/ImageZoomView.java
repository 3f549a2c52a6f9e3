package mr.ultrasound.ultrasync.photoalbum.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws a bitmap at the zoom and pan of its ZoomState and redraws whenever the state changes.
 * Whether it can scroll sideways, which the ViewPager asks before turning a page, is answered by
 * the CanScrollHorizontally given to it (the page's PinchZoomListener).
 */
public class ImageZoomView extends View implements Observer {
	/**
	 * The image's aspect ratio over the view's, known once the view is laid out (1 until then).
	 */
	public static class AspectQuotient {
		private float mValue = 1f;

		public float get() {
			return mValue;
		}
	}

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF mRectDst = new RectF();
	private final AspectQuotient mAspectQuotient = new AspectQuotient();
	private Bitmap mBitmap;
	private ZoomState mState;
	private CanScrollHorizontally mCanScroll;
	private boolean mInitState = false;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * bitmap may be null; nothing is drawn then.
	 */
	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		updateAspectQuotient();
		invalidate();
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	public void setZoomState(ZoomState state) {
		if (mState != null)
			mState.deleteObserver(this);
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	public void setCanScrollHorizontally(CanScrollHorizontally canScroll) {
		mCanScroll = canScroll;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return mCanScroll != null && mCanScroll.canScrollHorizontally(direction);
	}

	/**
	 * True once the page has its image, zoom state and listeners.
	 */
	public boolean getInitState() {
		return mInitState;
	}

	public void setInitState(boolean state) {
		mInitState = state;
	}

	/**
	 * Stops observing the zoom state and lets go of the image when the page is destroyed.
	 */
	public void cleanup() {
		if (mState != null)
			mState.deleteObserver(this);
		mState = null;
		mBitmap = null;
		mCanScroll = null;
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateAspectQuotient();
	}

	private void updateAspectQuotient() {
		if (mBitmap != null && getWidth() > 0 && getHeight() > 0)
			mAspectQuotient.mValue = ((float) mBitmap.getWidth() / mBitmap.getHeight())
					/ ((float) getWidth() / getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mState == null)
			return;
		float aq = mAspectQuotient.get();
		float width = getWidth() * mState.getZoomX(aq);
		float height = getHeight() * mState.getZoomY(aq);
		float left = getWidth() / 2f - mState.getPanX() * width;
		float top = getHeight() / 2f - mState.getPanY() * height;
		mRectDst.set(left, top, left + width, top + height);
		canvas.drawBitmap(mBitmap, null, mRectDst, mPaint);
	}
}
