package mr.ultrasound.ultrasync.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import mr.ultrasound.ultrasync.tool.MyThumbnailUtils;

/**
 * Thumbnail of one image. A cine gets a small play mark painted over its centre, so it can be told
 * apart from a frame.
 */
public class ThumbnailView extends ImageView {
	private int type = -1;
	private Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mark = new Path();

	public ThumbnailView(Context context) {
		super(context);
	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setType(int type) {
		if (this.type != type) {
			this.type = type;
			invalidate();
		}
	}

	/**
	 * Frame is checked first, as in MyThumbnailUtils, so equal codes count as a frame.
	 */
	private boolean isCine() {
		return type != MyThumbnailUtils.MyThumbnail_Frame && type == MyThumbnailUtils.MyThumbnail_Cine;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isCine()) {
			float cx = getWidth() / 2.0f;
			float cy = getHeight() / 2.0f;
			float r = Math.min(getWidth(), getHeight()) / 6.0f;

			markPaint.setStyle(Paint.Style.FILL);
			markPaint.setColor(0x80000000);
			canvas.drawCircle(cx, cy, r * 1.5f, markPaint);

			mark.reset();
			mark.moveTo(cx - r * 0.6f, cy - r);
			mark.lineTo(cx - r * 0.6f, cy + r);
			mark.lineTo(cx + r, cy);
			mark.close();
			markPaint.setColor(Color.WHITE);
			canvas.drawPath(mark, markPaint);
		}
	}
}
