/*
 * Shows a bitmap decoded from a file, centred in a bound, and lets the user drag it with one
 * finger and pinch-zoom it with two. Each move builds a candidate in matrix1 from savedMatrix, the
 * matrix at the gesture's start, and commits it to the drawn matrix only if matrixCheck accepts
 * it. getDrawingMatrix hands out the live matrix, stops touch handling and snapshots it into
 * historyM. canCapture then reports whether the matrix has moved since that snapshot. init with a
 * path must run before touches or drawing, because matrixCheck reads shot.
 */
package mr.ultrasound.ultrasync.photoproc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class FloatView extends ImageView {
	/**
	 * Splits the bound into tenths: the image is rejected when all four corners lie beyond the
	 * outer tenth on one side.
	 */
	private static final int AREA_PARTS = 10;
	// The area section count used for avoiding invalid translation

	private boolean canResponse = true;
	// whether can be operated

	//拖动变量
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * The scaled image may be at most twice the bound in each dimension.
	 */
	private static final int BORDER_BIG = 2;
	// mode

	float x_down = 0;
	float y_down = 0;// record pt of pressed down

	//捏放变量
	PointF mid = new PointF();// record midpoint of two fingers
	float oldDist = 1;// record initial distance of two fingers

	/**
	 * Committed transform, the only one onDraw uses.
	 */
	Matrix matrix = new Matrix();
	/**
	 * Scratch candidate built on every move before validation.
	 */
	Matrix matrix1 = new Matrix();

	Matrix savedMatrix = new Matrix();
	/**
	 * Snapshot taken by getDrawingMatrix; init does not reset it.
	 */
	Matrix historyM = new Matrix();

	int mode = NONE;

	/**
	 * True when the last candidate was rejected.
	 */
	boolean matrixCheck = false;

	private Rect bound;
	private Bitmap shot;
	private DrawFilter filter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

	public FloatView(Context context) {
		super(context);
		init();
	}

	public FloatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		bound = new Rect();
	}

	public void init(String pathName, int x, int y, int width, int height) {
		x_down = 0;
		y_down = 0;// record pt of pressed down

		//捏放变量
		mid.set(0,0);// record midpoint of two fingers
		oldDist = 1;// record initial distance of two fingers

		matrix.reset();
		matrix1.reset();

		savedMatrix.reset();

		mode = NONE;

		matrixCheck = false;

		// Rect.set takes left, top, right and bottom, so bound.width() is width minus x.
		bound.set(x,y,width,height);
		shot = BitmapFactory.decodeFile(pathName);
		// Centres the shot with integer division. A 400-wide shot with width 800 is translated 200
		// to the right.
		matrix1.setTranslate((width - shot.getWidth()) / 2,(height - shot.getHeight()) / 2);
		matrix.set(matrix1);
	}

	public void setGone() {
		setVisibility(View.GONE);
		canResponse = false;
	}

	public void setVisible() {
		setVisibility(View.VISIBLE);
		canResponse = true;
	}

	public Bitmap getShot() {
		return shot;
	}

	public Matrix getDrawingMatrix() {
		// Returns the live matrix, and touches are ignored until setVisible.
		canResponse = false;
		historyM.set(matrix);
		return matrix;
	}

	public void collectGarbage() {
		bound.setEmpty();
		PhotoProc.freeBitmap(shot);
		shot = null;
	}

	public boolean canCapture() {
		return historyM.equals(matrix) ? false : true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(filter);
		canvas.save();
		// shot is null after collectGarbage, and drawing is then skipped.
		if(shot != null) {
			canvas.drawBitmap(shot,matrix, null);	
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(canResponse) {
			// Masking keeps only the action, so a second finger's press or lift is seen whatever
			// its pointer index.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mode = DRAG;
					x_down = event.getX();
					y_down = event.getY();
					savedMatrix.set(matrix);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mode = ZOOM;
					oldDist = spacing(event);
					// savedMatrix already holds the drag so far, so travel counts from here.
					x_down = event.getX();
					y_down = event.getY();
					savedMatrix.set(matrix);
					midPoint(mid, event);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					// Lifting any finger ends the gesture, and moves are ignored until a new first
					// press.
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					// Scale is relative to the finger distance at the second press, about the
					// midpoint from that moment. The first pointer's travel since the second press
					// is added as translation.
					if (mode == ZOOM) {
						matrix1.set(savedMatrix);
						float newDist = spacing(event);
						// Fingers 100 px apart at the second press and 150 px apart now give a
						// scale of 1.5.
						float scale = newDist / oldDist;

						matrix1.postScale(scale, scale, mid.x, mid.y);
						matrix1.postTranslate(event.getX() - x_down, event.getY()
								- y_down);
						matrixCheck = matrixCheck();
						// A rejected candidate leaves matrix unchanged. Because savedMatrix still
						// holds the gesture start, a later move back within limits jumps straight
						// to the valid pose.
						if (matrixCheck == false) {
							matrix.set(matrix1);
							invalidate();
						}
					} else if (mode == DRAG) {
						matrix1.set(savedMatrix);
						matrix1.postTranslate(event.getX() - x_down,
								event.getY() - y_down);
						matrixCheck = matrixCheck();
						if (matrixCheck == false) {
							matrix.set(matrix1);
							invalidate();
						}
					}
					break;
			}
			return true;
		}
		return false;
	}


	/**
	 * 限制最大最小缩放比例，并检查图片是否已出视野
	 * */
	private boolean matrixCheck() {

		// Returns true to reject. The corners come from the affine terms of matrix1, and width and
		// height are the lengths of the top and left edges. For a bound 800 wide, a width over
		// 1600 is rejected, and left_x is 80 and right_x is 720.
		boolean ret = false;
		float[] f = new float[9];
		matrix1.getValues(f);
		// 图片4个顶点的坐标
		float x1 = f[0] * 0 + f[1] * 0 + f[2];
		float y1 = f[3] * 0 + f[4] * 0 + f[5];
		float x2 = f[0] * shot.getWidth() + f[1] * 0 + f[2];
		float y2 = f[3] * shot.getWidth() + f[4] * 0 + f[5];
		float x3 = f[0] * 0 + f[1] * shot.getHeight() + f[2];
		float y3 = f[3] * 0 + f[4] * shot.getHeight() + f[5];
		float x4 = f[0] * shot.getWidth() + f[1] * shot.getHeight() + f[2];
		float y4 = f[3] * shot.getWidth() + f[4] * shot.getHeight() + f[5];
		// 图片现宽度
		double width = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
		// 缩放比率判断
		double height = Math.sqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
		//图片最小判断
		if (width < PhotoProc.BORDER_SMALL || width > bound.width() * BORDER_BIG
		|| height < PhotoProc.BORDER_SMALL || height > bound.height() * BORDER_BIG) {
			ret = true;
		} else {
			int left_x = bound.width() / AREA_PARTS;
			int right_x = left_x * (AREA_PARTS - 1);
			int top_y = bound.height() / AREA_PARTS;
			int bottom_y = top_y * (AREA_PARTS - 1);
			// 图片是否已出视野
			if (((x1 < left_x) && (x2 < left_x)
					&& (x3 < left_x) && (x4 < left_x))
					|| ((x1 > right_x) && (x2 > right_x)
					&& (x3 > right_x) && (x4 > right_x))
					|| ((y1 < top_y) && (y2 < top_y)
					&& (y3 < top_y) && (y4 < top_y))
					|| ((y1 > bottom_y) && (y2 > bottom_y)
					&& (y3 > bottom_y) && (y4 > bottom_y))) {
				ret = true;
			}
		}
		return ret;
	}

	// 触碰两点间距离
	private float spacing(MotionEvent event) {
		// Uses only pointers 0 and 1, so any third finger is ignored.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

	// 取手势中心点
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
