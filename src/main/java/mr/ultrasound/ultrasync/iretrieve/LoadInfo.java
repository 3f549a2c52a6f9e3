/*
 * Carries one load result from the worker thread to the adapter's handler.
 */
package mr.ultrasound.ultrasync.iretrieve;

class LoadInfo {
	public int pos;
	public int exam_seriesIndex;
	public BriefInfo info;
}
