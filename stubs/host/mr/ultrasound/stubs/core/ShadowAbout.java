// Stands in for the app's native C++ core: its own versions (the stand-in's).
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import mr.ultrasound.ultrasync.setting.About;

@Implements(About.class)
public class ShadowAbout extends ShadowActivity {
	@Implementation
	protected int getSoftwareVersion() {
		return Core.SOFTWARE_VERSION;
	}

	@Implementation
	protected String getProtocolVersion() {
		return Core.PROTOCOL_VERSION;
	}
}
