/*
 * An Activity that lets the user turn a doodle into a picture on a photo background, save the
 * result, then share it. The flow starts in the doodle view. The capture button opens a chooser
 * for the background. A gallery or camera result sets bgBitmapPath and bgPathHasChanged, then
 * calls doodleView.startToCapture. The public enterToCompose loads a downsampled background and
 * shows floatView for placing the cut-out. Overlay posts COMPOSING_START to mHandler. That handler
 * runs generateComposedPhoto on a worker thread, and the COMPOSING_FINISHED message swaps in the
 * one-more and share buttons. The decode step stores BG_WIDTH, BG_HEIGHT and SAMPLE_SIZE, and the
 * compose step reads them again.
 */
package mr.ultrasound.ultrasync.photoproc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.tool.MyDialog;
import mr.ultrasound.ultrasync.tool.MyToast;

public class PhotoProc extends Activity {

	private FrameLayout frameLayout = null;

	private ImageView bg_photo = null;
	private Bitmap bgBitmap = null;
	private String bgBitmapPath = null;
	/**
	 * Set true when a new background path arrives, and cleared only after enterToCompose decodes
	 * it successfully, so a failed load is retried on the next call.
	 */
	private boolean bgPathHasChanged = false;
	/**
	 * Full-size dimensions from the bounds-only decode, used as the canvas size when the
	 * full-resolution background can be decoded.
	 */
	private int BG_WIDTH = 0;
	private int BG_HEIGHT = 0;
	/**
	 * Sample size last chosen by chooseSampleSize, reused in generateComposedPhoto to scale
	 * placement from sampled pixels back up to full-size pixels.
	 */
	private int SAMPLE_SIZE = 0;

	private DoodleView doodleView = null;

	private FloatView floatView = null;

	private Button capture = null;
	private Button overlay = null;
	private Button back = null;
	private Button one_more = null;
	private Button share_joy = null;
	private String historyPath = null;

	private ProgressDialog waitingDlg = null;

	/**
	 * Longest edge of the displayed background is kept below this many pixels by picking a
	 * power-of-two sample size.
	 */
	private final static int BORDER_FLAG = 1500;	// 图像边界大小
	public final static int BORDER_SMALL = 30;		// 图像小边阈值

	// 通过调用系统相机获得的临时图片
	public final static String PHOTO_NAME_PROCESSED = "image_tobecropped.jpg";
	// 截图获得的临时图片
	public final static String CROPPED_PHOTO = "cropped_photo.png";
	// 保存合并后的截图
	public final static String COMBO_PHOTO_NAME = "combo_photo_";
	// startActivityForResult参数标志
	public final static int GALLERY_TYPE = 100;
	public final static int CAMERA_TYPE = 101;
	// Intent传递数据用Key
	public final static String BGPHOTO_PATH = "bgphoto_path";
	public final static String FGPHOTO_PATH = "fgphoto_path";
	// Handler标志
	private final static int COMPOSING_START = 600;
	private final static int COMPOSING_FINISHED = 601;

	/**
	 * Directory comes from the native getter and is created if missing; the mkdirs result is not
	 * checked.
	 */
	public static String getProcTempPath(){
		String pat = getPhotoProcTempPath();
		File sd = new File(pat);
		if(!sd.exists()){
			sd.mkdirs();
		}
		return pat;
	}
	private static native String getPhotoProcTempPath();

