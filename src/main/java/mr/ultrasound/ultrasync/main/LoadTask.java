/*
 * Background job that fetches one series' BasicInfo through a native method and posts it to the
 * handler as message code 1 inside a LoadInfo. The result keeps the list position so the receiver
 * can place it. A static stop flag shared by all tasks makes later runs post null info without
 * fetching, and a failed fetch also yields null, so receivers must accept null.
 */
package mr.ultrasound.ultrasync.main;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class LoadTask implements Runnable {
	private static boolean stop = false;
	
	private int pos;
	private int exam_seriesIndex;
	private Handler handler;
	
	public LoadTask(int pos, int exam_seriesIndex, Handler handler) {
		this.pos = pos;
		this.exam_seriesIndex = exam_seriesIndex;
		this.handler = handler;
	}
	
	public static void setStop(boolean s) {
		stop = s;
	}

	@Override
	public void run() {
		LoadInfo loadInfo = new LoadInfo();
		loadInfo.pos = pos;
		loadInfo.exam_seriesIndex = getExam_SeriesIndex();
		
		if (stop) {
			loadInfo.info = null;
		} else {
			try {
				loadInfo.info = getPatientInfo(getExam_SeriesIndex());
			} catch (Exception e) {
				e.printStackTrace();
				loadInfo.info = null;
			}
		}

		Message msg = handler.obtainMessage();
		msg.what = 1;
		msg.obj = loadInfo;
		handler.sendMessage(msg);
		Log.d("LoadTask", "LoadTask's exam_seriesIndex is " + exam_seriesIndex);
		Log.d("LoadTask", "LoadTask's pos is " + pos);
	}
	
	public int getExam_SeriesIndex() {
		return exam_seriesIndex;
	}
	
	private native BasicInfo getPatientInfo(int serialIndex);
}
