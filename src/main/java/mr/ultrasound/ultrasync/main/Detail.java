package mr.ultrasound.ultrasync.main;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.SoftReference;

/**
 * One image of an exam: its file path and its type (MyThumbnailUtils' frame or cine code). The
 * thumbnail is held only through a SoftReference and is not parcelled; a receiver loads it again.
 */
public class Detail implements Parcelable {
	private String path;
	private int type;
	private boolean isChecked = false;
	private boolean isLoadedImage = false;

	public SoftReference<Bitmap> bmpRef;

	public Detail(String path, int type) {
		this.path = path;
		this.type = type;
	}

	private Detail(Parcel in) {
		path = in.readString();
		type = in.readInt();
	}

	public String getPath() {
		return path;
	}

	public int getType() {
		return type;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * True while a thumbnail load for this image is in flight.
	 */
	public synchronized boolean isLoadedImage() {
		return isLoadedImage;
	}

	public synchronized void setLoadedImage(boolean loaded) {
		isLoadedImage = loaded;
	}

	/**
	 * Drops the thumbnail reference. The bitmap is not recycled, since a view may still show it.
	 */
	public void clear() {
		if (bmpRef != null) {
			bmpRef.clear();
			bmpRef = null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeInt(type);
	}

	public static final Parcelable.Creator<Detail> CREATOR = new Parcelable.Creator<Detail>() {
		public Detail createFromParcel(Parcel in) {
			return new Detail(in);
		}

		public Detail[] newArray(int size) {
			return new Detail[size];
		}
	};
}
