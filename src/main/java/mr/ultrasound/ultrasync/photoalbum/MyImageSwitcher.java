/*
 * An ImageSwitcher that is its own view factory and shows image files from a list of paths one at
 * a time, wrapping around at either end. setListNPos supplies the paths and a start index. Each
 * setBitmap call moves that index back, forward or not at all, picks slide or fade animations,
 * decodes the file into the hidden child and flips to it. The constructors load the four slide
 * animations once and register the factory, and setListNPos must run before setBitmap because
 * setBitmap reads the list.
 */
package mr.ultrasound.ultrasync.photoalbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.util.List;

import mr.ultrasound.ultrasync.R;

public class MyImageSwitcher extends ImageSwitcher implements ViewSwitcher.ViewFactory {
	private int nShownIndex = -1;
	private List<String> list = null;
	private int width;
	private int height ;

	
	Animation slideInLeftAnimation = null;
	Animation slideOutRightAnimation = null;
	Animation slideInRightAnimation = null;
	Animation slideOutLeftAnimation = null;

	
	public MyImageSwitcher(Context context) {
		super(context);
		initRes();
	}

	public MyImageSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRes();
	}

	private void initRes() {
		slideInLeftAnimation = AnimationUtils.loadAnimation(getContext(),
				android.R.anim.slide_in_left);
		slideOutRightAnimation = AnimationUtils.loadAnimation(getContext(),
				android.R.anim.slide_out_right);
		slideInRightAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_in_right);
		slideOutLeftAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_out_left);
		
		setFactory(this);
	}

	public void setListNPos(List<String> l, int pos) {
		list = l;
		// An out-of-range start falls back to the first path, so pos 5 with three paths gives 0. l
		// must not be null, since its size is read here.
		nShownIndex = (pos >= 0 && pos < list.size()) ? pos : 0;
	}

	public void setScreenSize(int w, int h) {
		width = w;
		height = h;
	}

	public ImageView setBitmap(int iDirection) {
		if (iDirection == -1) {
			// Moving back from index 0 wraps to the last path, so with four paths 0 becomes 3. The
			// next image slides in from the right and the current one slides out left.
			nShownIndex = (nShownIndex == 0) ? list.size() - 1
					: nShownIndex - 1;

			setInAnimation(slideInRightAnimation);
			setOutAnimation(slideOutLeftAnimation);
		} else if (iDirection == 1) {
			// Moving forward from the last index wraps to 0, using the opposite pair of slides.
			nShownIndex = (nShownIndex == list.size() - 1) ? 0 : nShownIndex + 1;
			setInAnimation(slideInLeftAnimation);
			setOutAnimation(slideOutRightAnimation);
		} else {
			// Any other direction keeps the index and only replaces the in-animation with a fade.
			// The out-animation stays whatever was set last.
			setInAnimation(AnimationUtils.loadAnimation(getContext(),
					android.R.anim.fade_in));
		}

		// decodeFile returns null for a file it cannot decode, and the view then shows no image.
		Bitmap bm = BitmapFactory.decodeFile(list.get(nShownIndex));
		ImageView image = (ImageView) getNextView();
		image.setImageBitmap(bm);
		showNext();
		
		return image;
	}

	/**
	 * Called through setFactory to build the switcher's child views, each stretched with FIT_XY to
	 * fill the switcher.
	 */
	public View makeView() {
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new ImageSwitcher.LayoutParams(
				ImageSwitcher.LayoutParams.MATCH_PARENT,
				ImageSwitcher.LayoutParams.MATCH_PARENT));
		return imageView;
	}
}
