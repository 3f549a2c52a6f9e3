/*
 * Background service that starts the native software environment and relays its events to the app
 * as broadcasts. onCreate initialises the environment from a config file in app storage with a
 * persistent device name and id, then sets up a UI handler and the thumbnail constants.
 * onStartCommand runs the second initialisation stage, sets the static started flag and broadcasts
 * SERVICE_STARTED. Each notify helper wraps one event (step change, task change, network or
 * permission change) in an Intent using the keys declared here. onDestroy releases the native
 * instances and clears the flag.
 */
package mr.ultrasound.ultrasync.main;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.taskmanage.NetTaskPatInfo;
import mr.ultrasound.ultrasync.tool.MyThumbnailUtils;
import mr.ultrasound.ultrasync.tool.MyToast;

public class MCoreService extends Service {
	public static final String STEP_CHANGED = "mr.ultrasound.medsight.main.MCoreService.StepChanged";
	public static final String STEP_CHANGED_INDEX = "StepChanged_index";
	public static final String STEP_CHANGED_STEP = "StepChanged_step";
	public static final String STEP_CHANGED_ERROR = "StepChanged_error";

	public static final String TASK_CHANGED = "mr.ultrasound.medsight.main.MCoreService.TaskChanged";
	public static final String TASK_CHANGED_OBJ = "TaskChanged_obj";
	public static final String TASK_FINISHED = "mr.ultrasound.medsight.main.MCoreService.TaskFinished";

	/**
	 * One action for two events, told apart by NET_OR_PERMISSION_TYPE: 0 for a network disconnect,
	 * 1 for a permission change whose value is in NET_OR_PERMISSION_PRMSN.
	 */
	public static final String NET_OR_PERMISSION = "mr.ultrasound.medsight.main.MCoreService.NetOrPermission";
	public static final String NET_OR_PERMISSION_TYPE = "NetOrPermission_type";
	
	public static final String NET_OR_PERMISSION_PRMSN = "NetOrPermission_prmsn";

	public static final String SERVICE_STARTED = "mr.ultrasound.medsight.main.MCoreService.started";
	/**
	 * Static, so it describes the service in this process; set in onStartCommand and cleared in
	 * onDestroy.
	 */
	public static boolean started = false;
	
	public static final String TAG = "MCoreService";

	private void notifyNetDisconnected() {
		Intent net_or_prmsn = new Intent(NET_OR_PERMISSION);
		net_or_prmsn.putExtra(NET_OR_PERMISSION_TYPE, 0);
		sendBroadcast(net_or_prmsn);
	}

	private void notifyPermissionChanged(int permission) {
		Intent net_or_prmsn = new Intent(NET_OR_PERMISSION);
		net_or_prmsn.putExtra(NET_OR_PERMISSION_TYPE, 1);
		net_or_prmsn.putExtra(NET_OR_PERMISSION_PRMSN, permission);
		sendBroadcast(net_or_prmsn);
	}

	private void notifyCurStep(int series_index, int cur_step) {
		notifyCurStep(series_index, cur_step, "");
	}

	/**
	 * Only logs the series index and each file name; no broadcast is sent.
	 */
	private void notifyTransferCompleteFiles(int series_index, ArrayList<String> files) {
		Log.d("notifyTransferComplete", "series_index = " + series_index);
		for (String file : files) {
			Log.d("notifyTransferComplete", "file = " + file);
		}
	}

	/**
	 * extra_msg travels under STEP_CHANGED_ERROR; the two-argument overload passes an empty
	 * string.
	 */
	private void notifyCurStep(int series_index, int cur_step, String extra_msg) {
		Log.d("notifyCurStep_", "series_index" + series_index);
		Intent step_changed = new Intent(STEP_CHANGED);
		step_changed.putExtra(STEP_CHANGED_INDEX, series_index);
		step_changed.putExtra(STEP_CHANGED_STEP, cur_step);
		step_changed.putExtra(STEP_CHANGED_ERROR, extra_msg);
		sendBroadcast(step_changed);
	}

