package mr.ultrasound.ultrasync.photoalbum.zoom;

/**
 * Implemented by views that report whether a horizontal scroll is still possible.
 */
public interface CanScrollHorizontally {
	/**
	 * 
	 * @param direction the direction of scroll
	 * @return whether scrolling in the given direction is possible
	 */
	public boolean canScrollHorizontally(int direction);
}
