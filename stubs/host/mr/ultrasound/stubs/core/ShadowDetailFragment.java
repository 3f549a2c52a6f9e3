// Stands in for the app's native C++ core: the images of a local exam.
package mr.ultrasound.stubs.core;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import mr.ultrasound.ultrasync.main.Detail;
import mr.ultrasound.ultrasync.main.DetailFragment;

@Implements(DetailFragment.class)
public class ShadowDetailFragment {
	@RealObject
	private DetailFragment fragment;

	/** Hands each image (png/jpg frames, avi/mp4 cines) to addToDetailList. */
	@Implementation
	protected void getDetailList(int index) {
		File exam = Core.exam(index);
		if (exam == null)
			return;
		for (File f : Core.images(exam))
			ReflectionHelpers.callInstanceMethod(fragment, "addToDetailList",
					ClassParameter.from(Detail.class, new Detail(f.getAbsolutePath(), Core.type(f))));
	}

	@Implementation
	protected boolean deleteDetail(int index, String path) {
		return Core.deleteFile(index, path);
	}
}
