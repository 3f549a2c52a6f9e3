package mr.ultrasound.ultrasync.photoalbum.zoom;

/**
 * Changes a page's ZoomState as the PinchZoomListener asks. Points are fractions (0..1) of the
 * view's width and height. Zoom stays between 1 (whole image) and MAX_ZOOM; where the image is
 * larger than the view it keeps covering it, where it is not it stays centred.
 */
public class DynamicZoomControl {
	private static final float MAX_ZOOM = 8f;

	private final ZoomState mState = new ZoomState();
	private ImageZoomView.AspectQuotient mAspectQuotient;

	public ZoomState getZoomState() {
		return mState;
	}

	public void setAspectQuotient(ImageZoomView.AspectQuotient aspectQuotient) {
		mAspectQuotient = aspectQuotient;
	}

	private float aspect() {
		return (mAspectQuotient != null) ? mAspectQuotient.get() : 1f;
	}

	/**
	 * Scales the zoom by factor, and the image point that was under (x, y) comes to lie under
	 * (newX, newY): the image follows the fingers of a pinch.
	 */
	public void zoom(float factor, float x, float y, float newX, float newY) {
		float aq = aspect();
		float imageX = mState.getPanX() + (x - 0.5f) / mState.getZoomX(aq);
		float imageY = mState.getPanY() + (y - 0.5f) / mState.getZoomY(aq);
		float zoom = Math.max(1f, Math.min(MAX_ZOOM, mState.getZoom() * factor));
		set(zoom, imageX - (newX - 0.5f) / Math.min(zoom, zoom * aq),
				imageY - (newY - 0.5f) / Math.min(zoom, zoom / aq));
	}

	/**
	 * Moves the image by dx, dy with a dragging finger.
	 */
	public void pan(float dx, float dy) {
		float aq = aspect();
		set(mState.getZoom(), mState.getPanX() - dx / mState.getZoomX(aq),
				mState.getPanY() - dy / mState.getZoomY(aq));
	}

	private void set(float zoom, float panX, float panY) {
		float aq = aspect();
		mState.set(zoom, limit(panX, Math.min(zoom, zoom * aq)), limit(panY, Math.min(zoom, zoom / aq)));
	}

	/**
	 * Keeps the view's centre at least half a view inside an image that spans zoomXY views.
	 */
	private static float limit(float pan, float zoomXY) {
		float half = 0.5f / zoomXY;
		if (half >= 0.5f)
			return 0.5f;
		return Math.max(half, Math.min(1f - half, pan));
	}

	/**
	 * Whether the image can still move to show more of its right (direction > 0) or left side.
	 */
	public boolean canScrollHorizontally(int direction) {
		float half = 0.5f / mState.getZoomX(aspect());
		if (half >= 0.5f)
			return false;
		return (direction > 0) ? mState.getPanX() < 1f - half : mState.getPanX() > half;
	}
}
