/*
 * Builds bitmap thumbnails for image frames and video clips and caches them as JPEG files in a
 * temp folder next to the source. initConst has to run first, because the two type codes that
 * getThumbnail compares against stay -1 until native code fills them. Frames go to getImageBitmap.
 * Clips try getVideoBitmap and fall back to getVideoThumbnail, and MyThumbnail_Cine_Style records
 * which one produced the bitmap. All cache paths come from getThumbnailTempPath, so a frame and a
 * clip with the same base name in one folder share one cache file.
 */
package mr.ultrasound.ultrasync.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyThumbnailUtils
{
	/**
	 * Type codes filled from native code by initConst; until then both are -1.
	 */
	public static int MyThumbnail_Frame = -1;
	public static int MyThumbnail_Cine = -1;
	public static int MyThumbnail_Cine_Style = -1;// -1 unsetted , 0 GetVideoBitmap , 1 GetVideoThumbnail;
	public static void initConst()
	{
		MyThumbnail_Frame = getConst(0);
		MyThumbnail_Cine = getConst(1);
	}

	public static Bitmap getThumbnail(Context context, int imageId, int width, int height) 
	{
        // Decodes the full resource, then scales and centre-crops it to exactly width by height.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageId);
        Bitmap newBitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        // extractThumbnail returns its input itself when no scaling is needed, so that one is kept.
        if(bitmap != null && bitmap != newBitmap && !bitmap.isRecycled())
        	bitmap.recycle();
        return newBitmap;
    }

	/**
	 * For "/a/b/img.dcm", the separator is at 4 and the folder is "/a/b/temp/". The name taken
	 * runs from 5 to length-1, giving "img.dc", and cut at its first '.' it becomes "img", so the
	 * result is "/a/b/temp/img.jpg". A path with no '/', or no '.' in the name, makes substring
	 * throw.
	 */
	public static String getThumbnailTempPath(String path)
	{
		int last_sep_pos = path.lastIndexOf('/');// 确定/位置
        String temp_path = path.substring(0, last_sep_pos);
        temp_path += "/temp/";
        
        File dir = new File(temp_path);
        if (!dir.exists()) // 判断文件夹是否存在，不存在就创建该文件夹
        {
            try
            {
                dir.mkdirs();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // 获得文件名
        String orient_file_name = path.substring(last_sep_pos + 1,
                path.length() - 1);

        int pedix_sep_pos = orient_file_name.indexOf('.');
        String filename_without_pedix = orient_file_name.substring(0,
                pedix_sep_pos);

        temp_path += filename_without_pedix+ ".jpg"; // 文件名添加后缀
        return temp_path;
	}
	public static Bitmap getThumbnail(Context context, int type, String path, int width, int height
			, boolean from_img_list) throws IOException
	{
		Bitmap bitmap = null;
		if(type == MyThumbnail_Frame)
		{
			bitmap = getImageBitmap(path, width, height);
		}		
		else if (type == MyThumbnail_Cine|| type == 66)
		{
			// Types equal to neither code return null. Besides MyThumbnail_Cine, the literal 66
			// also takes this branch. The style becomes 0 when the cached or MINI_KIND bitmap
			// works and 1 when only the MICRO_KIND fallback does.
			bitmap = getVideoBitmap(context, path, width, height, from_img_list);
			if(bitmap == null)
			{
				bitmap = getVideoThumbnail(path, width, height);
				if(bitmap != null)
					MyThumbnail_Cine_Style = 1;
			}
			else
			{
				MyThumbnail_Cine_Style = 0;
			}
		}		
		return bitmap;
	}
	private static Bitmap getImageBitmap(String path, int width, int height) throws IOException
	{
		// 获得缩略图缓存路径xxx/xx/temp/xxx.jpg, 其中xxx/xx为文件所在文件夹
        String temp_path = getThumbnailTempPath(path);
        BufferedOutputStream o_stream = null;
        File file = new File(temp_path);
        
        // A zero-length cache file counts as missing and is deleted so it is rebuilt. length()
        // also gives 0 for a file that does not exist, and delete then does nothing.
        if(file.length() == 0)
        {
        	file.delete();
        }
        
        // 判断文件是否已经存在，已存在就直接返回bitmap，否则新建，并将图片写入文件
        Bitmap bitmap;
        if (!file.exists()) // 判断文件是否存在
        {
            bitmap = getImageThumbnail(path, width, height);
            // An undecodable source leaves no cache file behind.
            if (bitmap == null)
                return null;

            try
            {
                file.createNewFile();
                // 获取文件输出流
                o_stream = new BufferedOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            // 将bitmap压缩成jpeg格式的文件
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, o_stream);

            // 刷新和关闭输出流
            o_stream.flush();
            o_stream.close();

        } 
        else
        {
            // A cached file is decoded as is, without comparing its size with width and height.
            bitmap = BitmapFactory.decodeFile(temp_path);
        } 
		return bitmap;
	}
	
	/**
     * 根据视频路径获取位图
     * 
     * @param path
     * @return
     * @throws IOException 
     */
    public  static Bitmap getVideoBitmap(Context context, String path, int width, int height
    		, boolean from_img_list) throws IOException 
    {
    	Bitmap bitmap, tmp_b = null;
        String temp_path = getThumbnailTempPath(path);
        File file = new File(temp_path);
        // With from_img_list set, the cache file is read even when absent. That gives null, and
        // getThumbnail then moves on to getVideoThumbnail.
        if (from_img_list || file.exists())
        {
        	bitmap = BitmapFactory.decodeFile(temp_path);
        } else
        {
            // Grabs a MINI_KIND frame, scales and crops it to width by height, and saves the
            // result as a JPEG at quality 80.
            tmp_b = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            bitmap = ThumbnailUtils.extractThumbnail(tmp_b, width, height,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            if (bitmap != null)
            {
                BufferedOutputStream o_stream = null;
                try
                {
                    file.createNewFile();
                    o_stream = new BufferedOutputStream(new FileOutputStream(file));
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, o_stream);
                o_stream.flush();
                o_stream.close();
            }
        }
        // Usually already recycled by OPTIONS_RECYCLE_INPUT, or returned itself when no scaling was
        // needed; neither is recycled again.
        if(tmp_b != null && tmp_b != bitmap && !tmp_b.isRecycled())
        	tmp_b.recycle();
        return bitmap;  
    }

    
    /**
     * 根据路径获得缩略图
     * @param imagePath
     * @param width
     * @param height
     *
     * @return  the bitmap has been scaled
     */
    private static Bitmap getImageThumbnail(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // 获取这个图片的宽和高，注意此处的bitmap为null
        BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false; // 设为 false
        // 计算缩放比
        int h = options.outHeight;
        int w = options.outWidth;
        // Takes the smaller of the two ratios so the decoded image is not smaller than requested
        // in either dimension. A 1600×1200 image for 300×150 gives ratios 5 and 8, so it is
        // sampled by 5. A ratio below 1 becomes 1.
        int beWidth = w / width;
        int beHeight = h / height;
        int be;
        if (beWidth < beHeight)
            be = beWidth;
        else
            be = beHeight;

        if (be <= 0)
            be = 1;
        options.inSampleSize = be;
        // 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
        Bitmap bitmap1 = BitmapFactory.decodeFile(imagePath, options);

        //对certain size时作最终调整
        float scale =  h * 1.0F / w;
        // The final height keeps the source aspect ratio. For 1600×1200 and width 200, a scale of
        // 0.75 gives 150, so the height argument only affects the sample size.
        int new_height =  (int) (width *scale);

        Bitmap newBitmap = ThumbnailUtils.extractThumbnail(bitmap1, width, new_height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        if(bitmap1 != null && bitmap1 != newBitmap && !bitmap1.isRecycled())
        	bitmap1.recycle();
        return newBitmap;
    }

	public static Bitmap getVideoThumbnail(String videoPath, int width, int height) throws IOException
	{
        Bitmap bitmap = null;
        // Uses the same cache file as getVideoBitmap, so whichever writes it first serves both.
        // Unlike that method, it grabs a MICRO_KIND frame.
        String temp_path = getThumbnailTempPath(videoPath);
        File file = new File(temp_path);
        Bitmap newBitmap;
        if (file != null && file.exists())
        {
            newBitmap = BitmapFactory.decodeFile(temp_path);
        } else
        {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Images.Thumbnails.MICRO_KIND);
            newBitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            if(newBitmap != null)
            {
                BufferedOutputStream o_stream = null;
                try
                {
                    file.createNewFile();
                    o_stream = new BufferedOutputStream(new FileOutputStream(file));
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, o_stream);
                o_stream.flush();
                o_stream.close();
            }
        }
        if(bitmap != null && bitmap != newBitmap && !bitmap.isRecycled())
            bitmap.recycle();
        return newBitmap;
    }

	/**
	 * Returns the frame code for 0 and the clip code for 1, as initConst uses them.
	 */
	private static native int getConst(int type);
}
