// Stands in for the app's native C++ core (libbusiness, libadapter, ...), which is not here. This is its one store:
// the local exams under Basedir/PATIENTDATA, the stations below the folder named by system property medsight.stations,
// the connected station and the download queue. The shadows in this package answer the app's native calls from it.
package mr.ultrasound.stubs.core;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import mr.ultrasound.ultrasync.main.ServerMng;
import mr.ultrasound.ultrasync.tool.IniEditor;

public class Core {
	public static final int FRAME = 1, CINE = 2;
	public static final int SOFTWARE_VERSION = 1;
	public static final String PROTOCOL_VERSION = "1.0";
	static final int ALL_PERMISSION = 0x0fffffff, REMOTE_PATIENT = 0x00000001;
	static final int NO_SUCH_TASK = -1, NO_PERMISSION = 1;

	/** A station folder as read from its station.txt. */
	static class Station {
		File dir;
		String name, ip, password;
		int permission;
	}

	/** A download: one exam folder of the connected station. */
	static class Task {
		int index;
		File source;
		Station station;
		boolean cancelled;
		String failed;
	}

	private static File basedir;
	private static String deviceName = "", deviceId = "";
	private static Object service;
	private static int generation;
	private static int nextIndex = 1;
	private static Map<String, Integer> indexes = new HashMap<String, Integer>();
	private static Map<Integer, File> folders = new HashMap<Integer, File>();
	private static Station connected;
	private static int permission = ALL_PERMISSION;
	private static boolean checked;
	private static String ipEx = "", ipJustEx = "", nameEx = "";
	private static LinkedList<Task> queue = new LinkedList<Task>();
	private static Task running;
	private static Thread worker;
	private static boolean held;
	private static int batch;

	/** Forgets everything: store, connection, queue; the download thread stops. */
	public static synchronized void reset() {
		generation++;
		basedir = null;
		deviceName = "";
		deviceId = "";
		service = null;
		nextIndex = 1;
		indexes.clear();
		folders.clear();
		connected = null;
		permission = ALL_PERMISSION;
		checked = false;
		ipEx = ipJustEx = nameEx = "";
		queue.clear();
		running = null;
		worker = null;
		held = false;
		Core.class.notifyAll();
	}

	// ---- environment

	/** Reads Basedir from the ini's [MACROS] section; false when the ini cannot be read. */
	static synchronized boolean init(String configFile, String name, String id, Object reporter) {
		reset();
		IniEditor ini = new IniEditor(true); // as InitLibs reads it
		try {
			ini.load(configFile);
		} catch (IOException e) {
			return false;
		}
		String dir = ini.get("MACROS", "Basedir");
		if (dir != null && dir.length() > 0)
			basedir = new File(dir);
		new File(basedir(), "PATIENTDATA").mkdirs();
		deviceName = name == null ? "" : name;
		deviceId = id == null ? "" : id;
		service = reporter;
		return true;
	}

	static synchronized void release() {
		reset();
	}

	static synchronized File basedir() {
		if (basedir == null)
			return new File(Environment.getExternalStorageDirectory(), "MedSight/data");
		return basedir;
	}

	static synchronized void setDeviceName(String name) {
		deviceName = name == null ? "" : name;
	}

	static synchronized String deviceName() {
		return deviceName;
	}

	static String folder(String name) {
		File dir = new File(basedir(), name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	// ---- reports through MCoreService's private notify methods, on the main looper

	static void report(final String method, final ClassParameter<?>... args) {
		final Object reporter;
		final int gen;
		synchronized (Core.class) {
			reporter = service;
			gen = generation;
		}
		if (reporter == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				deliver(reporter, gen, method, args);
			}
		});
	}

	private static void deliver(Object reporter, int gen, String method, ClassParameter<?>... args) {
		synchronized (Core.class) {
			if (reporter == null || gen != generation || reporter != service)
				return;
		}
		ReflectionHelpers.callInstanceMethod(reporter, method, args);
	}

	static void step(int index, int step, String message) {
		report("notifyCurStep", ClassParameter.from(int.class, index), ClassParameter.from(int.class, step),
				ClassParameter.from(String.class, message == null ? "" : message));
	}

