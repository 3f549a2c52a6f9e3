/*
 * Hosts a DCloud EntryProxy webview and bridges it both ways: page JavaScript calls the
 * JSInterface object's AppMethod with "Command:payload" strings, and Java sends JavaScript back
 * through local broadcasts carrying a "cmd" extra, which RuitongReceiver hands to AppToJS. Exam
 * transfer runs across that bridge. prepareTranserExam stores the serial index and image paths and
 * asks the page for conversations, and a ConversationListToMobile message passes the reply to
 * WebIMCommunication. showConversationList shows a popup list, a tapped row requests an exam add,
 * and an AddExam message starts the send with the stored values.
 */
package mr.ultrasound.ruitong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import io.dcloud.EntryProxy;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.medsight.R;
import mr.ultrasound.ruitong.filetransfer.WebIMCommunication;
import mr.ultrasound.ultrasync.main.Groups;
import mr.ultrasound.ultrasync.tool.MyBaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuitongActivity extends MyBaseActivity implements View.OnClickListener, DialogInterface.OnClickListener
		, AdapterView.OnItemClickListener {
	/**
	 * Action sent as a normal system-wide broadcast once onCreate has finished init, not through
	 * LocalBroadcastManager.
	 */
	public static final String RUITONG = "mr.ultrasound.ruitong.loaded";
	/**
	 * Action for in-process broadcasts whose "cmd" extra is JavaScript source;
	 * LocalBroadcastManager delivers them on the main thread, where RuitongReceiver evaluates them
	 * in the webview.
	 */
	private static final String RUITONG_WEBVIEW = "mr.ultrasound.ruitong.webview";
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy only while it
	 * still points to the instance being destroyed, so a newer instance keeps its reference.
	 */
	public static RuitongActivity ruitongActivity;
	private WebView webView;
	private Button mTestButton;
	private EntryProxy mEntryProxy;
	private PopupWindow popupWindow;
	private WebIMCommunication mWebIMCommunication;

	/**
	 * When true, prepareTranserExam shows a warning dialog and does not query the page.
	 */
	private boolean isUploading = false;

	// 用于标识发文件的任务是第几个任务
	private int serialIndex;

	// 要发送的文件名集合
	private ArrayList<String> imagePaths;

	private RuitongReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init has to run before the receiver is registered, because AppToJS and the JavaScript
		// callbacks rely on the webView and mWebIMCommunication it creates.
		this.init(savedInstanceState);
		sendBroadcast(new Intent(RUITONG));
		ruitongActivity = this;
		IntentFilter filter = new IntentFilter(RUITONG_WEBVIEW);
		mReceiver = new RuitongReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Unregistering first means no queued "cmd" can reach AppToJS after the activity is torn
		// down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		if (ruitongActivity == this) {
			ruitongActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mTestButton)) {
			Intent intent = new Intent(this, SubActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is the row index in the list built by showConversationList, so tapping the
		// third row passes 2 to look up its conversation id.
		String sessionId = mWebIMCommunication.getConversationId(position);
		JSONObject obj = new JSONObject();
		try {
			obj.put("SessionId", sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With a SessionId of "abc" the command becomes
		// CWorkstationCommunicationMng.RequestAddExamFromMobile({"SessionId":"abc"}); an AddExam
		// message back through AppMethod then uses the serialIndex and imagePaths stored earlier.
		String cmd = "CWorkstationCommunicationMng.RequestAddExamFromMobile(" + obj.toString() + ")";
		Intent intent = new Intent(RUITONG_WEBVIEW);
		intent.putExtra("cmd", cmd);
		// Goes through the local broadcast instead of calling AppToJS directly, so the script is
		// evaluated on the main thread by RuitongReceiver.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		popupWindow.dismiss();
	}

	private void init(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView below; Android throws if the
		// content is already set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the SDK setup to one run per activity instance.
		if (mEntryProxy == null) {
			FrameLayout rootView = new FrameLayout(this);

			WebviewModeListener wm = new WebviewModeListener(this, rootView);
			mEntryProxy = EntryProxy.init(this, wm);
			mEntryProxy.onCreate(savedInstanceState, SDK.IntegratedMode.WEBVIEW, null);
			setContentView(rootView);

			// The webview exists only after EntryProxy.onCreate has run in WEBVIEW mode with the
			// listener, so it is fetched here and not earlier.
			webView = wm.webview.obtainWebview();

			webView.getSettings().setJavaScriptEnabled(true);
			// Page scripts reach Java as JSInterface.AppMethod(...).
			webView.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onPermissionRequest(final PermissionRequest request) {
					RuitongActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							request.grant(request.getResources());
						}
					});
				}
			});
			mWebIMCommunication = new WebIMCommunication();
		}
	}

	// 重新登录
	public void showLoginDialog() {
		// Both buttons route to the empty onClick(DialogInterface, int), so either one only closes
		// the dialog.
		new AlertDialog.Builder(this).setTitle("Ruitong").setMessage("please try relog in...")
				.setNegativeButton("cancel", this).setPositiveButton("OK", this).create().show();
	}

	// 显示当前聊天室列表
	public void showConversationList(JSONArray jsonList) {
		// The popup is inflated from the current child activity of Groups.groups and anchored to
		// that host's content view, so Groups.groups must exist and have a current activity.
		LocalActivityManager manager = Groups.groups.getLocalActivityManager();
		Activity acitivty = manager.getCurrentActivity();
		View popupView = acitivty.getLayoutInflater().inflate(R.layout.popupwindow, null);
		ListView listView = (ListView) popupView.findViewById(R.id.list_view);
		listView.setOnItemClickListener(this);
		List<String> listData = mWebIMCommunication.getConversationListData(jsonList);

		listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, listData));
		// Fixed size of 800 by 1200 pixels, independent of screen density.
		popupWindow = new PopupWindow(popupView, 800, 1200);

		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#f8f8f8")));
		// With a background drawable set, a focusable popup that allows outside touches closes on
		// a tap outside or on Back.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		popupWindow.showAtLocation((View) Groups.groups.findViewById(R.id.content), Gravity.CENTER, 0, 0);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * WebView.evaluateJavascript must run on the UI thread; callers reach it through
	 * RuitongReceiver, and the script's return value is discarded.
	 */
	public void AppToJS(String cmd) {
		webView.evaluateJavascript(cmd, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {
			}
		});
	}

	/**
	 * Stores the arguments and asks the page for its conversation list; the reply comes back later
	 * as ConversationListToMobile in AppMethod.
	 */
	public void prepareTranserExam(int serial_index, ArrayList<String> image_paths) {
		if (isUploading) {
			new AlertDialog.Builder(this).setTitle("Warning")
					.setMessage("正在上传中，请稍后...")
					.setPositiveButton("OK", null).create().show();
		} else {
			// 将一些信息存储下来，因为是异步请求数据，还要等待从服务器返回
			serialIndex = serial_index;
			imagePaths = image_paths;

			String js_str = "CWorkstationCommunicationMng.QueryConversationListFromMobile()";
			Intent intent = new Intent(RUITONG_WEBVIEW);
			intent.putExtra("cmd", js_str);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	class RuitongReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(RUITONG_WEBVIEW)) {
				String cmd = intent.getStringExtra("cmd");
				RuitongActivity.this.AppToJS(cmd);
			}
		}
	}

	public class JavaScriptInterface {
		Context mContext;

		JavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void AppMethod(String info) {
			String commandData;
			String jsStrData;

			int positon;
			if (info.contains(":")) {
				positon = info.indexOf(":");
				if (positon > 1024) {
					return;
				}

				commandData = info.substring(0, positon);
				jsStrData = info.substring(positon + 1);
			} else {
				commandData = info;
				jsStrData = "";
			}

			// Commands with empty branches are recognised but do nothing; unknown commands fall
			// through silently.
			if (commandData.contentEquals("StopPlay")) {
			} else if (commandData.contentEquals("SwitchVideo")
					|| commandData.contentEquals("StartPlay")) {
				try {
					String ultrasoundVideo = "";
					String gestureVideo = "";
					// The payload must be a JSON object; an empty or malformed payload throws
					// JSONException, which is printed, and no player opens.
					JSONObject jsonObject  = new JSONObject(jsStrData);
					if (jsonObject.has("ultrasound_video")) {
						ultrasoundVideo = jsonObject.getString("ultrasound_video");
					}
					if (jsonObject.has("gesture_video")) {
						gestureVideo = jsonObject.getString("gesture_video");
					}
					Intent intent = new Intent(RuitongActivity.this, SubActivity.class );
					// Only non-empty URLs become extras; SubActivity treats a missing gestureVideo
					// as single-video mode.
					if (ultrasoundVideo.length() > 0) {
						intent.putExtra("ultrasoundVideo", ultrasoundVideo);
					}
					if (gestureVideo.length() > 0) {
						intent.putExtra("gestureVideo", gestureVideo );
					}
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (commandData.contentEquals("SwitchLanguage")) {
			} else if (commandData.contentEquals("ExamIsValid")) {
			} else if (commandData.contentEquals("ConversationListToMobile")) {
				mWebIMCommunication.getConversationList(jsStrData);
			} else if (commandData.contentEquals("ImageIsExist")) {
			} else if (commandData.contentEquals("AddExam")) {
				// Sends using the serialIndex and imagePaths saved by the last prepareTranserExam
				// call.
				mWebIMCommunication.BeginToSendExam(jsStrData, serialIndex, imagePaths);
			} else if (commandData.contentEquals("ResetApp")) {
			} else if (commandData.contentEquals("CancelTransferTask")) {
			}
		}
	}
}
