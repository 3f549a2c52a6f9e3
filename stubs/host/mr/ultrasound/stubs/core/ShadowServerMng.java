// Stands in for the app's native C++ core: the connection to a station (a folder below medsight.stations).
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mr.ultrasound.ultrasync.main.ServerMng;

/**
 * Each static call goes to the shared Core state; isConnected is true while Core.live() is
 * non-null, and shakeHand passes on only the ip.
 */
@Implements(ServerMng.class)
public class ShadowServerMng {
	@Implementation
	protected static boolean getChecked() {
		return Core.checked();
	}

	@Implementation
	protected static void setChecked(boolean checked) {
		Core.setChecked(checked);
	}

	@Implementation
	protected static void setIpJustEx(String ip) {
		Core.setIp(ip, true);
	}

	/** A dotted IPv4 address: four numbers 0-255. */
	@Implementation
	protected static boolean checkIPAddr(String ip) {
		if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
			return false;
		for (String part : ip.split("\\."))
			if (Integer.parseInt(part) > 255)
				return false;
		return true;
	}

	@Implementation
	protected static void setIpEx(String ip) {
		Core.setIp(ip, false);
	}

	@Implementation
	protected static void setNameEx(String name) {
		Core.setName(name);
	}

	@Implementation
	protected static int verifyPasswordEx(String pw) {
		return Core.verifyPassword(pw);
	}

	@Implementation
	protected static boolean sayGoodbye() {
		return Core.sayGoodbye();
	}

	@Implementation
	protected static boolean isConnected() {
		return Core.live() != null;
	}

	@Implementation
	protected static int shakeHand(String ip, String name, String id) {
		return Core.shakeHand(ip);
	}
}
