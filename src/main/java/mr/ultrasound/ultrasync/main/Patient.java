/*
 * Per-patient list entry: the exam series index (-1 until set), a check mark, a loaded flag whose
 * accessors are synchronized for use across threads, and a soft reference to its BasicInfo that
 * the collector may reclaim. clear releases the info's own data before dropping the reference.
 */
package mr.ultrasound.ultrasync.main;

import java.lang.ref.SoftReference;

public class Patient {
	private boolean isLoaded = false;
	private int exam_seriesIndex = -1;
	private boolean isChecked = false;

	SoftReference<BasicInfo> infoRef;

	Patient() {
		if (infoRef != null) {
			infoRef.clear();
			infoRef = null;
		}
	}

	public void clear() {
		if (infoRef != null) {
			BasicInfo info = infoRef.get();
			if (info != null) {
				info.clear();
			}
			infoRef.clear();
			infoRef = null;
		}
	}

	public synchronized boolean isLoaded() {
		return isLoaded;
	}

	public synchronized void setLoaded(boolean loaded) {
		this.isLoaded = loaded;
	}

	public int getExam_seriesIndex() {
		return exam_seriesIndex;
	}

	public void setExam_seriesIndex(int exam_seriesIndex) {
		this.exam_seriesIndex = exam_seriesIndex;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