	// ---- series indexes: one per exam folder for the whole run

	static synchronized int index(File dir) {
		String key = canonical(dir);
		Integer index = indexes.get(key);
		if (index == null) {
			index = nextIndex++;
			indexes.put(key, index);
			folders.put(index, new File(key));
		}
		return index;
	}

	/** The exam folder of an index, or null when unknown or gone. */
	static synchronized File exam(int index) {
		File dir = folders.get(index);
		if (dir == null || !new File(dir, "patient.txt").isFile())
			return null;
		return dir;
	}

	/** The exam folder of an index when it is one of the local store. */
	static File localExam(int index) {
		File dir = exam(index);
		return dir != null && inside(dir, new File(basedir(), "PATIENTDATA")) ? dir : null;
	}

	/** The exam folder of an index when it is one of the connected station. */
	static File remoteExam(int index) {
		Station s = live();
		File dir = exam(index);
		return s != null && dir != null && inside(dir, new File(s.dir, "PATIENTDATA")) ? dir : null;
	}

	static Map<String, String> patient(File exam) {
		try {
			return keyValues(new File(exam, "patient.txt"));
		} catch (IOException e) {
			// an unreadable file gives empty fields
			return new LinkedHashMap<String, String>();
		}
	}

	/** Sets the six exam fields (exam_patid ... exam_time) of the app's BasicInfo or PatientBasicInfo. */
	static <T> T basicInfo(T info, File exam) {
		Map<String, String> p = patient(exam);
		ReflectionHelpers.setField(info, "exam_patid", field(p, "id"));
		ReflectionHelpers.setField(info, "exam_name", field(p, "name"));
		ReflectionHelpers.setField(info, "exam_type", field(p, "type"));
		ReflectionHelpers.setField(info, "exam_sex", field(p, "sex"));
		ReflectionHelpers.setField(info, "exam_age", field(p, "age"));
		ReflectionHelpers.setField(info, "exam_time", field(p, "time"));
		return info;
	}

	static String field(Map<String, String> info, String key) {
		String value = info.get(key);
		return value == null ? "" : value;
	}

	/** Exams under root/PATIENTDATA matching the filter: newest day first, then folder name. */
	static int[] examIndexes(File root, String id, String name, int from, int to) {
		List<Integer> found = new ArrayList<Integer>();
		for (File exam : exams(root)) {
			int day = julianOfDay(exam.getParentFile().getName());
			Map<String, String> info = patient(exam);
			if (holds(field(info, "id"), id) && holds(field(info, "name"), name) && (from == 0 || day >= from)
					&& (to == 0 || day <= to))
				found.add(index(exam));
		}
		return ints(found);
	}

	static List<File> exams(File root) {
		List<File> exams = new ArrayList<File>();
		File[] days = new File(root, "PATIENTDATA").listFiles();
		if (days == null)
			return exams;
		Arrays.sort(days, Collections.reverseOrder());
		for (File day : days) {
			if (!day.isDirectory() || !day.getName().matches("\\d{8}"))
				continue;
			File[] dirs = day.listFiles();
			if (dirs == null)
				continue;
			Arrays.sort(dirs);
			for (File dir : dirs)
				if (dir.isDirectory() && !dir.getName().startsWith(".") && new File(dir, "patient.txt").isFile())
					exams.add(dir);
		}
		return exams;
	}

	/** The images below an exam folder, sorted by path; `temp` folders (thumbnails) are skipped. */
	static List<File> images(File exam) {
		List<File> files = new ArrayList<File>();
		for (File f : files(exam))
			if (type(f) != 0)
				files.add(f);
		return files;
	}

	/** Every file below a folder, sorted by path; `temp` folders are skipped. */
	static List<File> files(File dir) {
		List<File> files = new ArrayList<File>();
		File[] all = dir.listFiles();
		if (all == null)
			return files;
		Arrays.sort(all);
		for (File f : all) {
			if (f.isDirectory()) {
				if (!f.getName().equals("temp"))
					files.addAll(files(f));
			} else {
				files.add(f);
			}
		}
		return files;
	}

