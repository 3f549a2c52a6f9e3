package mr.ultrasound.ultrasync.photoalbum.zoom;

import java.util.Observable;

/**
 * Zoom and pan shared by a DynamicZoomControl, which changes them, and the ImageZoomView that
 * observes and draws them. Zoom 1 fits the whole image in the view. panX and panY are the point of
 * the image (as a fraction of its width and height) shown at the centre of the view.
 */
public class ZoomState extends Observable {
	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	/**
	 * The image's width in view widths. aspectQuotient is the image's aspect ratio over the
	 * view's, so an image wider than the view fills the width at zoom 1.
	 */
	public float getZoomX(float aspectQuotient) {
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/**
	 * The image's height in view heights.
	 */
	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}

	/**
	 * Observers are notified only when a value changes.
	 */
	public void set(float zoom, float panX, float panY) {
		if (zoom == mZoom && panX == mPanX && panY == mPanY)
			return;
		mZoom = zoom;
		mPanX = panX;
		mPanY = panY;
		setChanged();
		notifyObservers();
	}
}
