// Stands in for the app's native C++ core: its image type codes.
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mr.ultrasound.ultrasync.tool.MyThumbnailUtils;

@Implements(MyThumbnailUtils.class)
public class ShadowMyThumbnailUtils {
	/** 0 asks for the frame code, 1 for the cine code. */
	@Implementation
	protected static int getConst(int type) {
		return type == 0 ? Core.FRAME : type == 1 ? Core.CINE : -1;
	}
}
