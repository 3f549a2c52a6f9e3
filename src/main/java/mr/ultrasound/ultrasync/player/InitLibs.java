/*
 * Start screen that loads native libraries, obtains external-storage write permission, checks free
 * space, prepares config files and starts the core service before handing off to a target
 * activity. After permission is granted, init registers a receiver for the service's started
 * broadcast and startTask runs InitTask. InitTask writes the config, asks the main-thread handler
 * to start the service, and may sleep. When InitTask ends, initFinished polls until both
 * serviceFinished and libParsed are true, then forwards the original intent. myDataPath must be
 * set before InitTask runs, because outputConfigFile writes it into the config macros.
 */
package mr.ultrasound.ultrasync.player;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.MCoreService;
import mr.ultrasound.ultrasync.tool.IniEditor;
import mr.ultrasound.ultrasync.tool.MyToast;

public class InitLibs extends Activity {

	static {
		// Runs once when the class is first initialized, before any instance exists; if any
		// library fails to load, class initialization fails.
		System.loadLibrary("c");
		System.loadLibrary("iconv");
		System.loadLibrary("stlport_shared");
		System.loadLibrary("xml");
		System.loadLibrary("uef_base");
		System.loadLibrary("business");
		System.loadLibrary("adapter");
	}

	/**
	 * Milliseconds InitTask sleeps when CHECK_SERVICE is true, which keeps the start page on
	 * screen at least this long.
	 */
	public static final int START_PAGE_SHOW_TIME = 1000;

	private static final String file = "envconfig.ini";

	/**
	 * Request code that onRequestPermissionsResult matches against.
	 */
	private static final int WRITING_PERMISSION = 1024;
	private static final int InitLibs_Msg_Begin = 0;
	public static final String EXTRA_MSG = "EXTRA_MSG";
	public static final String EXTRA_FILE = "EXTRA_FILE";
	public static final String FROM_ME = "fromVitamioInitActivity";
	
	/**
	 * Both flags must be true before initFinished forwards; startTask presets libParsed to the
	 * opposite of CHECK_LIB.
	 */
	private boolean libParsed = false;
	private boolean serviceFinished = false;
	/**
	 * Message codes handled by uiHandler.
	 */
	private static final int INIT_FINISHED = 2;
	private static final int SERVICE_FINISHED = 1;
	private static final int START_SERVICE = 3;
	private InitReceiver initReceiver = null;

	
	/**
	 * Minimum free megabytes: 80 on myDataPath and 30 on the default external storage.
	 */
	public static final int EXTERNAL_FREE_STORAGE = 80;
	public static final int INTERNAL_FREE_STORAGE = 30;
	
