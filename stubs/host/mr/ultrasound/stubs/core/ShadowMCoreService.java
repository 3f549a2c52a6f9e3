// Stands in for the app's native C++ core: MCoreService's natives set up and release the core's environment.
// The service given to initSoftwareEnv is the one the core reports through.
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

import mr.ultrasound.ultrasync.main.MCoreService;

@Implements(MCoreService.class)
public class ShadowMCoreService extends ShadowService {
	@RealObject
	private MCoreService service;

	@Implementation
	protected boolean initSoftwareEnv(String configFile, String name, String deviceId) {
		return Core.init(configFile, name, deviceId, service);
	}

	@Implementation
	protected boolean initSoftwareEnv2() {
		return true;
	}

	@Implementation
	protected void releaseInstances() {
		Core.release();
	}

	@Implementation
	protected void releaseInstances2() {
	}

	@Implementation
	protected int startWatchdog(String file, String dataPath) {
		return 0;
	}
}
