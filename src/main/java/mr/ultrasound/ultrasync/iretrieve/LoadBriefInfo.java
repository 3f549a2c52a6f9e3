/*
 * A task that fetches one exam's brief info through a native call and posts the outcome to the
 * adapter's handler as an Update_UI message. A failed fetch is replaced by a BriefInfo flagged as
 * failed.
 */
package mr.ultrasound.ultrasync.iretrieve;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class LoadBriefInfo implements Runnable {
	private int pos;
	private int exam_seriesIndex;
	private Handler handler;
	private int failedTimes;
	/**
	 * Static, so a single switch covers every task; the adapter sets it through setBusy,
	 * initWorkThread and quitWorkThread.
	 */
	private static boolean stop = false;

	public LoadBriefInfo(int pos, int exam_seriesIndex, int failedTimes,
			Handler handler) {
		this.pos = pos;
		this.exam_seriesIndex = exam_seriesIndex;
		this.failedTimes = failedTimes;
		this.handler = handler;
	}

	public static void setStop(boolean s) {
		stop = s;
	}

	public void run() {
		LoadInfo loadInfo = new LoadInfo();
		loadInfo.pos = pos;
		loadInfo.exam_seriesIndex = getExam_SeriesIndex();
		// When stopped, info is sent as null, which makes the adapter drop the reference and skip
		// the row update.
		if (stop) {
			loadInfo.info = null;
		} else {
			try {
				loadInfo.info = getBriefInfo(getExam_SeriesIndex());
			} catch (Exception e) {
				e.printStackTrace();
				loadInfo.info = null;
			}
			
			// Example: a task built with failedTimes 0 that fails sends a count of 1; a retry
			// built with 1 that fails sends 2.
			if (loadInfo.info == null) {
				BriefInfo info = new BriefInfo();
				info.retrieveFailed();
				info.setFailedTimes(++failedTimes);
				loadInfo.info = info;
			} else {
				loadInfo.info.resetFailedTimes();
			}
		}
		 
		// The message is handled by the adapter's mHandler on that handler's own thread.
		Message msg = handler.obtainMessage();
		msg.what = BriefPatientListAdapter.Update_UI;
		msg.obj = loadInfo;
		handler.sendMessage(msg);
		Log.d("LoadBriefInfo", "LoadBriefInfo's exam_seriesIndex is " + exam_seriesIndex);
		Log.d("LoadBriefInfo", "LoadBriefInfo's pos is " + pos);
	}

	public int getExam_SeriesIndex() {
		return exam_seriesIndex;
	}

	private native BriefInfo getBriefInfo(int exam_SeriesIndex);
};