	/**
	 * Data root from getExtSdCardPath; it stays null until permission is granted.
	 */
	private String myDataPath = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.init_libs);

		// Without the permission, the same steps run later in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},WRITING_PERMISSION);
		} else {
			myDataPath = getExtSdCardPath();
			if(hasMoreStorage()){
				init();
				startTask();
			}else{
				MyToast.Toast(this, R.string.no_storage);
				finish();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case WRITING_PERMISSION: {
				// An empty result array, as from a cancelled request, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					myDataPath = getExtSdCardPath();
					if(hasMoreStorage()){
						init();
						startTask();
					}else{
						MyToast.Toast(this, R.string.no_storage);
						finish();
					}
				} else {
					// On denial a toast is shown and the start screen closes. init and the task do
					// not run.
					Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private boolean hasMoreStorage(){
		// Both checks must pass. A path with 50 MB free fails the first check, since 50 < 80.
		return checkLeftStorage(myDataPath, EXTERNAL_FREE_STORAGE) && checkLeftStorage(Environment.getExternalStorageDirectory().getPath(), INTERNAL_FREE_STORAGE);
	}

	private boolean checkLeftStorage(String path, int threshold)
	{
		// A null path or a non-positive threshold skips the check and counts as enough space.
		if(path == null || threshold <= 0) return true;

		long Block = 0,Blocks = 0;
		StatFs sf = new StatFs(path);
		Block = sf.getBlockSize();
		Blocks = sf.getAvailableBlocks();
		// Integer MB: 4096-byte blocks × 20000 blocks = 81,920,000 bytes, which gives 78 MB and
		// fails the 80 MB check. Using long values avoids int overflow.
		long left_storage = Blocks*Block/1024/1024;
		if (left_storage < threshold)		//剩余空间(MB)低于阈值
		{
			return false;
		}

		return true;
	}

	
	private void init() {
		// The receiver is registered at most once per instance and removed in onDestroy.
		serviceFinished = false;
		if (initReceiver == null) {
			IntentFilter filter = new IntentFilter("mr.ultrasound.medsight.main.MCoreService.started");
			initReceiver = new InitReceiver();
			registerReceiver(initReceiver, filter);
		}
	}

	private void startTask() {
		// If the extras are absent, CHECK_LIB defaults to false and CHECK_SERVICE defaults to
		// true.
		boolean check_lib = getIntent().getBooleanExtra("CHECK_LIB", false);
		boolean check_service = getIntent().getBooleanExtra("CHECK_SERVICE",
				true);
		libParsed = !check_lib;
		new InitTask().execute(check_lib, check_service);
	}

	@Override
	protected void onDestroy() {
		// Unregistering keeps the receiver from outliving the activity.
		myDataPath = null;
		if (initReceiver != null) {
			unregisterReceiver(initReceiver);
			initReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed on both down and up, so the user cannot leave during
		// initialization.
		return (keyCode == KeyEvent.KEYCODE_BACK) ? true : super.onKeyDown(
				keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return (keyCode == KeyEvent.KEYCODE_BACK) ? true : super.onKeyUp(
				keyCode, event);
	}

	/**
	 * Polls every 200 ms until the service broadcast has arrived and the library flag is set. It
	 * then forwards the original intent's extras and data to the activity named by the "package"
	 * and "className" extras, tagged with the FROM_ME key. Polling stops once the activity is
	 * destroyed.
	 */
	private void initFinished() {
		if (serviceFinished && libParsed) {
			Intent src = getIntent();
			Intent i = new Intent();
			i.setClassName(src.getStringExtra("package"),
					src.getStringExtra("className"));
			i.setData(src.getData());
			i.putExtras(src);
			i.putExtra(FROM_ME, true);
			startActivity(i);
			finish();
		} else if (!isDestroyed()) {
			uiHandler.sendEmptyMessageDelayed(INIT_FINISHED, 200);
		}
	}
	
	/**
	 * Created on the main thread, so SERVICE_FINISHED and START_SERVICE are applied there even
	 * when they are posted from the receiver or the background task.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == INIT_FINISHED) {
				initFinished();
			} else if (msg.what == SERVICE_FINISHED) {
				serviceFinished = true;
			} else if (msg.what == START_SERVICE) {
				startMCoreService();
			}
		};
	};
	
	private void startMCoreService() {
		startService(new Intent(InitLibs.this, MCoreService.class));
	}
	
	private String pathFile = "";
	
	private String getConfigFilePath() {
		return getConfigDir() + "/" + file;
	}
	
	private String getConfigDir() {
		return getApplicationContext().getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Returns false only if the directory creation or the ini copy throws or fails. Errors while
	 * loading or saving the ini are ignored, and it still returns true.
	 */
	private boolean outputConfigFile() {
		pathFile = getConfigFilePath();
		String path = getConfigDir();
		try
		{
			// 创建目录
			File dir = new File(path);
			if (!dir.exists())
			{
				if (!dir.mkdirs())
				{
					return false;
				}
			}
			File iniFile = new File(pathFile);
			int iniLen = (int)iniFile.length();
			InputStream is = getResources().openRawResource(R.raw.envconfig);
			int isLen = is.available();
			// The file is overwritten when missing or when its length differs from the resource's
			// available() count, e.g. 1200 against 1250 bytes. A file of equal length but
			// different content is kept.
			if (!iniFile.exists() || iniLen != isLen)
			{
				FileOutputStream fos = new FileOutputStream(pathFile);
				byte[] buffer = new byte[8 * 1024];
				int count = 0;
				while ((count = is.read(buffer)) > 0)
				{
					fos.write(buffer, 0, count);
				}
				fos.close();
			}
			is.close();
		}
		catch (Exception e)
		{
			return false;
		}
		// The XML copies come after the ini step, and each one is written only if absent.
		outputFile("PatientDBCompatibility.xml", getConfigDir());
		outputFile("PatientPrivateDBCompatibility.xml", getConfigDir());
		IniEditor ini_editor = new IniEditor(true);
		try {
			String config_file = getConfigFilePath();
			ini_editor.load(config_file);

			String base_dir = ini_editor.get("MACROS", "Basedir");
			boolean dir_exist = false;
			if(base_dir != null && base_dir.length() > 0){
				File f = new File(base_dir);
				dir_exist = f.exists();
			}

			// An empty or nonexistent Basedir rewrites all the macros. With myDataPath
			// "/storage/emulated/0", Basedir becomes "/storage/emulated/0/MedSight/data".
			if(base_dir == null || base_dir.length() <= 0 || !dir_exist){
				String extSdCardPath = myDataPath;
				ini_editor.set("MACROS", "Basedir", extSdCardPath + "/MedSight/data");
				ini_editor.set("MACROS", "BaseTempDir", extSdCardPath + "/MedSight/data/temporary");
				ini_editor.set("MACROS", "UserBaseDir", extSdCardPath + "/MedSight/data");
				ini_editor.set("MACROS", "SubWorkDir", extSdCardPath + "/MedSight/data");
				ini_editor.set("MACROS", "Garbage", extSdCardPath + "/MedSight");
				ini_editor.set("MACROS", "DBUpdate", getConfigDir());

				ini_editor.save(config_file);
			}
		} catch (IOException e) {

		}
	  return true;
	}

	private String getExtSdCardPath() {
		String path;

        // On x86 ABIs a fixed path is used. Otherwise the default external storage is used,
        // refined by the mount table below KitKat.
        if (Build.CPU_ABI.toLowerCase().contains("x86"))
        {
            path = "/sdcard";
        }
		else {
			String sd_default = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			path = sd_default;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// "/mnt/sdcard" splits into "", "mnt" and "sdcard", which gives the root "/mnt".
				String[] sd_columns = sd_default.split("/");
				if (sd_columns.length >= 2) {
					String sdcard_root_path = "/" + sd_columns[1];

					if (sd_default.endsWith("/")) {
						sd_default = sd_default.substring(0,
								sd_default.length() - 1);
					}


					try {
						Process proc = Runtime.getRuntime().exec(
								"mount");
						InputStream is = proc.getInputStream();
						InputStreamReader isr = new InputStreamReader(
								is);
						String line = "";
						BufferedReader br = new BufferedReader(
								isr);
						while ((line = br.readLine()) != null) {
							if (line.contains("secure"))
								continue;
							if (line.contains(sdcard_root_path)) {
								// The second space-separated column is the mount point. Each later
								// matching line replaces the earlier one, so the last match wins.
								String[] columns = line.split(" ");
								if (columns != null
										&& columns.length > 1
										&& !sd_default
										.trim()
										.equals(columns[1]
												.trim())
										&& columns[1]
										.toLowerCase()
										.contains(
												"sdcard")) {
									path = columns[1];
								}
							}
						}
						br.close();
						proc.destroy();
					} catch (Exception e) {
						// On failure, path keeps the default external storage value.
						e.printStackTrace();
					}
				}
			}
		}

		return path;
	}

	/**
	 * Copies a raw resource to fileName only when it is absent; any exception is swallowed.
	 */
	private void outputFile(int file_id, String fileName) {
		try {
			File iniFile = new File(fileName);
			if (!iniFile.exists()) {
				InputStream is = getResources().openRawResource(
						file_id);
				FileOutputStream fos = new FileOutputStream(
						fileName);
				byte[] buffer = new byte[8 * 1024];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Copies the classpath entry "/assets/<name>" into filePath, creating the directory first.
	 * Existing files are never overwritten, and failures are only printed.
	 */
	private void outputFile(String asset_name, String filePath) {
		try {
			File dir = new File(filePath);
			if (!dir.exists()) {
				if(!dir.mkdirs()){
					return;
				}
			}

			String fileName = filePath + "/" + asset_name;
			File xmlFile = new File(fileName);
			if (!xmlFile.exists()) {
				InputStream is = getClass().getResourceAsStream(
						"/assets/" + asset_name);
				FileOutputStream fos = new FileOutputStream(
						fileName);
				byte[] buffer = new byte[8 * 1024];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Turns the service's started broadcast into a SERVICE_FINISHED message on the main thread.
	 */
	class InitReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("mr.ultrasound.medsight.main.MCoreService.started")) {
				uiHandler.sendEmptyMessage(SERVICE_FINISHED);
			}
		}

	}
	
	/**
	 * params[0] is CHECK_LIB and params[1] is CHECK_SERVICE, as passed by startTask.
	 */
	class InitTask extends
			AsyncTask<Boolean, Integer, Void> {
		
		@Override
		protected Void doInBackground(Boolean... params) {
			outputConfigFile();
			// Posted only after outputConfigFile returns, whatever its result, so the service
			// starts after the config step.
			uiHandler.sendEmptyMessage(START_SERVICE);
			
			if(params[0]) libParsed = true;
			
			if (params[1]) {
				try {
					Thread.sleep(START_PAGE_SHOW_TIME);
				} catch (Exception e) {

				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread and starts the polling loop in initFinished.
			uiHandler.sendEmptyMessage(INIT_FINISHED);
			super.onPostExecute(result);
		}
	}
}
