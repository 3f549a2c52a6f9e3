// Stands in for the app's native C++ core: the device name it announces.
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import mr.ultrasound.ultrasync.setting.Setting;

@Implements(Setting.class)
public class ShadowSetting extends ShadowActivity {
	@Implementation
	protected void updateName(String name) {
		Core.setDeviceName(name);
	}
}
