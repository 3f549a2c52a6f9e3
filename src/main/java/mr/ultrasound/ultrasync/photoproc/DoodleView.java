/*
 * Loads a photo from a file path, draws it scaled into a layout rectangle supplied by the hosting
 * PhotoProc activity, and lets the user trace one closed freehand outline over it. A LAYOUT_INITED
 * message builds drawingMatrix, which maps bitmap to view, and capturingMatrix, which maps view to
 * bitmap. Touch events fill userTrace, userRect and userRegion in view coordinates. The caller
 * checks checkCanCapture and checkIsSmallRegion, then calls startToCapture. A worker thread maps
 * the outline into bitmap pixels, clears every pixel outside it and writes the result to a temp
 * file. The handler then reports the outcome on the UI thread.
 */
package mr.ultrasound.ultrasync.photoproc;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.tool.MyToast;

public class DoodleView extends View {
	// handler operation
	private static final int PROCESSING_START = 500;
	/**
	 * arg1 carries the outcome, 1 for success and 0 for failure.
	 */
	private static final int PROCESSING_FINISHED = 501;
	private static final int LAYOUT_INITED = 502;
	// mode
	private static int NO_MODE = 0;
	/**
	 * cur_mode is DOODLE_MODE only between finger-down and finger-up, so checkCanCapture treats it
	 * as a stroke still in progress.
	 */
	private static int DOODLE_MODE = 1;
	// painting
	private Paint paint = null;
	private Paint cachePaint = null;
	// original photo
	private String pathName = null;
	private Bitmap orgiBitmap = null;
	// user's doodling
	private int cur_mode = NO_MODE;
	private Rect userRect = null;
	private Path userTrace = null;
	private Region userRegion = null;
	// error check
	private Rect historyRect = null;
	// rect for photo
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	// dialog
	private ProgressDialog waitingDlg = null;
	// handler
	private final Handler mHandler = new Handler() {
		// The handler is created with the view, so the worker's PROCESSING_FINISHED message is
		// handled on that thread, where the dialog and toasts can be touched.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROCESSING_START:
				startToProcess();
				break;
			case PROCESSING_FINISHED:
				finishToProcess(msg.arg1 == 0 ? false : true);
				break;
			case LAYOUT_INITED:
				initDstRect();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	// transform
	private Matrix drawingMatrix = new Matrix();
	/**
	 * Holds the reciprocal scale of drawingMatrix, turning the on-screen outline into bitmap pixel
	 * coordinates.
	 */
	private Matrix capturingMatrix = new Matrix();
	// previous touch point
	private float preX = -1, preY = -1;
	private DrawFilter filter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

	public DoodleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		userRect = new Rect();
		userTrace = new Path();
		userRegion = new Region();
		// A non-empty rect that cannot equal the initially empty userRect, so the first check
		// always runs in full.
		historyRect = new Rect(1, 1, 2, 2);
		cachePaint = new Paint();
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	public void setOrgiPhotoPath(String path) {
		pathName = path;
		orgiBitmap = BitmapFactory.decodeFile(pathName);
		// srcRect is the full bitmap size, which initDstRect divides by to get its scales.
		srcRect.set(0,0,orgiBitmap.getWidth(),orgiBitmap.getHeight());
	}
	
	public void setGone() {
		setVisibility(View.GONE);
		PhotoProc.freeBitmap(orgiBitmap);
		orgiBitmap = null;
		srcRect.setEmpty();
		reset();
	}

	public void setVisible() {
		setVisibility(View.VISIBLE);
		// The bitmap may have been freed by setGone, onPause or collectGarbage, so it is decoded
		// again from the stored path.
		if (orgiBitmap == null || orgiBitmap.isRecycled()) {
			orgiBitmap = BitmapFactory.decodeFile(pathName);		
			srcRect.set(0,0,orgiBitmap.getWidth(),orgiBitmap.getHeight());
		}
		invalidate();
	}

	public void collectGarbage() {
		paint = null;
		cachePaint = null;
		PhotoProc.freeBitmap(orgiBitmap);
		orgiBitmap = null;
		srcRect.setEmpty();
		reset();
	}

	/**
	 * Returns true only when a finished, non-empty outline differs from the last rejected one. A
	 * rejected rect is stored in historyRect, so repeating the request with the same outline
	 * returns false without another toast. For example, a tap leaves userRect empty: the first
	 * call toasts and stores it, and the second call returns false silently.
	 */
	public boolean checkCanCapture() {
		boolean ret = false;
		if (!historyRect.equals(userRect)) {
			if (cur_mode == DOODLE_MODE) {
				MyToast.Toast(getContext(), R.string.doodling);
				historyRect.set(userRect);
			} else {
				if(userRect.isEmpty() || userRegion.isEmpty() || userTrace.isEmpty()) {
					MyToast.Toast(getContext(), R.string.doodling);
					historyRect.set(userRect);
				} else {
					ret = true;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns false only when both sides of userRect reach PhotoProc.BORDER_SMALL. It returns true
	 * without a toast when userRect equals the last rejected rect.
	 */
	public boolean checkIsSmallRegion() {
		boolean ret = true;
		if (!historyRect.equals(userRect)) {
			if(userRect.width() >= PhotoProc.BORDER_SMALL && userRect.height() >= PhotoProc.BORDER_SMALL) {
				ret = false;
			} else {
				MyToast.Toast(getContext(), R.string.doodle_area_too_small);
				historyRect.set(userRect);
			}
		}
		
		return ret;
	}

	public void startToCapture() {
		mHandler.sendEmptyMessage(PROCESSING_START);
	}

	/**
	 * Keeps the outline so it still lines up after onResume rebuilds the matrices, and the photo
	 * while the crop worker is still reading it.
	 */
	public void onPause() {
		// A non-null dialog means a capture is still running.
		if (waitingDlg != null)
			return;
		PhotoProc.freeBitmap(orgiBitmap);
		orgiBitmap = null;
		srcRect.setEmpty();
	}

	public void onResume() {
		// The matrices are rebuilt through the handler because the layout size may not be known
		// yet.
		mHandler.sendEmptyMessage(LAYOUT_INITED);
		if (orgiBitmap == null || orgiBitmap.isRecycled()) {
			orgiBitmap = BitmapFactory.decodeFile(pathName);
			srcRect.set(0,0,orgiBitmap.getWidth(),orgiBitmap.getHeight());
		}
		invalidate();
	}

	private void startToProcess() {
		// The dialog cannot be cancelled, and its presence is the in-progress flag that onPause
		// reads.
		waitingDlg = ProgressDialog.show(getContext(), 
				getResources().getString(R.string.processing_title), 
				getResources().getString(R.string.processing_content), 
				true, false);
		new Thread() {
			public void run() {
				// Runs off the UI thread and reads userTrace, capturingMatrix and orgiBitmap,
				// which the UI thread also uses.
				boolean ret = generatePhotoShot();
				
				Message msg = mHandler.obtainMessage(PROCESSING_FINISHED);
				msg.arg1 = ret ? 1 : 0;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private boolean generatePhotoShot() {
		Rect tmpUserRect = new Rect();
		// Works on a copy so the transform does not move the outline shown on screen.
		Path tmpUserTrace = new Path(userTrace);
		Region tmpUserRegion = new Region();
		
		// convert rect
		RectF b = new RectF();
		tmpUserTrace.transform(capturingMatrix);
		tmpUserTrace.computeBounds(b, false);
		if(!b.isEmpty()) {
			// Each edge is shifted half a pixel and then truncated: left 10.3 becomes 9, right
			// 20.2 becomes 20.
			tmpUserRect.left = (int) (b.left - 0.5);
			tmpUserRect.top = (int) (b.top - 0.5);
			tmpUserRect.right = (int) (b.right + 0.5);
			tmpUserRect.bottom = (int) (b.bottom + 0.5);
			// The region is the path interior, clipped to its bounding rect.
			tmpUserRegion.setPath(tmpUserTrace,new Region(tmpUserRect));
		} 
		
		// get image part
		int rect_left = tmpUserRect.left < 0 ? 0 : tmpUserRect.left;
		int rect_top = tmpUserRect.top < 0 ? 0 : tmpUserRect.top;
		// check size
		int orgiBitmap_width = orgiBitmap.getWidth(); 
		int orgiBitmap_height = orgiBitmap.getHeight(); 
		// Trims the shot to the bitmap. With a bitmap 800 wide, left 700 and rect width 150, the
		// width becomes 100.
		int shot_width = (tmpUserRect.width() + rect_left > orgiBitmap_width) ? (orgiBitmap_width - rect_left) : tmpUserRect.width();
		int shot_height = (tmpUserRect.height() + rect_top > orgiBitmap_height) ? (orgiBitmap_height - rect_top) : tmpUserRect.height();
		// get pixels
		int[] pixels = new int[shot_width*shot_height];
		// Using shot_width as the stride packs the rows back to back in the array.
		orgiBitmap.getPixels(pixels,0,shot_width,rect_left,rect_top,shot_width,shot_height);
		
		// compare and process
		int transparency = Color.TRANSPARENT;
		for(int y=0; y<shot_height; ++y) {
			int y_pos = rect_top + y;
			int offset_array = y * shot_width;	
			for(int x=0; x<shot_width; ++x) {
				int pos = offset_array + x;	
				
				// Region coordinates are in bitmap space, so the array index is offset by
				// rect_left and rect_top.
				if(!tmpUserRegion.contains(rect_left + x, y_pos)) {
					pixels[pos] = transparency;
				}
			}
		}
		
		boolean success = true;
		Bitmap photoShot = null;
		try {
			// A failed allocation is caught and reported as failure instead of ending the thread.
			photoShot = Bitmap.createBitmap(shot_width, shot_height, Bitmap.Config.ARGB_8888);
		}catch(OutOfMemoryError e) {
			success = false;
		}
		if(success && photoShot != null) {
			photoShot.setPixels(pixels, 0, shot_width, 0, 0, shot_width, shot_height);
			PhotoProc.outputShotFile(PhotoProc.getProcTempPath() + "/" + PhotoProc.CROPPED_PHOTO,photoShot,true,100);
		}
		// error from out of memory or free of memory
		return success;
	}

	private void finishToProcess(boolean success) {
		// Clearing the dialog lets onPause free the bitmap again.
		if (waitingDlg != null) {
			waitingDlg.dismiss();
			waitingDlg = null;
		}
		if(success) {
			((PhotoProc) getContext()).enterToCompose();
		} else {
			MyToast.Toast(getContext(), R.string.capture_shot_failed);
		}
	}
	
	/**
	 * Polls every 30 ms until the activity reports a non-empty layout rect. It then scales only,
	 * with no translation, so the photo is stretched from the view origin to dstW by dstH and the
	 * aspect ratio can change. For a 1600x1200 bitmap in 800x600, sx and sy are 0.5 and rsx and
	 * rsy are 2.
	 */
	private void initDstRect() {
		// get size
		dstRect.set(((PhotoProc)getContext()).getLayoutInfo());
		if(dstRect.isEmpty()) {
			mHandler.sendEmptyMessageDelayed(LAYOUT_INITED, 30);
		} else {
			// reset matrix
			drawingMatrix.reset();
			capturingMatrix.reset();
			// target size
			int dstW = dstRect.width();
			int dstH = dstRect.height();
			// source size
			int srcW = srcRect.width();
			int srcH = srcRect.height();
			// draw scale
			float sx = (float)dstW * 1.0f / (float)srcW;
			float sy = (float)dstH * 1.0f / (float)srcH;
			// capture scale
			float rsx = (float)srcW * 1.0f / (float)dstW;
			float rsy = (float)srcH * 1.0f / (float)dstH;
			// set matrix
			drawingMatrix.postScale(sx,sy,0,0);		
			capturingMatrix.postScale(rsx,rsy,0,0);	
			// drawing
			invalidate();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each new press discards the previous outline.
			cur_mode = DOODLE_MODE;
			if (cur_mode == DOODLE_MODE) {
				reset();
				userTrace.moveTo(x,y);
				preX = x;
				preY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (cur_mode == DOODLE_MODE) {
				// Closing joins the last point to the first, so the region is an enclosed area.
				userTrace.close();
				RectF b = new RectF();
				userTrace.computeBounds(b, false);
				if(!b.isEmpty()) {
					userRect.left = (int) (b.left - 0.5);
					userRect.top = (int) (b.top - 0.5);
					userRect.right = (int) (b.right + 0.5);
					userRect.bottom = (int) (b.bottom + 0.5);
					userRegion.setPath(userTrace,new Region(userRect));
				} else{
					// A tap without movement gives empty bounds, so the outline is cleared and the
					// user is told.
					reset();
					MyToast.Toast(getContext(), R.string.region_empty);
				}
				cur_mode = NO_MODE;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (cur_mode == DOODLE_MODE) {
				// The control point is the previous point, which is also the current end, so each
				// segment is a straight line.
				userTrace.quadTo(preX, preY, x, y);
				preX = x;
				preY = y;
			}
			break;
		}
		invalidate();
		return true;
	}

	private void reset() {
		preX = -1;
		preY = -1;
		userRect.setEmpty();
		userTrace.reset();
		userRegion.setEmpty();
	}

	/**
	 * The photo is drawn only once the layout is known. The path is drawn unscaled in view
	 * coordinates, which is why capturingMatrix is applied at crop time.
	 */
	public void onDraw(Canvas canvas) {
		canvas.setDrawFilter(filter);
		// draw photo
		canvas.save();
		if (orgiBitmap != null && !dstRect.isEmpty()) {	
			canvas.drawBitmap(orgiBitmap, drawingMatrix, cachePaint);
		}
		canvas.restore();	
		// draw user's line
		canvas.drawPath(userTrace, paint);		
	}
}