	public static String getSavedPath(){
		String pat = getPhotoSavedPath();
		File sd = new File(pat);
		if(!sd.exists()){
			sd.mkdirs();
		}
		return pat;
	}
	private static native String getPhotoSavedPath();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.photoproc);
		findViews();
		init();
	}

	/**
	 * 寻找界面组件
	 */
	private void findViews(){
		frameLayout = (FrameLayout)findViewById(R.id.frameLayout);

		bg_photo = (ImageView)findViewById(R.id.bg_photo);
		floatView = (FloatView)findViewById(R.id.floatView);
		doodleView = (DoodleView)findViewById(R.id.doodleView);

		capture = (Button)findViewById(R.id.capture);
		overlay = (Button)findViewById(R.id.overlay);
		back = (Button)findViewById(R.id.back);
		one_more = (Button)findViewById(R.id.one_more);
		share_joy = (Button)findViewById(R.id.share_joy);
	}

	/**
	 * 初始化界面状态和按钮事件
	 */
	private void init(){
		// Initial state: only the doodle view and the capture button are shown.
		bg_photo.setVisibility(View.GONE);
		floatView.setGone();

		overlay.setVisibility(View.GONE);
		back.setVisibility(View.GONE);
		one_more.setVisibility(View.GONE);
		share_joy.setVisibility(View.GONE);

		// Foreground photo path is passed in by the starting Intent under FGPHOTO_PATH.
		doodleView.setOrgiPhotoPath(getIntent().getStringExtra(FGPHOTO_PATH));
		doodleView.setVisible();

		/**
		 * 需要设置背景时，涂鸦界面自行选择或截取照片作为背景。
		 */
		capture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The background chooser opens only when the doodle view can capture and the
				// selected region is not too small.
				if(doodleView != null && doodleView.checkCanCapture()){
					if(!doodleView.checkIsSmallRegion()){
						selectBGBitmap();
					}
				}
			}
		});

		/**
		 * 拖曳截图过程完成，将被画对象抠图叠加到背景上。
		 */
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Composing needs a loaded background with a positive size; it is started through
				// the handler rather than called directly.
				if(bgBitmap != null && bgBitmap.getWidth() > 0
						&& bgBitmap.getHeight() > 0 && floatView != null){
					if(!floatView.canCapture()){
						MyToast.Toast(PhotoProc.this, R.string.floating);
					}
					else{
						mHandler.sendEmptyMessage(COMPOSING_START);
					}
				}
				else{
					MyToast.Toast(PhotoProc.this, R.string.proc_error);
				}
			}
		});

		/**
		 * 在制作过程中点击返回，回到涂鸦过程。
		 */
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToDoodle();
			}
		});

		/**
		 * 在制作完成后点击再来一次，将重新回到涂鸦过程。
		 */
		one_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToDoodle();
			}
		});

		/**
		 * 让好友欣赏您的欢乐
		 */
		share_joy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareJoy(PhotoProc.this, historyPath);
			}
		});
	}

	/**
	 * 加载背景选中的图片。
	 * 这里采用了缩图的方式对图片进行处理，避免OOM。
	 */
	private Bitmap getBGBitmap(String pathString){
		// Decodes twice: the first pass reads bounds only, to fill BG_WIDTH/BG_HEIGHT, and the
		// second decodes with a sample size. Returns null for an empty path, a failed decode,
		// OutOfMemoryError or any exception.
		Bitmap bitmap = null;
		if(pathString != null && !pathString.isEmpty()){
			BitmapFactory.Options opts = new BitmapFactory.Options();
			try{
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pathString, opts);
				BG_WIDTH = opts.outWidth;
				BG_HEIGHT = opts.outHeight;

				opts.inJustDecodeBounds = false;
				opts.inSampleSize = chooseSampleSize(BG_WIDTH, BG_HEIGHT);
				bitmap = BitmapFactory.decodeFile(pathString, opts);
			}catch(OutOfMemoryError memoryError){
			}catch(Exception exception){
			}
		}
		return bitmap;
	}
	/**
	 * Picks the smallest power of two for which the longer edge divided by it is under
	 * BORDER_FLAG. For example, 4000x3000 gives 4000/2=2000, which is too big, and 4000/4=1000,
	 * which fits, so the result is 4. An edge of 30000 passes 16 (1875) and stops at 32. The
	 * result is also stored in SAMPLE_SIZE.
	 */
	private int chooseSampleSize(int width, int height){
		int EDGE;
		if(width >= height){
			EDGE = width;
		}
		else{
			EDGE = height;
		}
		if(EDGE < BORDER_FLAG){
			SAMPLE_SIZE = 1;		//原尺寸
		}
		else if(EDGE / 2 < BORDER_FLAG){
			SAMPLE_SIZE = 2;		//原尺寸的1/2
		}
		else if(EDGE / 4 < BORDER_FLAG){
			SAMPLE_SIZE = 4;		//原尺寸的1/4
		}
		else if(EDGE / 8 < BORDER_FLAG){
			SAMPLE_SIZE = 8;		//原尺寸的1/8
		}
		else{
			SAMPLE_SIZE = 16;
			while(EDGE / SAMPLE_SIZE >= BORDER_FLAG){
				SAMPLE_SIZE *= 2;
			}
		}
		return SAMPLE_SIZE;
	}

	/**
	 * 调用分享功能，将保存的图片和好友共享
	 */
	public void shareJoy(Context context, String imgPath){
		// No saved picture yet, as before any composition, yields a failure toast.
		if(imgPath == null || imgPath.isEmpty() || imgPath.equals("")){
			MyToast.Toast(PhotoProc.this, R.string.share_failed);
			return;
		}
		File file = new File(imgPath);
		if(file == null || file.exists() && file.isFile()){
			Intent imageIntent = new Intent(android.content.Intent.ACTION_SEND).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// MIME type is built from the text after the last dot, so a ".jpg" save is sent as
			// "image/jpg".
			String suffix = imgPath.substring(imgPath.lastIndexOf(".")+1);
			imageIntent.setType("image/" + suffix.toLowerCase());
			File jpegFile = new File(imgPath);
			Uri u = Uri.fromFile(jpegFile);
			imageIntent.putExtra(Intent.EXTRA_STREAM, u);
			context.startActivity(Intent.createChooser(imageIntent,
					context.getResources().getString(R.string.share_chooser)));
		}
		else{
			MyToast.Toast(PhotoProc.this, R.string.share_pic_missed);
		}
	}

	public void selectBGBitmap(){
		CharSequence[] items;
		// The third option, reusing the previous photo, is offered only once a background path
		// exists; the item index selects the branch below (0 gallery, 1 camera, 2 reuse).
		if(bgBitmapPath != null){
			items = new CharSequence[]{getResources().getString(R.string.gallery),
					getResources().getString(R.string.camera),
					getResources().getString(R.string.selected_pic_justnow)};
		}
		else{
			items = new CharSequence[]{getResources().getString(R.string.gallery),
					getResources().getString(R.string.camera)};
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(PhotoProc.this);
		AlertDialog photoChooser = builder.setTitle(R.string.select_title)
				.setItems(items, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						if(which == 0){
							// 调用gallery选择照片
							Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intent, GALLERY_TYPE);
						}
						else if(which == 1){
							// 调用camera拍摄照片
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes to a fixed temp file, and onActivityResult reads
							// that same path back for CAMERA_TYPE.
							Uri imageUri = Uri.fromFile(new File(PhotoProc.getProcTempPath() 
									+ "/" + PHOTO_NAME_PROCESSED));
							intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
							startActivityForResult(intent, CAMERA_TYPE);
						}
						else if(which == 2){
							// 使用刚刚选择的照片
							doodleView.startToCapture();
						}
					}
				}).create();
		photoChooser.show();
	}

	/**
	 * 进入拖曳截取区域的界面
	 */
	public void enterToCompose(){
		// The background is decoded again only when absent, recycled, or replaced by a new path;
		// otherwise the cached bitmap is shown again.
		doodleView.setGone();

		// 如果背景还没有被加载
		if(bgBitmap == null || bgBitmap.isRecycled() || bgPathHasChanged){
			// 释放之前的图片
			if(bgBitmap != null && !bgBitmap.isRecycled()){
				bgBitmap.recycle();
				bgBitmap = null;
			}
			// 加载选中的图片
			bgBitmap = getBGBitmap(bgBitmapPath);
			// 更新缓存的图片
			if(bgBitmap != null){
				bg_photo.setImageBitmap(bgBitmap);
				bgPathHasChanged = false;
			}
		}
		bg_photo.setVisibility(View.VISIBLE);

		// floatView receives the crop output file and the frame's position and size, so the
		// cut-out is laid out in frame coordinates.
		floatView.init(PhotoProc.getProcTempPath() + "/" + CROPPED_PHOTO, (int)frameLayout.getX(),
				(int)frameLayout.getY(), frameLayout.getWidth(), frameLayout.getHeight());
		floatView.setVisible();

		capture.setVisibility(View.GONE);
		one_more.setVisibility(View.GONE);
		share_joy.setVisibility(View.GONE);

		overlay.setVisibility(View.VISIBLE);
		back.setVisibility(View.VISIBLE);
	}

	/**
	 * 重新回到涂鸦过程
	 */
	private void backToDoodle(){
		// floatView resources are released before hiding it, then the doodle-stage button layout
		// is restored.
		floatView.collectGarbage();
		floatView.setGone();
		bg_photo.setVisibility(View.GONE);

		doodleView.setVisible();

		overlay.setVisibility(View.GONE);
		back.setVisibility(View.GONE);
		one_more.setVisibility(View.GONE);
		share_joy.setVisibility(View.GONE);

		capture.setVisibility(View.VISIBLE);
	}

	/**
	 * 询问用户是否退出，
	 * 退出就会执行recoveryRes()中的清理操作，
	 * 如果取消就返回用户该界面。
	 */
	private void cancelByUser(){
		// The activity is cleaned up and finished only when the user confirms in the dialog.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recoveryRes();
				PhotoProc.this.finish();
			}
		};
		MyDialog myDialog = new MyDialog(this, R.style.mydialog, R.layout.mydialog,
				R.string.proc_exit, R.string.proc_exit_msg, listener);
		myDialog.show();
	}

	/**
	 * 退出或完成时执行清理操作
	 */
	private void recoveryRes(){
		// Releases the background and asks both custom views to free their own resources.
		freeBitmap(bgBitmap);
		bgBitmap = null;
		doodleView.collectGarbage();
		floatView.collectGarbage();
	}

	public static void freeBitmap(Bitmap bmp){
		if(bmp != null && !bmp.isRecycled()){
			bmp.recycle();
		}
	}

	/**
	 * The Rect holds the width and height in its right and bottom fields, not edge coordinates.
	 */
	public Rect getLayoutInfo(){
		return new Rect((int)frameLayout.getX(), (int)frameLayout.getY(),
				frameLayout.getWidth(), frameLayout.getHeight());
	}

	/**
	 * 开始进入合并过程
	 * 开启提示进度的对话框，开启线程去处理合并图片的任务
	 */
	private void startToCompose(){
		// Indeterminate and not cancelable, so the user waits until COMPOSING_FINISHED dismisses
		// it.
		waitingDlg = ProgressDialog.show(PhotoProc.this,
				getResources().getString(R.string.processing_title),
				getResources().getString(R.string.processing_content), true, false);

		// Composition runs off the main thread; completion is posted to mHandler so the UI changes
		// happen on the thread that created it.
		new Thread(){
			public void run(){
				generateComposedPhoto();
				mHandler.sendEmptyMessage(COMPOSING_FINISHED);
			}
		}.start();
	}

	/**
	 * 合并过程的代码
	 */
	private void generateComposedPhoto(){
		// 获取原始背景图片尺寸
		Bitmap bg;
		// Defaults assume the full-resolution decode succeeds; they are replaced by the sampled
		// size below if it does not.
		int w = BG_WIDTH;
		int h = BG_HEIGHT;
		String bgpath = bgBitmapPath;

		// 尝试获取原始尺寸的背景图片
		boolean isOriginalSize = true;
		try{
			// No sample size here, so this attempts the background at full resolution.
			bg = BitmapFactory.decodeFile(bgpath);
		}catch (OutOfMemoryError memoryError){
			bg = null;
		}
		// After an OutOfMemoryError, or when the background no longer decodes (e.g. a removed
		// file), the downsampled bgBitmap is used.
		if(bg == null){
			// 获取缩图处理后的bgBitmap作为背景图片
			w = bgBitmap.getWidth();
			h = bgBitmap.getHeight();
			bg = bgBitmap;
			isOriginalSize = false;
		}

		// 创建合并背景图片的绘图板
		Bitmap combo_photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combo_photo);
		Paint paint = new Paint();

		// 将背景照片绘制到绘图板
		canvas.drawBitmap(bg, 0, 0, paint);

		// 转换显示位置 and 缩放变换 and 加入到绘图板
		Matrix matrix = new Matrix();
		// floatView's matrix places the shot in frame coordinates. sx and sy convert frame units
		// to downsampled-bitmap pixels. For example, a 1000-px-wide bgBitmap in a 500-px frame
		// gives sx=2, so a translation of 40 becomes 80.
		matrix.set(floatView.getDrawingMatrix());

		int frameWidth = frameLayout.getWidth();
		int frameHeight = frameLayout.getHeight();
		int bw = bgBitmap.getWidth();
		int bh = bgBitmap.getHeight();
		float sx = bw * 1.0f / frameWidth;
		float sy = bh * 1.0f / frameHeight;
		
		float[] v = new float[9];
		matrix.getValues(v);
		float tx = v[Matrix.MTRANS_X] * sx;
		float ty = v[Matrix.MTRANS_Y] * sy;
		
		/**
		 * 利用matrix对象变换时是乘的特性，整合了先恢复floatView这个
		 * 透视矩阵的变换，然后将其应用到实际Bitmap尺寸的放大。
		 */
		matrix.postScale(sx, sy, 0, 0);
		/**
		 * 直接改写矩阵的平移分量，使位置按同样比例放大。
		 */
		matrix.getValues(v);
		v[Matrix.MTRANS_X] = tx;
		v[Matrix.MTRANS_Y] = ty;
		matrix.setValues(v);

		// When the full-size image was decoded, placement is scaled further by SAMPLE_SIZE. For
		// example, with SAMPLE_SIZE 4, a translation of 80 becomes 320 and the shot is drawn four
		// times larger.
		if(isOriginalSize && SAMPLE_SIZE != 1){
			v = new float[9];
			matrix.getValues(v);
			tx = v[Matrix.MTRANS_X] * SAMPLE_SIZE;
			ty = v[Matrix.MTRANS_Y] * SAMPLE_SIZE;

			matrix.postScale(SAMPLE_SIZE, SAMPLE_SIZE, 0, 0);

			matrix.getValues(v);
			v[Matrix.MTRANS_X] = tx;
			v[Matrix.MTRANS_Y] = ty;
			matrix.setValues(v);
		}

		canvas.drawBitmap(floatView.getShot(), matrix, null);

		// 获取当前时间做为合并图片的名字
		Time t = new Time();
		t.setToNow();
		// Name is the prefix plus a yyyyMMddHHmmss timestamp plus the background's extension with
		// its dot, so a PNG background is saved as PNG. combo_photo is recycled once written.
		historyPath = PhotoProc.getSavedPath() + "/" + COMBO_PHOTO_NAME
				+ t.format("%Y%m%d%H%M%S") + bgpath.substring(bgpath.lastIndexOf("."));
		outputShotFile(historyPath, combo_photo, true, 93);

		// Only the temporary full-size decode is freed; the downsampled bgBitmap stays, because
		// bg_photo still shows it.
		if(isOriginalSize && bg != null && !bg.isRecycled()){
			bg.recycle();
		}
	}

	/**
	 * 输出成图片文件
	 * 输出的图片格式是按照传入路径的后缀判断的
	 * @param pathName          文件储存路径
	 * @param shot              要保存的图片
	 * @param recycled          是否自动回收(若调用方需要连续输出，参数设为false，
	 *                               并选择和调用方共用同一个shot，然后在全部输出后自行释放)
	 * @param quality           输出图片质量，限制在0-100之间
	 */
	public static void outputShotFile(String pathName, Bitmap shot, boolean recycled, int quality){
		// Quality is clamped: 0 or less becomes 50, and above 100 becomes 100 (for example, 150
		// becomes 100). Write errors are swallowed; the shot is still recycled when requested.
		if(pathName == null || pathName.isEmpty()){
			return;
		}
		if(quality <= 0){
			quality = 50;	// 如果不大于0，则将质量按默认值50
		}
		else if(quality > 100){
			quality = 100;	// 如果大于100，则将质量按100
		}
		File file = new File(pathName);
		// The stream is closed also when compress or flush throws.
		try(BufferedOutputStream o_stream = new BufferedOutputStream(new FileOutputStream(file))){
			Bitmap.CompressFormat format;
			// A path ending in "png", in any case, is saved as PNG; every other path is saved as
			// JPEG.
			if(pathName.toLowerCase().endsWith("png")){
				format = Bitmap.CompressFormat.PNG;
			}
			else{
				format = Bitmap.CompressFormat.JPEG;
			}
			shot.compress(format, quality, o_stream);
			o_stream.flush();
			o_stream.close();
		}catch(Exception exception){
		}finally{
			if(recycled && !shot.isRecycled()){
				shot.recycle();
			}
		}
	}

	/**
	 * 合并过程完毕
	 */
	private void finishToCompose(){
		// Runs on the main thread via mHandler after the worker thread has written the file and
		// set historyPath.
		if(waitingDlg != null){
			waitingDlg.dismiss();
			waitingDlg = null;
		}

		overlay.setVisibility(View.GONE);
		back.setVisibility(View.GONE);

		one_more.setVisibility(View.VISIBLE);
		share_joy.setVisibility(View.VISIBLE);

		MyToast.Toast(PhotoProc.this, R.string.proc_done);
	}

	/**
	 * 异步消息处理类
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// COMPOSING_START and COMPOSING_FINISHED bracket the background composition; other
			// messages go to the default handling.
			switch(msg.what){
			case COMPOSING_START:
				startToCompose();
				break;
			case COMPOSING_FINISHED:
				finishToCompose();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * 处理startActivityForResult调用的返回数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled or failed pick keeps the previous path and leaves no pending reload.
		if(resultCode != RESULT_OK){
			MyToast.Toast(PhotoProc.this, R.string.selected_pic_failed);
			bgPathHasChanged = false;
		}
		else{
			String bgphoto_path = null;
			switch(requestCode)
			{
			case GALLERY_TYPE:
				// 系统相册选择照片
				Uri selected = data.getData();
				// The gallery Uri is resolved to a file path through the DATA column of the first
				// row returned.
				String[] filePathColumn = {MediaStore.Images.Media.DATA};

				Cursor cursor = getContentResolver().query(selected, filePathColumn, null, null, null);
				cursor.moveToFirst();

				bgphoto_path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				cursor.close();
				break;
			case CAMERA_TYPE:
				// 相机拍摄照片
				bgphoto_path = PhotoProc.getProcTempPath() + "/" + PHOTO_NAME_PROCESSED;
				break;
			default:
				break;
			}
			// Only a recognised request with a resolved path replaces the background and marks it
			// for reloading before capture resumes.
			if((requestCode == GALLERY_TYPE || requestCode == CAMERA_TYPE) && bgphoto_path != null){
				bgPathHasChanged = true;
				bgBitmapPath = bgphoto_path;
				doodleView.startToCapture();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not leave directly; it asks for confirmation first.
		cancelByUser();
	}

	@Override
	protected void onResume(){
		// doodleView is resumed and paused together with the Activity.
		doodleView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause(){
		doodleView.onPause();
		super.onPause();
	}
}
