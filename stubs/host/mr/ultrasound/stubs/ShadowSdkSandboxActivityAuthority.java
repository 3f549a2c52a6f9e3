// Host stand-in: Robolectric's package manager does not answer getSdkSandboxPackageName on SDK 35,
// so LocalActivityManager.startActivity (the tabs of Groups) would fail. No intent is an SDK sandbox one here.
package mr.ultrasound.stubs;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
