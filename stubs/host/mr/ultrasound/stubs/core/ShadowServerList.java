// Stands in for the app's native C++ core: the station search. This device comes first as the local entry, then
// every station whose name holds the word; the broadcast address is never contacted.
package mr.ultrasound.stubs.core;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import mr.ultrasound.ultrasync.iretrieve.Server;
import mr.ultrasound.ultrasync.iretrieve.ServerLimitedWord;
import mr.ultrasound.ultrasync.iretrieve.ServerList;

@Implements(ServerList.class)
public class ShadowServerList extends ShadowActivity {
	@RealObject
	private ServerList list;

	@Implementation
	protected void getServerLst(ServerLimitedWord word) {
		Server local = new Server();
		local.name = Core.deviceName();
		local.ip_addr = Core.localIp();
		local.b_local = true;
		add(local);
		for (Core.Station s : Core.stations()) {
			if (Core.holds(s.name, word == null ? null : word.name)) {
				Server server = new Server();
				server.name = s.name;
				server.ip_addr = s.ip;
				add(server);
			}
		}
	}

	private void add(Server server) {
		ReflectionHelpers.callInstanceMethod(list, "addServer2List", ClassParameter.from(Server.class, server));
	}
}