	static int type(File f) {
		String name = f.getName().toLowerCase(Locale.ROOT);
		if (name.endsWith(".png") || name.endsWith(".jpg"))
			return FRAME;
		if (name.endsWith(".avi") || name.endsWith(".mp4"))
			return CINE;
		return 0;
	}

	static boolean deleteExam(int index) {
		File dir = localExam(index);
		if (dir == null)
			return false;
		delete(dir);
		File day = dir.getParentFile();
		String[] left = day.list();
		if (left != null && left.length == 0)
			day.delete();
		return !dir.exists();
	}

	/** Deletes one file of a local exam, given by its path or by its name within the exam. */
	static boolean deleteFile(int index, String path) {
		File dir = localExam(index);
		if (dir == null || path == null || path.length() == 0)
			return false;
		File f = new File(path);
		if (!f.isAbsolute())
			f = new File(dir, path);
		if (!f.isFile() || !inside(f, dir) || f.getName().equals("patient.txt"))
			return false;
		return f.delete();
	}

	// ---- stations and the connection

	static List<Station> stations() {
		List<Station> stations = new ArrayList<Station>();
		String root = System.getProperty("medsight.stations");
		File[] dirs = root == null ? null : new File(root).listFiles();
		if (dirs == null)
			return stations;
		Arrays.sort(dirs);
		for (File dir : dirs) {
			Station s = station(dir);
			if (s != null)
				stations.add(s);
		}
		return stations;
	}

	static Station station(File dir) {
		File txt = new File(dir, "station.txt");
		if (!txt.isFile())
			return null;
		Map<String, String> kv;
		try {
			kv = keyValues(txt);
		} catch (IOException e) {
			return null;
		}
		Station s = new Station();
		s.dir = dir;
		s.name = kv.containsKey("name") ? kv.get("name") : dir.getName();
		s.ip = field(kv, "ip");
		s.password = field(kv, "password");
		s.permission = ALL_PERMISSION;
		try {
			if (kv.containsKey("permission"))
				s.permission = Integer.decode(kv.get("permission"));
		} catch (NumberFormatException e) {
			// a bad value keeps every permission
		}
		return s;
	}

	/** This device's Wi-Fi address, 127.0.0.1 without one. */
	static String localIp() {
		Object reporter;
		synchronized (Core.class) {
			reporter = service;
		}
		Context context = reporter instanceof Context ? (Context) reporter : RuntimeEnvironment.getApplication();
		int ip = ServerMng.getLocalIp(context.getApplicationContext());
		return ip == 0 ? "127.0.0.1" : ServerMng.intToIp(ip);
	}

	static int shakeHand(String ip) {
		if (ip == null || ip.trim().length() == 0)
			return 0x100;
		roundTrip();
		for (Station s : stations()) {
			if (s.ip.equals(ip.trim())) {
				synchronized (Core.class) {
					connected = s;
					permission = ALL_PERMISSION;
				}
				live();
				return 0;
			}
		}
		return 0x102;
	}

