/*
 * Runs a server search and shows the results as a list. When the user picks a server, it sends a
 * CONNECT_SUCCESS broadcast describing that choice and closes. onCreate starts a search with an
 * empty filter, and the search button or the keyboard's Done key starts another. Each search
 * clears the list, then runs AsyncSearchServer, which calls the native getServerLst on a
 * background thread and afterwards shows as many rows as serverList then holds. The adapter reads
 * the same serverList instance, but its row count is set separately, so rows appear only once
 * setCount is called. Server names and IPs can be saved to and restored from private
 * SharedPreferences under indexed keys.
 */
package mr.ultrasound.ultrasync.iretrieve;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.ServerMng;
import mr.ultrasound.ultrasync.tool.MyToast;

public class ServerList extends Activity {
    private LinearLayout search_shell;
    private LinearLayout server_empty;
    private HorizontalScrollView scrollView;
    private ListView server_list;
    private EditText server_limitedword;
    private Button server_search;
    private ProgressBar server_progress;
    private TextView server_tip;
    private ServerListAdapter serverListAdapter;
    /**
     * Set true in onPreExecute and cleared by reset, onCancelled and onPostExecute. Both startTask
     * overloads check it, so only one search runs at a time.
     */
    private boolean isSearching = false;
    private AsyncSearchServer searchingServerTask = null;
    /**
     * Filter text of the latest search; reset stores it and startTask reads it back into the
     * ServerLimitedWord.
     */
    private String limitedWord = "";
    /**
     * The same instance is handed to the adapter, so clearing or adding entries here changes what
     * the adapter reads, though not how many rows it reports.
     */
    private List<Server> serverList = new ArrayList<Server>();

    public static final String IP = "ip";
    public static final String NAME = "name";
    public static final String LOCAL = "local";
    public static final String DEFAULT = "default";
    /**
     * Broadcast action sent on a server choice; receivers read the LOCAL, DEFAULT, IP and NAME
     * extras.
     */
    public static final String CONNECT_SUCCESS = "mr.ultrasound.medsight.iretrieve.ServerList.ConnectSuccessfully";

    // WifiAP
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;

