/*
 * Builds a tabbed main screen that runs child activities inside one content area through a
 * LocalActivityManager. A top radio group picks one of three modes, and a second row picks a
 * sub-page. Together these pick which child setContent starts, and the choice is saved in private
 * SharedPreferences across pause and resume. A broadcast receiver turns server-list and service
 * events into Handler messages so that UI work runs on the main thread. Step-change events are
 * queued and drained in batches every 500 ms by a timer, and server connection runs on a worker
 * thread behind a progress dialog that reports back with NEW_CONNECTION.
 */
package mr.ultrasound.ultrasync.main;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import mr.ultrasound.ruitong.RuitongActivity;
import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.iretrieve.IRetrieve;
import mr.ultrasound.ultrasync.iretrieve.ServerList;
import mr.ultrasound.ultrasync.player.LibChecker;
import mr.ultrasound.ultrasync.setting.About;
import mr.ultrasound.ultrasync.setting.Setting;
import mr.ultrasound.ultrasync.taskmanage.NetTaskPatInfo;
import mr.ultrasound.ultrasync.taskmanage.TaskManage;
import mr.ultrasound.ultrasync.tool.MyToast;

/**
 * Acts as the popup's dismiss listener so that closing the popup reloads the current child page.
 */
public class Groups extends ActivityGroup implements PopupWindow.OnDismissListener{

	public static final String TAG = "MedSight";
	/**
	 * Used as the prefix of the BACK_PRESSED and UPDATE_ICON actions and as the SharedPreferences
	 * file name, so changing it loses the saved tab state.
	 */
	private static final String Name = "mr.ultrasound.medsight.main.Groups";
	
	public static final String TAB1_ITEM = "tab1_list_which_item";
	public static final String TAB2_INFO_ITEM = "tab2_info_which_item";
	public static final String TAB2_SETTING_ITEM = "tab2_setting_which_item";
	
	/**
	 * When received, this action makes the receiver call onBackPressed, so another component can
	 * trigger the press-twice-to-leave logic.
	 */
	public static final String BACK_PRESSED =  Name + ".back_pressed";
	/**
	 * Broadcasts with this action carry WHICH_ICON, an index from 1 to 5 that picks find, delete,
	 * download, proc or upload, and WHICH_ICON_ENABLED for the new enabled state.
	 */
	public static final String UPDATE_ICON =  Name + ".updateIcon";
	public static final String WHICH_ICON = "which_icon";
	public static final String WHICH_ICON_ENABLED = "which_icon_enabled";
	
	public static final String connectivity_changed = 
		"android.net.conn.CONNECTIVITY_CHANGE";

	/**
	 * Static reference set in onCreate once the library check passes; listeners and the Handler
	 * reach the LocalActivityManager through it.
	 */
	public static ActivityGroup groups = null;
	/**
	 * These IDs are the keys under which child activities are started in the LocalActivityManager,
	 * and lookups with getActivity depend on them staying equal.
	 */
	private static  String ID_ISTATION = "mr.ultrasound.medsight.main.iStation";
	private static  String ID_IRETRIEVE = "mr.ultrasound.medsight.iretrueve.iRetrieve";
	private static  String ID_IDOWNLOAD = 
		"mr.ultrasound.medsight.taskmanage.iDownload";
	private static  String ID_ISETTING = "mr.ultrasound.medsight.setting.iSetting";
	private static  String ID_IABOUT = "mr.ultrasound.medsight.setting.iAbout";
	private static  String ID_IRUITONG = "mr.ultrasound.medsight.Ruitong";

	private PopupWindow popupWindow = null;
	private GroupsReceiver mainReceiver = null;
	
	/**
	 * The *_which_item fields hold RadioButton view ids, while the *_item fields below hold
	 * 1-based codes that are saved to preferences and read by setContent.
	 */
	private int tab1_list_which_item = -1;
	private int tab2_info_list_which_item = -1;
	private int tab2_setting_list_which_item = -1;
	private int tab1_item = 1;
	private int tab2_info_item = 1;
	private int tab2_setting_item = 1;
	private LinearLayout tab1_title;
	private RadioGroup tab1_list;
	private RadioButton info_mode;
	private RadioButton setting_mode;
	private RadioButton ruitong_mode;
	private TextView tab1_local_remote;
	private LinearLayout tab2_info_mode;
	private FrameLayout tab2_container;
	private RadioGroup tab2_info_list;
	private RadioButton tab2_info_local;
	private RadioButton tab2_info_remote;
	private RadioButton tab2_info_downloading;
	private Button tab2_info_find;
	private Button tab2_info_delete;
	private Button tab2_info_download;
	private Button tab2_info_proc;
	private Button tab2_info_upload;
	private LinearLayout tab2_setting_mode;
	private RadioGroup tab2_setting_list;
	private RadioButton tab2_setting_config;
	private RadioButton tab2_setting_version;
	private LinearLayout content;
	private LinearLayout signal_container;
	private Button signal;
	
	private static final int WRITING_PERMISSION = 1024;
	
	//message handler.
	private static final int Groups_Msg_Begin = 10;
	/**
	 * Message codes start at 11; each code is handled in mHandler's switch.
	 */
	private static final int EXAM_STEP_CHANGED = Groups_Msg_Begin + 1;
	private static final int NEW_CONNECTION = Groups_Msg_Begin + 2;
	private static final int NET_DISCONNECTED = Groups_Msg_Begin + 3;
	private static final int PERMISSION_CHANGED = Groups_Msg_Begin + 4;
	private static final int EXAM_START_DOWNLOAD_MSG = Groups_Msg_Begin + 5;
	private static final int EXAM_START_DOWNLOAD_FINISHED = Groups_Msg_Begin + 6;
	private static final int UPDATE_EXAMCHANGE_TO_UI = Groups_Msg_Begin + 7;