	/**
	 * A handshake is a round trip on the network: off the main thread it returns once the main looper has handled
	 * what was queued before it (at most 2 s), as the UI would meanwhile on a device.
	 */
	static void roundTrip() {
		Looper main = Looper.getMainLooper();
		if (Looper.myLooper() == main)
			return;
		final CountDownLatch answered = new CountDownLatch(1);
		new Handler(main).post(new Runnable() {
			public void run() {
				answered.countDown();
			}
		});
		try {
			answered.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The connected station, read again from its folder. A station that is gone or has moved to another address
	 * counts as a lost network: it is reported and its tasks fail; a changed permission is reported.
	 */
	static Station live() {
		Station old;
		synchronized (Core.class) {
			old = connected;
		}
		if (old == null)
			return null;
		Station now = station(old.dir);
		synchronized (Core.class) {
			if (connected != old)
				return connected;
			if (now == null || !now.ip.equals(old.ip)) {
				drop("network disconnected");
				report("notifyNetDisconnected");
				return null;
			}
			connected = now;
			if (now.permission != permission) {
				permission = now.permission;
				report("notifyPermissionChanged", ClassParameter.from(int.class, now.permission));
			}
			return now;
		}
	}

	/** Disconnects: waiting tasks fail at once, the running one at its next file. */
	static synchronized void drop(String why) {
		connected = null;
		permission = ALL_PERMISSION;
		for (Task t : queue)
			step(t.index, -1, why);
		queue.clear();
		if (running != null)
			running.failed = why;
		Core.class.notifyAll();
	}

	static boolean sayGoodbye() {
		boolean was;
		synchronized (Core.class) {
			was = connected != null;
			drop("disconnected");
		}
		report("notifyNetDisconnected");
		return was;
	}

	static int verifyPassword(String pw) {
		Station s = live();
		if (s == null)
			return -1;
		return s.password.equals(pw) ? 1 : 0;
	}

	static boolean remotePermitted() {
		synchronized (Core.class) {
			return (permission & REMOTE_PATIENT) != 0;
		}
	}

	static synchronized boolean checked() {
		return checked;
	}

	static synchronized void setChecked(boolean c) {
		checked = c;
	}

	static synchronized void setIp(String ip, boolean just) {
		if (just)
			ipJustEx = ip;
		else
			ipEx = ip;
	}

	static synchronized void setName(String name) {
		nameEx = name;
	}

	// ---- downloads

	/** Queues a remote exam of the connected station; false when there is no such exam or no station. */
	public static boolean download(int index) {
		File source = remoteExam(index);
		if (source == null || !remotePermitted())
			return false;
		Map<String, String> info = patient(source);
		int content = images(source).size();
		synchronized (Core.class) {
			if ((running != null && running.index == index) || find(index) != null)
				return true;
			Task t = new Task();
			t.index = index;
			t.source = source;
			t.station = connected;
			// reported before the worker can take it, so "waiting" never follows "running"
			report("notifyTaskChanged", ClassParameter.from(int.class, index), ClassParameter.from(String.class, field(info, "id")),
					ClassParameter.from(String.class, field(info, "name")), ClassParameter.from(int.class, content));
			step(index, -3, "");
			// one notifyTaskChangedFinish after the tasks queued together
			final int gen = generation, seq = ++batch;
			final Object reporter = service;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					synchronized (Core.class) {
						if (seq != batch)
							return;
					}
					deliver(reporter, gen, "notifyTaskChangedFinish");
				}
			});
			queue.add(t);
			if (worker == null) {
				worker = new Thread(new Runnable() {
					public void run() {
						work(gen);
					}
				}, "core-download");
				worker.setDaemon(true);
				worker.start();
			}
			Core.class.notifyAll();
		}
		return true;
	}

	/** Cancels a waiting or running task: 0, NO_PERMISSION without the station's remote-patient bit, or NO_SUCH_TASK. */
	static int cancel(int index) {
		live();
		if (!remotePermitted())
			return NO_PERMISSION;
		synchronized (Core.class) {
			Task t = find(index);
			if (t != null) {
				queue.remove(t);
				step(index, -2, "");
				return 0;
			}
			if (running != null && running.index == index && !running.cancelled) {
				running.cancelled = true;
				Core.class.notifyAll();
				return 0;
			}
			return NO_SUCH_TASK;
		}
	}

	/** Stops the task of one series index; false when there is no such task or no permission. */
	public static boolean terminate(int index) {
		return cancel(index) == 0;
	}

	/** Holds (true) or releases (false) the transfer before its next file, as a stalled network would. */
	public static synchronized void hold(boolean hold) {
		held = hold;
		Core.class.notifyAll();
	}

	/** True while a download is queued or running and not held. */
	public static synchronized boolean busy() {
		return !held && (running != null || !queue.isEmpty());
	}

	private static Task find(int index) {
		for (Task t : queue)
			if (t.index == index)
				return t;
		return null;
	}

	private static void work(int gen) {
		while (true) {
			Task t;
			synchronized (Core.class) {
				while (gen == generation && queue.isEmpty()) {
					try {
						Core.class.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (gen != generation)
					return;
				t = queue.removeFirst();
				running = t;
			}
			try {
				transfer(t, gen);
			} catch (RuntimeException e) {
				step(t.index, -1, String.valueOf(e));
			}
			synchronized (Core.class) {
				if (running == t)
					running = null;
			}
		}
	}

	/** Copies the exam into <Basedir>/PATIENTDATA/<same day>/<same name>, patient.txt last. */
	private static void transfer(Task t, int gen) {
		step(t.index, 0, "");
		File day = new File(new File(basedir(), "PATIENTDATA"), t.source.getParentFile().getName());
		File target = new File(day, t.source.getName());
		File part = new File(day, "." + t.source.getName() + ".part");
		delete(part);
		List<File> files = files(t.source);
		File txt = new File(t.source, "patient.txt");
		files.remove(txt);
		files.add(txt);
		List<String> copied = new ArrayList<String>();
		String prefix = t.source.getAbsolutePath();
		for (int i = 0; i < files.size(); i++) {
			String stop = checkpoint(t, gen);
			if (stop != null) {
				delete(part);
				if (stop.length() > 0)
					step(t.index, t.cancelled ? -2 : -1, t.cancelled ? "" : stop);
				return;
			}
			File from = files.get(i);
			File to = new File(part, from.getAbsolutePath().substring(prefix.length()));
			try {
				copy(from, to);
			} catch (IOException e) {
				delete(part);
				step(t.index, -1, from.exists() ? "copy failed: " + e.getMessage() : "exam not found on station");
				return;
			}
			copied.add(new File(target, from.getAbsolutePath().substring(prefix.length())).getAbsolutePath());
			step(t.index, (i + 1) * 99 / files.size(), "");
		}
		delete(target);
		if (!part.renameTo(target)) {
			delete(part);
			step(t.index, -1, "cannot store the exam");
			return;
		}
		step(t.index, 100, "");
		report("notifyTransferCompleteFiles", ClassParameter.from(int.class, t.index),
				ClassParameter.from(ArrayList.class, copied));
	}

	/** Null to go on; "" when reset, else why the task stops (cancelled, or the network is lost). */
	private static String checkpoint(Task t, int gen) {
		synchronized (Core.class) {
			while (held && gen == generation && !t.cancelled && t.failed == null) {
				try {
					Core.class.wait();
				} catch (InterruptedException e) {
					return "";
				}
			}
			if (gen != generation)
				return "";
			if (t.cancelled)
				return "cancelled";
			if (t.failed != null)
				return t.failed;
		}
		Station s = live();
		if (s == null || !s.dir.equals(t.station.dir))
			return t.failed != null ? t.failed : "network disconnected";
		if (!t.source.isDirectory())
			return "exam not found on station";
		return null;
	}

	// ---- small helpers

	/** The Julian Day Number of a Gregorian date (month 1-12). */
	static int julian(int year, int month, int day) {
		int a = (14 - month) / 12;
		int y = year + 4800 - a;
		int m = month + 12 * a - 3;
		return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
	}

	static int julianOfDay(String yyyyMMdd) {
		int d = Integer.parseInt(yyyyMMdd);
		return julian(d / 10000, d / 100 % 100, d % 100);
	}

	static boolean holds(String value, String part) {
		return part == null || value.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT));
	}

	static int[] ints(List<Integer> list) {
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = list.get(i);
		return a;
	}

	static String canonical(File f) {
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}

	static boolean inside(File f, File dir) {
		return canonical(f).startsWith(canonical(dir) + File.separator);
	}

	/** The key=value lines of a file, keys and values trimmed, in file order. */
	static Map<String, String> keyValues(File f) throws IOException {
		Map<String, String> kv = new LinkedHashMap<String, String>();
		for (String line : readLines(f)) {
			int eq = line.indexOf('=');
			if (eq > 0)
				kv.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return kv;
	}

	static List<String> readLines(File f) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null)
				lines.add(line);
		} finally {
			in.close();
		}
		return lines;
	}

	static void write(File f, List<String> lines) throws IOException {
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try {
			for (String line : lines)
				out.write((line + "\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	static void copy(File from, File to) throws IOException {
		to.getParentFile().mkdirs();
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[64 * 1024];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
