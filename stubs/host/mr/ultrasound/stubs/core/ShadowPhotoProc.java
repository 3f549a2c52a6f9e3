// Stands in for the app's native C++ core: where photo processing keeps its files (folders under Basedir).
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import mr.ultrasound.ultrasync.photoproc.PhotoProc;

@Implements(PhotoProc.class)
public class ShadowPhotoProc extends ShadowActivity {
	@Implementation
	protected static String getPhotoProcTempPath() {
		return Core.folder("PHOTOPROC/temp");
	}

	@Implementation
	protected static String getPhotoSavedPath() {
		return Core.folder("PHOTOPROC/saved");
	}
}