	UpdateInterface updateIntf = null;

    /**
     * Times in whole seconds for the double back-press check; last_sec starts at 0, so the first
     * press always shows the toast.
     */
    static long last_sec = 0;
    static long cur_sec = 0;
    /**
     * Filled by EXAM_STEP_CHANGED and drained by UPDATE_EXAMCHANGE_TO_UI, both handled on
     * mHandler's thread, so the queue is never touched from two threads.
     */
    private Queue<StepChangeInfo> StepChangeQueue = new LinkedList<StepChangeInfo>();
	/**
	 * The Timer runs its task on its own background thread, which is why the task only posts a
	 * message.
	 */
	Timer timer = new Timer();   
	private ProgressDialog progressDlg = null;

    @Override  
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If the library check fails, onCreate returns before groups, the layout, the receiver and
        // the timer are set up.
        if(!LibChecker.checkVitamioLibs(this, getClass().getName(), R.string.initializing, 
        		!MCoreService.hasStarted())){
            return;
        }

        // groups must be set before init and addListeners, because the sizing and click handlers
        // reach the activity manager through it.
        groups = this;
        setContentView(R.layout.groups);
        
        init();
        addListeners();
        setupReceiver();
        
        // The first drain of the step queue runs after 3 s, and the queue is then drained every
        // 500 ms.
        timer.schedule(timer_task,3000,500);  
    }
    
    private void init(){

    	tab1_title = (LinearLayout) findViewById(R.id.tab1_title);
    	tab1_list = (RadioGroup) findViewById(R.id.tab1_list);
		info_mode = (RadioButton) findViewById(R.id.info_mode);
		setting_mode = (RadioButton) findViewById(R.id.setting_mode);
		ruitong_mode = (RadioButton) findViewById(R.id.ruitong_mode);
		tab1_local_remote = (TextView) findViewById(R.id.tab1_local_remote);
		// Starts from whatever button the layout marks as checked; resumeContent replaces it
		// later.
		tab1_list_which_item = tab1_list.getCheckedRadioButtonId();

		//tab2_info_layout
    	tab2_container = (FrameLayout) findViewById(R.id.tab2_container);
		tab2_info_mode = (LinearLayout) findViewById(R.id.tab2_info_mode);
		tab2_info_list = (RadioGroup) findViewById(R.id.tab2_info_list);
		tab2_info_local = (RadioButton) findViewById(R.id.tab2_info_local);
		tab2_info_remote = (RadioButton) findViewById(R.id.tab2_info_remote);
		tab2_info_downloading = 
		    (RadioButton) findViewById(R.id.tab2_info_downloading);
		tab2_info_find = (Button) findViewById(R.id.tab2_info_find);
		tab2_info_delete = (Button) findViewById(R.id.tab2_info_delete);
		tab2_info_download = (Button) findViewById(R.id.tab2_info_download);
		tab2_info_proc = (Button) findViewById(R.id.tab2_info_proc);
		tab2_info_upload = (Button) findViewById(R.id.tab2_info_upload);
		tab2_info_list_which_item = tab2_info_list.getCheckedRadioButtonId();

		//tab2_setting_layout
		tab2_setting_mode =
		    (LinearLayout) findViewById(R.id.tab2_setting_mode);
		tab2_setting_list =
		    (RadioGroup) findViewById(R.id.tab2_setting_list);
		tab2_setting_config = 
		    (RadioButton) findViewById(R.id.tab2_setting_config);
		tab2_setting_version =
		    (RadioButton) findViewById(R.id.tab2_setting_version);
		tab2_setting_list_which_item =
		    tab2_setting_list.getCheckedRadioButtonId();
		
		//content
		content = (LinearLayout) findViewById(R.id.content);
		
		signal_container = (LinearLayout) findViewById(R.id.signal_container);
		signal = (Button) findViewById(R.id.signal);

		// Must run after all views are found; initTabsArea also has to come before
		// initSubTabsArea, because the latter reads the height written here.
		initTabsArea();
		initSubTabsArea();		
    	initUpdateIntf();
    }
    
    private void initTabsArea(){
		// Sizes the top bar from the display width. For example, a width of 1080 gives tab_width
		// 270, height 150 and icon_width 64.
		Display display = getWindowManager().getDefaultDisplay(); 
		int window_width = display.getWidth();
		int tab_width = (int) (window_width / 4.0);
		int height = (int) (tab_width * 5/9.0);
		// Saved in the static field so that initSubTabsArea can size the second row relative to
		// it.
		Groups.height = height;
		
		tab1_title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));
		info_mode.setLayoutParams(new LinearLayout.LayoutParams(tab_width, height));
		setting_mode.setLayoutParams(new LinearLayout.LayoutParams(tab_width, height));
		ruitong_mode.setLayoutParams(new LinearLayout.LayoutParams(tab_width, height));
		
		int icon_width = (int) (height * 22/51.0);
		// The cast applies to the dimension before the integer division, so 30.5 px becomes 30 and
		// then 7.
		int margin_left = (int)getResources().
			getDimension(R.dimen.tab2_icon_margin_left)/4;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(icon_width, height);
		lp.setMargins(margin_left, 0, 0, 0);
		signal.setLayoutParams(lp);
		
		signal_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));
    }
    
    private void initSubTabsArea(){
		//subtit_container
    	int height = (int) (Groups.height * 0.8);
    	tab2_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));

		//subtab_01
		int tab_width = (int) (height * 45/29.0);
		// One params object is shared by the three info sub-tabs, so they always get the same
		// size.
		LinearLayout.LayoutParams lp0 = 
	    	new LinearLayout.LayoutParams(tab_width, height);
		tab2_info_local.setLayoutParams(lp0);
		tab2_info_remote.setLayoutParams(lp0);
		tab2_info_downloading.setLayoutParams(lp0);
			
		int tab_icon_width = (int) (height * 18/29.0);
		int margin_right = (int)getResources().
			getDimension(R.dimen.tab2_icon_margin_right)/4;
		LinearLayout.LayoutParams lp =
		    new LinearLayout.LayoutParams(tab_icon_width, height);
		lp.setMargins(0, 0, margin_right, 0);
		tab2_info_find.setLayoutParams(lp);
		tab2_info_delete.setLayoutParams(lp);
		tab2_info_download.setLayoutParams(lp);
		tab2_info_proc.setLayoutParams(lp);
		tab2_info_upload.setLayoutParams(lp);
		
		//subtab_02
		LinearLayout.LayoutParams lp1 = 
	    	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	    		height);
	    lp1.setMargins(10, 0, 0, 0);
		tab2_setting_config.setLayoutParams(lp0);
    }
    
	/**
	 * Every checked-change listener first updates the selection codes and then calls
	 * setContent(false), so the child shown always follows the latest selection.
	 */
	private void addListeners() {
    	tab1_list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			tab1SwitchTo(checkedId);
                setContent(false);
    		}
    	});

    	// Opens ServerList as a normal activity; the result comes back through the
    	// ConnectSuccessfully broadcast that GroupsReceiver handles.
    	android.view.View.OnClickListener signal_action = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow = null;
				Intent i = new Intent(Groups.this, ServerList.class);
				Groups.this.startActivity(i);
			}
		};
		tab1_local_remote.setOnClickListener(signal_action);
		signal.setOnClickListener(signal_action);

    	tab2_info_list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			tab2InfoSwitchTo(checkedId);
    			setContent(false);
    		}
    	});

    	tab2_setting_list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			tab2SettingSwitchTo(checkedId);
    			setContent(false);
    		}
    	});

		// Each toolbar button looks up the current child when clicked and forwards the command
		// only if that child implements CmdInterface; otherwise the click does nothing.
		tab2_info_find.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				LocalActivityManager manager = groups.getLocalActivityManager();
				Activity acitivty =  manager.getCurrentActivity();    
				if(acitivty != null &&
				        (acitivty instanceof CmdInterface))
					((CmdInterface)acitivty).find(v);
			}
		});

		tab2_info_delete.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				LocalActivityManager manager = groups.getLocalActivityManager();
				Activity acitivty =  manager.getCurrentActivity();
				if(acitivty != null &&
				        (acitivty instanceof CmdInterface))
					((CmdInterface)acitivty).delete();
			}
		});

		tab2_info_download.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				LocalActivityManager manager = groups.getLocalActivityManager();
				Activity acitivty =  manager.getCurrentActivity();
				if(acitivty != null &&
				        (acitivty instanceof CmdInterface))
					((CmdInterface)acitivty).download();
			}
		});

		tab2_info_proc.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				LocalActivityManager manager = groups.getLocalActivityManager();
				Activity acitivty =  manager.getCurrentActivity();
				if(acitivty != null &&
				        (acitivty instanceof CmdInterface))
					((CmdInterface)acitivty).procPhoto();
			}
		});

		tab2_info_upload.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				LocalActivityManager manager = groups.getLocalActivityManager();
				Activity acitivty =  manager.getCurrentActivity();
				if(acitivty != null &&
				        (acitivty instanceof CmdInterface))
					((CmdInterface)acitivty).upload();
			}
		});

	}
	
	/**
	 * Starts ServerList as an embedded child under the id "ServerList" and returns its decor view
	 * made visible and focusable, or null if no window comes back.
	 */
	private View getServerListView() {
		Intent i = new Intent(this, ServerList.class);
		Window w = groups.getLocalActivityManager().
    		startActivity("ServerList", i);
		View decorView = null;
    	if(w != null)
    		decorView = w.getDecorView();
		if(decorView != null){
			decorView.setVisibility(View.VISIBLE);
			decorView.setFocusableInTouchMode(true);
	        ((ViewGroup)decorView).setDescendantFocusability
	            (ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
		return decorView;
	}

	/**
	 * Maps the checked top button to tab1_item (1 info, 2 setting, 3 the third mode) and shows the
	 * matching sub-tab row. An unknown id changes only tab1_list_which_item.
	 */
	private void tab1SwitchTo(int mode){
		tab1_list_which_item = mode;
		switch(mode){
		case R.id.info_mode:
			tab1_item = 1;
			tab2_setting_mode.setVisibility(View.GONE);
			tab2_info_mode.setVisibility(View.VISIBLE);
			tab2_container.setVisibility(View.VISIBLE);
			break;
		case R.id.setting_mode:
			tab1_item = 2;
			tab2_info_mode.setVisibility(View.GONE);
			tab2_setting_mode.setVisibility(View.VISIBLE);
			tab2_container.setVisibility(View.VISIBLE);
			break;
		case R.id.ruitong_mode:
			tab1_item = 3;
			tab2_info_mode.setVisibility(View.GONE);			
			tab2_setting_mode.setVisibility(View.GONE);
			tab2_container.setVisibility(View.VISIBLE);
			break;
			
		}
	}

	/**
	 * Local shows delete and find, remote shows download and find, and downloading hides all
	 * three; proc and upload keep their visibility in every case.
	 */
	private void tab2InfoSwitchTo(int mode){
		tab2_info_list_which_item = mode;
		switch(mode){
		case R.id.tab2_info_local:
			tab2_info_item = 1;
			tab2_info_download.setVisibility(View.GONE);
			tab2_info_delete.setVisibility(View.VISIBLE);
			tab2_info_find.setVisibility(View.VISIBLE);
			break;
		case R.id.tab2_info_remote:
			tab2_info_item = 2;
			tab2_info_delete.setVisibility(View.GONE);
			tab2_info_download.setVisibility(View.VISIBLE);
			tab2_info_find.setVisibility(View.VISIBLE);
			break;
		case R.id.tab2_info_downloading:
			tab2_info_item = 3;
			tab2_info_delete.setVisibility(View.GONE);
			tab2_info_download.setVisibility(View.GONE);
			tab2_info_find.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Only records the code; the page change itself happens when the listener calls setContent.
	 */
	private void tab2SettingSwitchTo(int mode){
		tab2_setting_list_which_item = mode;
		switch(mode){
		case R.id.tab2_setting_config:
			tab2_setting_item = 1;
			break;
		case R.id.tab2_setting_version:
			tab2_setting_item = 2;
			break;
		}
	}
	
	/**
	 * GroupsReceiver routes UPDATE_ICON broadcasts through this interface; upload and proc updates
	 * have no effect here.
	 */
	private void initUpdateIntf() { 
		updateIntf = new UpdateInterface(){
            public void updateFindStatus(boolean enabled) {
            	tab2_info_find.setEnabled(enabled);
            }
            public void updateDeleteStatus(boolean enabled) {
    			tab2_info_delete.setEnabled(enabled);
            }
            public void updateDownloadStatus(boolean enabled) {
    			tab2_info_download.setEnabled(enabled);
            }
            public void updateUploadStatus(boolean enabled) {            	
            }
            public void updateProcStatus(boolean enabled){
            }
        };
		// Initial state before any child reports: find on, delete and download off.
		tab2_info_find.setEnabled(true);
		tab2_info_delete.setEnabled(false);
		tab2_info_download.setEnabled(false);
	}
	
	/**
	 * The download manager child is started first under ID_IDOWNLOAD, so it exists for
	 * EXAM_START_DOWNLOAD messages even while another page is shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = new Intent(this, TaskManage.class);
		LocalActivityManager manager = groups.getLocalActivityManager(); 
		manager.startActivity(ID_IDOWNLOAD, intent); 
		
		// restorePageInfo must run before resumeContent so that the saved codes are in place when
		// the radio buttons are checked. Checking a button that was not already checked fires its
		// listener, which loads the page.
		restorePageInfo();			
		// Native call paired with releaseInstances2 in onPause, so it runs once per resume and
		// pause cycle.
		initSoftwareEnv2();
		resumeContent();
		updateCtrlText();
	}

	/**
	 * Labels are reapplied from resources on every resume.
	 */
	private void updateCtrlText() {
		tab2_info_local.setText(R.string.tab2_info_local);
		tab2_info_remote.setText(R.string.tab2_info_remote);
		tab2_info_downloading.setText(R.string.tab2_info_downloading);
		tab2_setting_config.setText(R.string.tab2_setting_config);
		tab2_setting_version.setText(R.string.tab2_setting_version);
	}

	/**
	 * Registered in onCreate and removed in onDestroy, so events still arrive while the activity
	 * is paused.
	 */
	private void setupReceiver() {
		IntentFilter filter = new IntentFilter("mr.ultrasound.medsight.iretrieve.ServerList.ConnectSuccessfully");
		filter.addAction("mr.ultrasound.medsight.iretrieve.RetrieveService.NewProgress");
		filter.addAction(Groups.UPDATE_ICON);
		
		filter.addAction("mr.ultrasound.medsight.main.MCoreService.NetOrPermission");
		filter.addAction("mr.ultrasound.medsight.main.MCoreService.StepChanged");
		filter.addAction("mr.ultrasound.medsight.main.MCoreService.TaskChanged");
		filter.addAction("mr.ultrasound.medsight.main.MCoreService.TaskFinished");
		filter.addAction(Groups.BACK_PRESSED);

		mainReceiver = new GroupsReceiver();
        // From API 33 the flag keeps broadcasts from other apps out of this receiver; older
        // versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mainReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mainReceiver, filter);
        }
	}	

	/**
	 * Clearing the field keeps a second call from unregistering twice, which would throw
	 * IllegalArgumentException.
	 */
	private void uninstallReceiver() {
		if(mainReceiver != null){
			this.unregisterReceiver(mainReceiver);
			mainReceiver = null;
		}
	}
	
	/**
	 * Saved codes default to 1 when absent. Without a valid stored server, the local page codes
	 * are forced and content loads at once; otherwise the handshake's NEW_CONNECTION message loads
	 * it.
	 */
	private void restorePageInfo() {
    	SharedPreferences settings =
    		getSharedPreferences(Name, MODE_PRIVATE);
    	tab1_item = settings.getInt(TAB1_ITEM, 1);
    	tab2_info_item = settings.getInt(TAB2_INFO_ITEM, 1);
    	tab2_setting_item = settings.getInt(TAB2_SETTING_ITEM, 1);

    	boolean isServerValid = ServerMng.restoreServerInfo(getApplicationContext());    	
    	if(!isServerValid) {
    	    tab1_item = 1;
    	    tab2_info_item = 1;
            tab2_setting_item = 1;
            
    		tab1_local_remote.setText(R.string.local);  
    		setContent(false);
    	} else  {  
            asyncShakeHand(false, ServerMng.getIp(), ServerMng.getName());
    	}
    }

	/**
	 * Non-null only while the handshake thread waits for the disconnect notice, and
	 * notifyNetDisconnected wakes it. new String() makes a distinct object rather than a shared
	 * literal.
	 */
	private String syncObj = null;
	/**
	 * A non-null progressDlg means a handshake is running, so further calls are ignored until
	 * NEW_CONNECTION clears it.
	 */
	private void asyncShakeHand(final boolean disconnect_before, 
	        final String ip, final String name) {
	    if(progressDlg != null) return;

        // Already connected to the same address: post success (arg1 0) with no forced refresh
        // (arg2 0) and skip the network work.
        if(ServerMng.getIp().equals(ip) && ServerMng.isConnected()) {
            Message msg = mHandler.obtainMessage(NEW_CONNECTION);
            msg.arg1 = 0;
            msg.arg2 = 0;
            mHandler.sendMessage(msg);
        } else {
            // The dialog is not cancelable, so it stays up until NEW_CONNECTION dismisses it.
            progressDlg = ProgressDialog.show(this,
                "Connecting...", "Please wait...", true, false);
            new Thread() {
                public void run() {
                    // Set when the user picked a server from the list: the old session is ended
                    // first, and the thread waits up to 2.2 s for the disconnect notice or the
                    // timeout before continuing either way.
                    if(disconnect_before) {
                        syncObj = new String();
                        ServerMng.sayGoodbye();
                        // wait for the disconnect notification, at most 2.2s
                        try{
                            synchronized (syncObj) {
                                syncObj.wait(2200);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        syncObj = null;
                    }

                    // arg1 carries the handshake result code, and arg2 set to 1 makes the handler
                    // reload content with a forced refresh.
                    final int error_code = ServerMng.shakeHand(Groups.this, ip, name);                  
                    Message msg = mHandler.obtainMessage(NEW_CONNECTION);
                    msg.arg1 = error_code;
                    msg.arg2 = 1;
                    mHandler.sendMessage(msg);
                }
            }.start();
        }
	}
	
	/**
	 * Restores the top tab first, because restoreTab2ListItem decides which sub-row to restore
	 * from tab1_item.
	 */
	private void resumeContent() {
    	restoreTab1ListItem(tab1_item);
    	restoreTab2ListItem(tab1_item, tab2_info_item, tab2_setting_item);
    }

	/**
	 * A code outside 1 to 3 leaves tab1_list_which_item as it was, and that old id is passed on to
	 * tab1SwitchTo.
	 */
	private void restoreTab1ListItem(int which_item) {
		switch(which_item) {
		case 1:
			info_mode.setChecked(true);
			tab1_list_which_item = info_mode.getId(); 
			break;
		case 2:
			setting_mode.setChecked(true);
			tab1_list_which_item = setting_mode.getId();
			break;
		case 3:
			ruitong_mode.setChecked(true);
			tab1_list_which_item = ruitong_mode.getId();
			break;
		}
		tab1SwitchTo(tab1_list_which_item);
	}

	/**
	 * Only the row for the active top tab is restored; when tab1_item is 3, neither sub-row
	 * changes.
	 */
	private void restoreTab2ListItem(int tab1_item, int tab2_i_item, int tab2_s_item) {
	    if (tab1_item == 1) {
            switch(tab2_i_item) {
            case 1:
                tab2_info_local.setChecked(true);
                tab2_info_list_which_item = tab2_info_local.getId();
                break;
            case 2:
                tab2_info_remote.setChecked(true);
                tab2_info_list_which_item = tab2_info_remote.getId();
                break;
            case 3:
                tab2_info_downloading.setChecked(true);
                tab2_info_list_which_item = tab2_info_downloading.getId();
                break;
            }
            tab2InfoSwitchTo(tab2_info_list_which_item);
	    } else if(tab1_item == 2) {
            switch(tab2_s_item) {
            case 1:
                tab2_setting_config.setChecked(true);
                tab2_setting_list_which_item = tab2_setting_config.getId();
                break;
            case 2:
                tab2_setting_version.setChecked(true);
                tab2_setting_list_which_item = tab2_setting_version.getId();
                break;
            }
            tab2SettingSwitchTo(tab2_setting_list_which_item);
	    }
	}

	/**
	 * Hides the soft keyboard, then picks the child from the codes. For example, tab1_item 1 with
	 * tab2_info_item 2 gives ID_IRETRIEVE and IRetrieve, and force_to_refresh adds
	 * FLAG_ACTIVITY_CLEAR_TOP so that child restarts.
	 */
	private void setContent(boolean force_to_refresh) {
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
		
	    String id = "";
		Intent intent = null;
		switch(tab1_item) {
		case 1:
		    if(tab2_info_item == 1) {
		        id = ID_ISTATION;
		        intent = new Intent(Groups.this, IStation.class);
		    } else if(tab2_info_item == 2) {
		        id = ID_IRETRIEVE;
		        intent = new Intent(Groups.this, IRetrieve.class);
		        if(force_to_refresh) intent.addFlags(
		                Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    } else if(tab2_info_item == 3) {
		        id = ID_IDOWNLOAD;
		        intent = new Intent(Groups.this,
		            TaskManage.class);
		    }
			break;
			
		case 2: 
			if(tab2_setting_item == 1){
				id = ID_ISETTING;
			    intent = new Intent(Groups.this, Setting.class);
			} else if(tab2_setting_item == 2){
				id = ID_IABOUT;
			    intent = new Intent(Groups.this, About.class);
			}
			break;

		case 3:
			id = ID_IRUITONG;
	        intent = new Intent(Groups.this, RuitongActivity.class);			
			break;
		}		
		assembleContent(id, intent);
	}	

	/**
	 * The sub-tab row is hidden only for the third mode's page. Starting with an id the manager
	 * already holds returns the running child's window instead of making a new one.
	 */
	private void assembleContent(final String id, final Intent intent) {
		if(ID_IRUITONG == id) tab2_container.setVisibility(View.GONE);
		else tab2_container.setVisibility(View.VISIBLE);
		Window w = groups.getLocalActivityManager().startActivity(id, intent);
		View decorView = null;
	    if(w != null)
	    	decorView = w.getDecorView();
		if(decorView != null){
			decorView.setVisibility(View.VISIBLE);
			decorView.setFocusableInTouchMode(true);
	        ((ViewGroup)decorView).setDescendantFocusability(
	        		ViewGroup.FOCUS_AFTER_DESCENDANTS);
	        ((Groups)groups).setContent(decorView);
		}
	}
	
	/**
	 * The old child view is removed first because a view can have only one parent; the new one
	 * fills the content area.
	 */
	private void setContent(View v) {
		content.removeAllViews();
		content.addView(v, LinearLayout.LayoutParams.FILL_PARENT, 
			LinearLayout.LayoutParams.FILL_PARENT);
	}

	/**
	 * Saves the codes before releasing native instances, so restorePageInfo finds them on the next
	 * resume.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    savePageInfo();
	    releaseInstances2();
	}

	/**
	 * Cancelling the timer stops the periodic drain posts, and unregistering stops broadcasts
	 * before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
        timer.cancel();
        uninstallReceiver();
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so the values are stored before onPause returns.
	 */
	private void savePageInfo() {
    	SharedPreferences settings = getSharedPreferences(Name, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt(TAB1_ITEM, tab1_item);
    	editor.putInt(TAB2_INFO_ITEM, tab2_info_item);
    	editor.putInt(TAB2_SETTING_ITEM, tab2_setting_item);
    	editor.commit();
	}

	/**
	 * A press more than 2 s after the last toast shows the toast again; a press within that window
	 * moves the task to the back instead of finishing. For example, a toast at second 100 followed
	 * by a press at 102 gives 2, which is not greater than 2, so the app goes to the back.
	 */
	@Override  
    public void onBackPressed() {
        cur_sec = System.currentTimeMillis() / 1000;
        if(cur_sec - last_sec >2) {
            last_sec = cur_sec;
            MyToast.Toast(this, R.string.one_more);
        }
        else {
            moveTaskToBack(true);
        }        
    } 
	
	/**
	 * Written by initTabsArea and read by initSubTabsArea.
	 */
	public static int height = 0;
	/**
	 * Runs when the popup closes and reloads the current child without forcing a refresh.
	 */
	@Override
	public void onDismiss() {
		setContent(false);
	}
	
	/**
	 * Maps handshake result codes -1 to 6 and 0x100 to 0x105 to message strings; any other code
	 * maps to the unknown-error string.
	 */
	private int getResIdByErrorCode(int error_code) {
		switch(error_code) {
		case -1:
			return R.string.ctrlconn_isshakehand;
			
		case 0:
			return R.string.ctrlconn_success;
		case 1:
			return R.string.ctrlconn_connect_exceeded;
		case 2:
			return R.string.ctrlconn_sameip;
		case 3:
			return R.string.ctrlconn_permission_denied;
		case 4:
			return R.string.ctrlconn_request_failed;
		case 5:
			return R.string.ctrlconn_receive_pkg_err;
		case 6:
			return R.string.ctrlconn_connect_back_failed;
			
		case 0x00000100:
			return R.string.ctrlconn_ip_empty;
		case 0x00000101:
			return R.string.ctrlconn_create_socket_failed;
		case 0x00000102:
			return R.string.ctrlconn_connect_to_server_failed;
		case 0x00000103:
			return R.string.ctrlconn_response_timeout;
		case 0x00000104:
			return R.string.ctrlconn_version_nomatched;
		case 0x00000105:
			return R.string.ctrlconn_local_server_failed;
			
		default:
			return R.string.ctrlconn_unknown;
		}
	} 
	
	/**
	 * Type 0 means the network dropped: the label falls back to local and the stored server is
	 * cleared. Then the retrieve and download children, if loaded and implementing CmdInterface,
	 * are told about the disconnect or about the new permission when type is 1.
	 */
	private void updateUI(int type, int permission) {
		if(type == 0) {
			tab1_local_remote.setText(R.string.local);
			ServerMng.setServer(this, "", "");
		} 

		final String[] activities = {
			ID_IRETRIEVE,
			ID_IDOWNLOAD,
		};
        final LocalActivityManager manager = groups.getLocalActivityManager();
        for(String activity_id:activities) {
            Activity activity = manager.getActivity(activity_id);
            if(activity != null && activity != null &&
                    (activity instanceof CmdInterface)) {
                if(type == 0)
                    ((CmdInterface)activity).onNetDisconnected();
                else if(type == 1)
                    ((CmdInterface)activity).onPermissionChanged(permission);
            }
        }
	}
	
	/**
	 * Targets one named child whether or not it is on screen, unlike the overload below, which
	 * targets only the current child.
	 */
	private void updateContent(String id, int series_index, 
            CmdInterface.RetrieveStatus status, int step, String extra_msg) {
        final LocalActivityManager manager = groups.getLocalActivityManager();
        Activity activity = manager.getActivity(id);
        if(activity != null &&
                (activity instanceof CmdInterface))
            ((CmdInterface)activity).updateContent(series_index, status, step, extra_msg);
    }
	
    private void notifyCurStep(int series_index, int cur_step) {
        notifyCurStep(series_index, cur_step, "");
    }      
    
    /**
     * Carries the series index in arg1, the step in arg2 and the message in obj, so the work
     * happens on mHandler's thread.
     */
    private void notifyCurStep(int series_index, int cur_step, String extra_msg) {
        Message msg = mHandler.obtainMessage(EXAM_STEP_CHANGED, series_index, cur_step);
        msg.obj = extra_msg;
        mHandler.sendMessage(msg);
    }    
    
    /**
     * Packs the fields into a NetTaskPatInfo and posts it for the download manager child.
     */
    private void notifyTaskChanged(int n_series_index, String str_pat_id, String str_pat_name, 
            int n_task_content) {
        NetTaskPatInfo task_info = new NetTaskPatInfo();
        task_info.nSeriesIndex = n_series_index;
        task_info.strPatientID = str_pat_id;
        task_info.strPatientName = str_pat_name;
        task_info.nTaskContent = n_task_content;
        Message msg = mHandler.obtainMessage(EXAM_START_DOWNLOAD_MSG, task_info);
        mHandler.sendMessage(msg);
    }
    
    private void notifyTaskChanged(NetTaskPatInfo task_info) {
        Message msg = mHandler.obtainMessage(EXAM_START_DOWNLOAD_MSG, task_info);
        mHandler.sendMessage(msg);
    }
        
    private void notifyTaskChangedFinish() {
        Message msg = mHandler.obtainMessage(EXAM_START_DOWNLOAD_FINISHED);
        mHandler.sendMessage(msg);
    }
    
    /**
     * Besides posting the disconnect, this wakes the handshake thread waiting on syncObj. It reads
     * the field once into a local because that thread sets the field to null when it finishes
     * waiting.
     */
    private void notifyNetDisconnected() {      
        Message msg = mHandler.obtainMessage(NET_DISCONNECTED);
        mHandler.sendMessage(msg);    
        String lock = syncObj;
        if(lock != null){
            synchronized (lock) {               
                lock.notify();
            }
        }
    }
    
    /**
     * The permission value travels in arg1 and is passed on to updateUI with type 1.
     */
    private void notifyPermissionChanged(int permission) { 
        Message msg = mHandler.obtainMessage(PERMISSION_CHANGED);
        msg.arg1 = permission;
        mHandler.sendMessage(msg);
    }
    
    /**
     * Used for NewProgress broadcasts, so only the child currently shown receives the update.
     */
    private void updateContent(int series_index, CmdInterface.RetrieveStatus status, int step, String extra_msg) {
    	final LocalActivityManager manager = groups.getLocalActivityManager(); 
        Activity acitivty = manager.getCurrentActivity();
        if(acitivty != null &&
                (acitivty instanceof CmdInterface))
            ((CmdInterface)acitivty).updateContent(series_index, status, step, extra_msg);
    }
	
    /**
     * Created while the activity is being built on the main thread, so every message below is
     * handled on the main thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int error_code;
            
            switch (msg.what) {
            case NEW_CONNECTION:
                error_code = msg.arg1;
                // Code 0 is success and shows the server name; any other code falls back to local,
                // clears the stored server and shows the mapped message.
                if(error_code == 0) {
                    tab1_local_remote.setText(ServerMng.getName());
                } else {
                    tab1_local_remote.setText(R.string.local);
                    ServerMng.setServer(Groups.this, "", "");
                    MyToast.Toast(Groups.this,
                        getResIdByErrorCode(error_code));
                }
                // Clearing progressDlg is what allows asyncShakeHand to start another handshake.
                if(progressDlg != null) {
                    progressDlg.dismiss();
                    progressDlg = null;
                }
                setContent(msg.arg2 != 0);
                
                Log.d("Groups.cpp", "handle new connection");
                break;

            // The disconnect message resets the UI through updateUI with type 0, and the
            // permission message passes its value through with type 1.
            case NET_DISCONNECTED:
                updateUI(0, -1);
                break;
                
            case PERMISSION_CHANGED:    
                int permission = msg.arg1;
                updateUI(1, permission);
                break;
                
            // The task is added only if the download manager child is loaded; otherwise it is
            // dropped.
            case EXAM_START_DOWNLOAD_MSG:
                NetTaskPatInfo task = (NetTaskPatInfo)msg.obj;
                LocalActivityManager manager = Groups.groups.getLocalActivityManager();
                Activity a = manager.getActivity(ID_IDOWNLOAD);
                
                if(a != null) {
                    ((TaskManage)a).addTaskList(task);
                }
                break;
                
            case EXAM_START_DOWNLOAD_FINISHED:
                manager = Groups.groups.getLocalActivityManager();
                a = manager.getActivity(ID_IDOWNLOAD);
                
                if(a != null) {
                    ((TaskManage)a).addTaskListFinish();
                }
                break;
                
            // Turns the raw step into a status code: -3 gives 4, -2 gives 3, -1 gives 1, 0 to 99
            // give 2, and 100 gives 0. For example, step 45 becomes 2, while other values stay -1
            // and are queued only if IsValidValue accepts them.
            case EXAM_STEP_CHANGED:
                int series_index = msg.arg1;
                int cur_step = msg.arg2;
                int success = -1;
                if(cur_step == -3)
                	success = 4;
                else if(cur_step == -2)
                	success = 3;
                else if(cur_step == -1)
                	success = 1;
                else if(cur_step >= 0 && cur_step < 100)
                	success = 2;
                else if(100 == cur_step)
                	success = 0;
                
                if(CmdInterface.RetrieveStatus.IsValidValue(success)){
                    CmdInterface.RetrieveStatus status =
                        CmdInterface.RetrieveStatus.valueOf(success);
                	StepChangeQueue.add(new StepChangeInfo
                			(series_index, status, cur_step,	(String)msg.obj));
                }
    
                break;
            // Handles at most 50 entries per tick, counting skipped ones. An entry equal to the
            // next in series, status and step is dropped, so [A, A, B] delivers A once and then B,
            // and anything left waits for the next tick 500 ms later.
            case UPDATE_EXAMCHANGE_TO_UI:       //处理队列中的消息通知
                int i = 0;
                StepChangeInfo change_info = StepChangeQueue.poll();
                
                while (change_info != null && i < 50) {
                    i++;
                    StepChangeInfo next_change = StepChangeQueue.peek();
                    if(next_change != null && 
                        	change_info.nSeriesIndex == next_change.nSeriesIndex && 
                        	change_info.eStatus == next_change.eStatus && 
                        	change_info.nCurStep == next_change.nCurStep) {
                        Log.d("Groups.cpp", "change_info equals next_change. No " + i);

                        change_info = StepChangeQueue.poll();
                    } else {                                   
                        // Only Success updates reach the station page, while every update goes to
                        // the retrieve and download pages.
                        if(change_info.eStatus == 
                        		CmdInterface.RetrieveStatus.Success)
                    	    updateContent(ID_ISTATION, change_info.nSeriesIndex,
                    			    change_info.eStatus, change_info.nCurStep, change_info.strExtraMsg);
                    	
                        updateContent(ID_IRETRIEVE, change_info.nSeriesIndex,
                        		change_info.eStatus, change_info.nCurStep, change_info.strExtraMsg);
                        updateContent(ID_IDOWNLOAD, change_info.nSeriesIndex,
                        		change_info.eStatus, change_info.nCurStep, change_info.strExtraMsg);
                        change_info = StepChangeQueue.poll();
                    }                
                }
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };
	
	/**
	 * Registered without a scheduler Handler, so onReceive runs on the main thread; most events
	 * are still passed through mHandler.
	 */
	class GroupsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {     				
			if (intent.getAction().equals(
			        "mr.ultrasound.medsight.iretrieve.ServerList.ConnectSuccessfully")) {    
			    // On ConnectSuccessfully, the popup is closed first. With "local" true, the label
			    // shows local and content reloads with a forced refresh; otherwise, unless
			    // "default" is true, a handshake starts that first ends the current session.
			    if(popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
			    }
			    boolean local = intent.getBooleanExtra("local", false);
			    if(local) {
			        tab1_local_remote.setText(R.string.local);
	                setContent(true);
			    } else {
	                boolean b_default = intent.getBooleanExtra("default", false);
	                if(!b_default) {
	                    String ip = intent.getStringExtra("ip");
	                    String name = intent.getStringExtra("name");
	                    asyncShakeHand(true, ip, name);	                    
	                }
			    }
			}
			else if (intent.getAction().equals(connectivity_changed)) {  
				ServerMng.restoreServerInfo(context);
			}
	        else if(intent.getAction().equals(
			        "mr.ultrasound.medsight.iretrieve.RetrieveService.NewProgress")) {

				// A missing task_id gives -1 and a missing status gives valueOf(100); the update
				// goes only to the child shown now.
				int series_index = intent.getIntExtra("task_id", -1);
			    CmdInterface.RetrieveStatus status = CmdInterface.RetrieveStatus.valueOf(
			            intent.getIntExtra("status", 100));
			    int step = intent.getIntExtra("progress", 0);
			    String extra_msg = intent.getStringExtra("failed");
			    
			    updateContent(series_index, status, step, extra_msg);
			} else if (intent.getAction().equals(
                    UPDATE_ICON)) {

                // Indexes outside 1 to 5, including the default -1, are ignored.
                int index = intent.getIntExtra(WHICH_ICON, -1);
                boolean enabled = intent.getBooleanExtra(WHICH_ICON_ENABLED, false);
                
                switch(index) {
                case 1:
                    updateIntf.updateFindStatus(enabled);
                    break;
                case 2:
                    updateIntf.updateDeleteStatus(enabled);
                    break;
                case 3:
                    updateIntf.updateDownloadStatus(enabled);
                    break;
                case 4:
                    updateIntf.updateProcStatus(enabled);
                    break;
                case 5:
                    updateIntf.updateUploadStatus(enabled);
                    break;
                }
            }
			
			else if (intent.getAction().equals("mr.ultrasound.medsight.main.MCoreService.NetOrPermission")) {
			    // Type 0 reports a disconnect and type 1 a permission change with a default of 0;
			    // any other type is ignored.
			    int type = intent.getIntExtra("NetOrPermission_type", -1);
			    if(type == 0) {
	                notifyNetDisconnected();
			    } else if(type == 1) {
			        int permission = intent.getIntExtra("NetOrPermission_prmsn", 0);
	                notifyPermissionChanged(permission);
			    }
			} else if (intent.getAction().equals("mr.ultrasound.medsight.main.MCoreService.StepChanged")) {
				// Missing extras give index -1 and step -1, and the handler turns step -1 into
				// status 1.
				int series_index = intent.getIntExtra("StepChanged_index", -1);
				int cur_step = intent.getIntExtra("StepChanged_step", -1);
				String extra_msg = intent.getStringExtra("StepChanged_error");
				notifyCurStep(series_index, cur_step, extra_msg);
			} else if (intent.getAction().equals("mr.ultrasound.medsight.main.MCoreService.TaskChanged")) {
			    // The task object arrives as a Parcelable extra and is forwarded to the download
			    // manager child through mHandler.
			    NetTaskPatInfo task = (NetTaskPatInfo)intent.getParcelableExtra("TaskChanged_obj");
                notifyTaskChanged(task);
			} else if (intent.getAction().equals("mr.ultrasound.medsight.main.MCoreService.TaskFinished")) {
                notifyTaskChangedFinish();
            } else if (intent.getAction().equals(Groups.BACK_PRESSED)) {
                onBackPressed();
            }
		}
	}
	
	/**
	 * Runs on the Timer thread and only posts UPDATE_EXAMCHANGE_TO_UI, so StepChangeQueue is
	 * drained on mHandler's thread.
	 */
	TimerTask timer_task = new TimerTask() {
        @Override
        public void run() {
            Message msg = mHandler.obtainMessage(UPDATE_EXAMCHANGE_TO_UI);    
            mHandler.sendMessage(msg);
        }  
    }; 

	/**
	 * Implemented in native code; initSoftwareEnv2 is called in onResume and releaseInstances2 in
	 * onPause.
	 */
	private native boolean initSoftwareEnv2();
	private native void releaseInstances2();
}