	private void notifyTaskChanged(int n_series_index, String str_pat_id, String str_pat_name, int n_task_content) {
		NetTaskPatInfo task_info = new NetTaskPatInfo();
		task_info.nSeriesIndex = n_series_index;
		task_info.strPatientID = str_pat_id;
		task_info.strPatientName = str_pat_name;
		task_info.nTaskContent = n_task_content;

		Intent task_changed = new Intent(TASK_CHANGED);
		task_changed.putExtra(TASK_CHANGED_OBJ, task_info);
		sendBroadcast(task_changed);
	}

	private void notifyTaskChangedFinish() {
		sendBroadcast(new Intent(TASK_FINISHED));
	}

	public static boolean hasStarted() {
		return started;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		// If native setup fails, the user is told and the watchdog, handler and constant setup are
		// skipped; onStartCommand still runs afterwards and marks the service started.
		if (!initSoftwareEnv(getConfigFile(), getName(), getUniqueId())) {
			MyToast.Toast(this, R.string.failed_to_start);
			return;
		}
		startWatchdog();
		initHandler();
		init();
		Log.d(TAG, "MCoreService onCreate");
    }

	private String getConfigFile() {
		return getApplicationContext().getFilesDir().getAbsolutePath() + "/envconfig.ini";
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "MCoreService onStartCommand");
		initSoftwareEnv2();
		started = true;
		notifyState();
		// START_NOT_STICKY: if the process is killed, the system does not restart this service on
		// its own.
		return START_NOT_STICKY;
    }

	private void notifyState() {
		sendBroadcast(new Intent(SERVICE_STARTED));
	}

	@Override
    public void onDestroy() {
		releaseInstances();
		started = false;
		Log.d(TAG, "MCoreService onDestroy");
	}

	private void startWatchdog() {
	}

	/**
	 * Reads the stored device name; on first use, or if an empty name was stored, it builds one
	 * from a fixed prefix and the device id and saves it so later calls return the same value.
	 */
	private String getName() {
		SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
		String name = settings.getString("device_name", "");
		if (name.isEmpty()) {
			name = "MedSight-" + this.getUniqueId();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("device_name", name);
			editor.commit();
		}
		return name;
    }

	private void initHandler() {
		// Bound to the looper of the thread running onCreate, which for a service is the main
		// thread.
		new UiStationHandler(Looper.myLooper(), this);
    }

	private void init() {
		MyThumbnailUtils.initConst();
    }

	// 获取设备唯一标识符
	private String getUniqueId() {
	     // The id is computed once and cached in the PREFS_ID preferences; later calls return the
	     // stored value.
	     final SharedPreferences prefs = getSharedPreferences( "PREFS_ID", MODE_PRIVATE);
	     String deviceId = prefs.getString("PREFS_DEVICE_ID", null);

	     if( deviceId == null ) {
	         // Generate a deviceId
	         final String deviceId1 = "Sight" + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

	         // 使用一种叫做UUID（Universal Unique Identifier）的算法生成设备唯一编号
	         UUID uuid = null;
	         try {
	             byte[] deviceId1_bytes = deviceId1.getBytes("utf8");
	             // A name-based (MD5) UUID, so the same ANDROID_ID always maps to the same id.
	             uuid = UUID.nameUUIDFromBytes(deviceId1_bytes);
	         } catch (Exception e) {
	             e.printStackTrace();
	         }
	         deviceId = uuid.toString();
	         // A UUID string has 36 characters with dashes at 8, 13, 18 and 23, so the slices 0–2,
	         // 6–8, 10–12 and 15–17 miss every dash and give an 8-digit hex id.
	         if (deviceId.length() >= 17) {
	        	 deviceId = deviceId.substring(0, 2) + deviceId.substring(6, 8) + deviceId.substring(10, 12) + deviceId.substring(15, 17);
	         }
	         // 将该标识符写入SharedPreferences
	         prefs.edit().putString("PREFS_DEVICE_ID", deviceId).commit();
	     }
	     return deviceId;
    }

	private native boolean initSoftwareEnv(String configFile, String name, String deviceId);
	private native boolean initSoftwareEnv2();
	private native void releaseInstances();
	private native void releaseInstances2();
	private native int startWatchdog(String file, String dataPath);
}