    /**
     * Preferences file name; entries are stored as NAME+i and IP+i for i from 0 up to the value
     * under COUNT.
     */
    private static final String SERVERLIST = "serverlist";
    private static final String COUNT = "count";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_list);

        // The adapter must exist before initCtrl attaches it to the list view, and the views must
        // exist before startTask touches them.
        initAdapter();
        initCtrl();
        startTask("");
    }

    private void initAdapter() {
        serverListAdapter = new ServerListAdapter(this, serverList);
    }

    private void initCtrl() {
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        server_list = (ListView) findViewById(R.id.server_list);
        server_list.setAdapter(serverListAdapter);
        server_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        server_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                serverListAdapter.setSelectItem(position);
                Server s = (Server) serverListAdapter.getItem(position);
                // Short-circuit order: a local entry wins, then an entry whose IP equals
                // ServerMng.getIp(), otherwise a new server. Exactly one broadcast is sent, and
                // since gotoNewServer always returns true, finish always runs.
                if (gotoLocal(s.b_local) || gotoDefaultServer(s) || gotoNewServer(s)) {
                    finish();
                }                
            }

        });
        server_limitedword = (EditText) findViewById(R.id.server_limitedword);
        server_limitedword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action starts a search; other actions return false, so the system
                // handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startTask(server_limitedword.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        server_search = (Button) findViewById(R.id.server_search);
        server_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTask(server_limitedword.getText().toString());
            }
        });
        server_empty = (LinearLayout) findViewById(R.id.server_empty);
        server_progress = (ProgressBar) findViewById(R.id.server_progress);
        server_tip = (TextView) findViewById(R.id.server_tip);

        // Initial state with the list hidden and the empty panel showing the tip; prepareUI
        // changes this as soon as the first search starts.
        server_list.setVisibility(View.GONE);
        server_empty.setVisibility(View.VISIBLE);
        server_progress.setVisibility(View.GONE);
        server_tip.setText(R.string.server_tip);
        search_shell = (LinearLayout) findViewById(R.id.search_shell);
    }

    /**
     * Broadcasts LOCAL=true and returns true only for a local entry; otherwise it sends nothing
     * and returns false.
     */
    private boolean gotoLocal(boolean b_local) {
        boolean success = true;
        if (b_local) {
            Intent svr = new Intent(CONNECT_SUCCESS);
            svr.putExtra(LOCAL, true);
            this.sendBroadcast(svr);
        } else {
            success = false;
        }
        return success;
    }
    
    /**
     * Matches on the IP that ServerMng reports. It sends DEFAULT=true without IP or NAME extras,
     * because the receiver is expected to already know that server.
     */
    private boolean gotoDefaultServer(Server s) {
        boolean success = true;
        if (s.ip_addr.equals(ServerMng.getIp())) {
            Intent svr = new Intent(CONNECT_SUCCESS);
            svr.putExtra(LOCAL, false);
            svr.putExtra(DEFAULT, true);
            this.sendBroadcast(svr);
        }
        else {
            success = false;
        }
        return success;
    }
    
    /**
     * Carries the chosen server's IP and name and always reports success, so it ends the click
     * chain.
     */
    private boolean gotoNewServer(Server s) {
        Intent svr = new Intent(CONNECT_SUCCESS);
        svr.putExtra(LOCAL, false);
        svr.putExtra(DEFAULT, false);
        svr.putExtra(IP, s.ip_addr);
        svr.putExtra(NAME, s.name);
        this.sendBroadcast(svr);
        return true;
    }
    
    /**
     * An empty password only shows a toast. Otherwise a result above zero from verifyPassword
     * counts as success and broadcasts LOCAL=false without further extras. Any other code is
     * passed to connectedTip for the message.
     */
    private boolean checkPassword(int pos, String pw) {
        boolean connected = false;
        if (pw.isEmpty()) {
            MyToast.Toast(this, R.string.password_empty);
        } else {
            int ret = ServerMng.verifyPassword(this, pw, true);
            if (ret > 0) {
                Intent svr = new Intent(CONNECT_SUCCESS);
                svr.putExtra(LOCAL, false);
                this.sendBroadcast(svr);
                connected = true;
            } else {
                ServerMng.connectedTip(this, ret);
            }
        }
        return connected;
    }

    public ArrayList<String> getConnectedIP() {
        ArrayList<String> connectedIp = new ArrayList<String>();

        try (BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {
                    // Basic sanity check
                    String ip = splitted[0];
                    // Skips the table's header row, whose first field is "IP".
                    if (ip.equalsIgnoreCase("ip")) {
                        continue;
                    }
                    connectedIp.add(ip);
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return connectedIp;
    }
    /**
     * 检测 ad hoc 网络是否打开
     */
    public static boolean isWifiApOpen(Context context) {
        // getWifiApState and the WIFI_AP_STATE_ENABLED constant are looked up by reflection on the
        // WifiManager instance, and the two values are compared.
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getDeclaredMethod("getWifiApState");
            int state = (Integer) method.invoke(manager);
            Field field = manager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
            int value = (Integer) field.get(manager);
            return (state == value) ? true : false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Reached when any reflective lookup or call throws; the hotspot is then treated as off.
        return false;
    }

    public String getBroadCastIpAddress() {
        ArrayList<String> broad_cast_ip = new ArrayList<String>();
        try {
            // 遍历所有的网络接口
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                // 得到每一个网络接口绑定的所有ip
                NetworkInterface nif = en.nextElement();
                if (nif.getName().contains("wlan")) {
                    List list = nif.getInterfaceAddresses();
                    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                        InterfaceAddress i = (InterfaceAddress) iterator.next();
                        InetAddress inetAddress = i.getAddress();
                        if (inetAddress.isSiteLocalAddress()
                                && !inetAddress.isLoopbackAddress()
                                && inetAddress instanceof Inet4Address) {
                            return i.getBroadcast().getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("MyFeiGeActivity",
                    "\u83b7\u53d6\u672c\u5730IP\u5730\u5740\u5931\u8d25");
        }
        if (broad_cast_ip.isEmpty())
            broad_cast_ip.add("255.255.255.255");
        // Used when no such address is found or the interface enumeration fails: the limited
        // broadcast address.
        return "255.255.255.255";
    }
    /**
     * checkBeforeAction both refuses while a search is running and, otherwise, clears the old
     * results, before the keyboard is hidden and the search parameters are built.
     */
    private void startTask(String lw) {
        if (checkBeforeAction(lw)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(server_limitedword.getWindowToken(), 0);
            ServerLimitedWord slw = new ServerLimitedWord();
            // Reads the field that reset has just set from lw, so this step must follow
            // checkBeforeAction.
            slw.setName(limitedWord);
            slw.setBroadcastIp(getBroadCastIpAddress());
            startTask(slw);
        }
    }

    private boolean checkBeforeAction(String lw) {
        boolean proceed = true;
        if (isSearching) {
            MyToast.Toast(this, R.string.server_waiting);
            proceed = false;
        } else {
            reset(lw);
        }
        return proceed;
    }

    /**
     * Setting isSearching false here cannot cut short a running search, because checkBeforeAction
     * only calls reset when none is running.
     */
    private void reset(String lw) {
        limitedWord = lw;
        isSearching = false;
        regulateServerInfo();
        searchingServerTask = null;
    }

    /**
     * Empties the shared list and sets the row count to zero before notifying, so the adapter
     * never asks for a position the list no longer has.
     */
    private void regulateServerInfo() {
        serverList.clear();
        serverListAdapter.setCount(0);
        displayServerList();
    }

    private void startTask(ServerLimitedWord limitedWord) {
        // Second guard; isSearching becomes true in onPreExecute, which execute runs at once on
        // this UI thread, so a repeated call is refused.
        if (!isSearching) {
            Log.d("server", "startTask");
            searchingServerTask = new AsyncSearchServer();
            searchingServerTask.execute(limitedWord);
        }
    }

    /**
     * Cancels only a pending or running task, with interruption; onCancelled then clears the
     * results.
     */
    private void cancelTask() {
        if (searchingServerTask != null) {
            AsyncTask.Status status = searchingServerTask.getStatus();
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                searchingServerTask.cancel(true);
            }
        }
    }

    /**
     * Zeroes the row count and drops the selection before emptying the list, so the adapter holds
     * no position into removed data. Each Server is cleared before removal.
     */
    private void clear() {
        serverListAdapter.setCount(0);
        serverListAdapter.setSelectItem(-1);
        int size = serverList.size();
        for (int i = 0; i < size; ++i) {
            Server server = serverList.get(i);
            server.clear();
        }
        serverList.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Locks the filter field and button for the search's duration and shows the progress bar in
     * the empty panel.
     */
    private void prepareUI() {
        server_limitedword.setEnabled(false);
        server_search.setEnabled(false);
        server_empty.setVisibility(View.VISIBLE);
        server_progress.setVisibility(View.VISIBLE);
        server_tip.setText("");
    }

    private void regulateUI() {
        server_limitedword.setEnabled(true);
        server_search.setEnabled(true);
        // With no results, the empty panel left visible by prepareUI stays up with the no-data tip
        // and without the progress bar.
        if (serverList == null || serverList.size() <= 0) {
            server_list.setVisibility(View.GONE);
            server_progress.setVisibility(View.GONE);
            server_tip.setText(R.string.no_data);
        } else {
            server_list.setVisibility(View.VISIBLE);
            server_empty.setVisibility(View.GONE);
            displayServerList();
        }
    }

    private void displayServerList() {
        serverListAdapter.notifyDataSetChanged();
    }

    /**
     * Deduplicates by IP: an existing entry with the same IP takes the new name instead of a
     * second row being added. A null server is ignored.
     */
    private void addServer2List(Server server) {
        boolean has = false;
        for (Server s : serverList) {
            if (s != null && server != null && s.ip_addr != null
                    && s.ip_addr.equals(server.ip_addr)) {
                has = true;
                s.setName(server.name);            
                break;
            }
        }
        if (!has) {
            if (server != null)
                serverList.add(server);
        }
    }

    /**
     * Keeps only stored entries with a non-empty IP that ServerMng.isIpInSameRouter accepts, and
     * appends them to serverList. The adapter's count is not changed here.
     */
    private void restoreServerInfo() {
        SharedPreferences settings = this.getSharedPreferences(SERVERLIST, Context.MODE_PRIVATE);
        int count;
        count = settings.getInt(COUNT, 0);
        for (int i = 0; i < count; i++) {
            String name = settings.getString(NAME + i, "");
            String ip = settings.getString(IP + i, "");

            // Keep only hosts that are in the same router
            if (ip != null && !ip.isEmpty() && ServerMng.isIpInSameRouter(this, ip)) {
                Server server = new Server();
                server.setName(name);
                server.setIp_addr(ip);
                serverList.add(server);
            }
        }
        displayServerList();
    }

    public void saveServerInfo() {
        SharedPreferences settings = this.getSharedPreferences(SERVERLIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int real_count = 0;
        int count = serverList.size();
        // Keys are indexed by the count written so far, so entries with an empty IP are skipped
        // without a gap, and COUNT records how many were written.
        for (int i = 0; i < count; i++) {
            // Reads through the adapter, which returns the same serverList entries. For IPs "a",
            // "" and "b" the result is IP0="a", IP1="b" and COUNT=2.
            Server server = (Server) serverListAdapter.getItem(i);
            if (server != null && !server.ip_addr.isEmpty()) {
                editor.putString(NAME + real_count, server.name);
                editor.putString(IP + real_count, server.ip_addr);
                real_count++;
            }
        }
        editor.putInt(COUNT, real_count);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    private int getServerCount() {
        return serverList.size();
    }

    /**
     * Implemented in native code; it is called only from doInBackground, off the UI thread.
     */
    private native void getServerLst(ServerLimitedWord patientLimitedWord);

    /**
     * Lifecycle of one search: onPreExecute marks it running and shows progress; the background
     * step calls the native search; then either onPostExecute publishes the results or onCancelled
     * discards them.
     */
    class AsyncSearchServer extends AsyncTask<ServerLimitedWord, Void, Void> {
        @Override
        protected void onPreExecute() {
            isSearching = true;
            prepareUI();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ServerLimitedWord... params) {
            // Only the first parameter is used; startTask always passes exactly one.
            getServerLst(params[0]);
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            Log.d("server", "onCancelled");
            // Results gathered before the cancel are discarded, not shown.
            clear();
            isSearching = false;
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The row count is taken from serverList only now, after the background step ends, so
            // regulateUI shows the complete result set at once.
            serverListAdapter.setCount(getServerCount());// reset count;
            regulateUI();
            isSearching = false;
            super.onPostExecute(result);
        }
    }

}
