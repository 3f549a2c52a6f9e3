/*
 * Runnable that builds one thumbnail on a worker thread and posts it as an Update_UI message. The
 * message carries the original position and path, so the adapter can find the item again if the
 * list changed meanwhile. When the utility returns no bitmap for the file, the default thumbnail
 * drawable is scaled to the same size instead. On an exception, any bitmap is recycled and null is
 * posted, so a message is still sent.
 */
package mr.ultrasound.ultrasync.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.tool.MyThumbnailUtils;

public class LoadThumbnail implements Runnable {
	private int pos;
	private int type;
	private int height;
	private int width;
	
	private String path;
	private Handler handler;
	private Context context;
	private boolean from_img_list;
	
	public LoadThumbnail(int pos, int type, int width, int height, String path, Handler handler, Context context, boolean from_img_list) {
		this.pos = pos;
		this.type = type;
		this.width = width;
		this.height = height;
		this.path = path;
		this.handler = handler;
		this.context = context;
		this.from_img_list = from_img_list;
	}
	
	@Override
	public void run() {
		Thumbnail thumbnail = new Thumbnail();
		thumbnail.pos = pos;
		thumbnail.path = path;
		try {
			thumbnail.thumb = MyThumbnailUtils.getThumbnail(context, type, path, width, height, from_img_list);
			if (thumbnail.thumb == null) {
				thumbnail.thumb = MyThumbnailUtils.getThumbnail(context, R.drawable.thumbnail, width, height);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (thumbnail.thumb != null) {
				thumbnail.thumb.recycle();
			}
			thumbnail.thumb = null;
		}

		Message msg = handler.obtainMessage();
		msg.what = DetailListAdapter.Update_UI;
		msg.obj = thumbnail;
		handler.sendMessage(msg);
		Log.d("LoadThumbnail", "LoadThumbnail pos is " + pos);
	}
}
