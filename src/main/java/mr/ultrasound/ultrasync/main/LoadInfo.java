/*
 * Result a LoadTask posts; info is null when stopped or failed.
 */
package mr.ultrasound.ultrasync.main;

class LoadInfo {
	public BasicInfo info;
	public int pos;
	public int exam_seriesIndex;
}
