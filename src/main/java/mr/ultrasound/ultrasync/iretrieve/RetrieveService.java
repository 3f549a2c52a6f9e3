package mr.ultrasound.ultrasync.iretrieve;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.CmdInterface;

/**
 * Started by BriefPatientList with the station's ip (TASK_IP) and the series indexes to download
 * (TASK_IDS). Each index is handed to the native core's download queue, which then reports the
 * task through MCoreService. An index the core does not take is reported at once as failed
 * through the NEW_PROGRESS broadcast that Groups listens to.
 */
public class RetrieveService extends Service {
	private static final String Name = "RetrieveService";
	public static final String NEW_PROGRESS = "mr.ultrasound.medsight.iretrieve.RetrieveService.NewProgress";
	public static final String TASK_ID = "task_id";
	public static final String STATUS = "status";
	public static final String PROGRESS = "progress";
	public static final String FAILED = "failed";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String ip = intent.getStringExtra(BriefPatientList.TASK_IP);
			ArrayList<Integer> ids = intent.getIntegerArrayListExtra(BriefPatientList.TASK_IDS);
			Log.d(Name, "download from " + ip);
			if (ids != null) {
				for (Integer id : ids) {
					if (!downloadExam(id)) {
						notifyFailed(id);
					}
				}
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * Status Failed with step -1, as the core reports a failed task.
	 */
	private void notifyFailed(int series_index) {
		Intent progress = new Intent(NEW_PROGRESS);
		progress.putExtra(TASK_ID, series_index);
		progress.putExtra(STATUS, CmdInterface.RetrieveStatus.Failed.value());
		progress.putExtra(PROGRESS, -1);
		progress.putExtra(FAILED, getString(R.string.download_not_queued));
		sendBroadcast(progress);
	}

	/**
	 * Stops the task of one series index in the native core; false when there is no such task.
	 */
	public static boolean terminateCurTask(int series_index) {
		return terminateTask(series_index);
	}

	private native boolean downloadExam(int seriesIndex);

	private static native boolean terminateTask(int seriesIndex);
}
