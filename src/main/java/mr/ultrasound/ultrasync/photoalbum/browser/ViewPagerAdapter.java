/*
 * Pager adapter over frame Details, where each page is an ImageZoomView with pinch zoom.
 * instantiateItem creates a view for each position requested, but decodes and attaches the image
 * only within two pages of m_Pos. Other views are returned unattached and completed in
 * setPrimaryItem once they become current, with initState marking which ones are done.
 * setPrimaryItem also stores the position in m_Pos, so later pages load around the page last
 * shown. The context must implement View.OnLongClickListener.
 */
package mr.ultrasound.ultrasync.photoalbum.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.ultrasync.main.Detail;
import mr.ultrasound.ultrasync.photoalbum.zoom.DynamicZoomControl;
import mr.ultrasound.ultrasync.photoalbum.zoom.ImageZoomView;
import mr.ultrasound.ultrasync.photoalbum.zoom.PinchZoomListener;

public class ViewPagerAdapter extends PagerAdapter {
	ArrayList<String> m_imageUrls;
	private Context m_context; 
	private List<Detail> m_pics;
	private int m_Pos;

	public ViewPagerAdapter(List<Detail> pics, int pos, Context context) {
		m_context = context;
		m_pics = pics;
		m_Pos = pos;
	}
	
	public void setCurPos(int pos) {
		m_Pos = pos;
	}
	
	public int getCurPos() {
		return m_Pos;
	}

	@Override
	public int getCount() {
		return (m_pics != null) ? m_pics.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Each page's key object is its view.
		return arg0 == arg1;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ImageZoomView view = (ImageZoomView) object;
		((ViewPager) container).removeView(view);
	    view.cleanup();
	}

	
	/**
	 * Runs for the current page, so an image skipped by instantiateItem is decoded here.
	 */
	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		setCurPos(position);
		ImageZoomView zoomView = (ImageZoomView) object;
		ViewPager.LayoutParams mParams = new ViewPager.LayoutParams();
		mParams.width = ViewPager.LayoutParams.WRAP_CONTENT;
		mParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
		zoomView.setLayoutParams(mParams);
		
		if (zoomView.getInitState() == false) {
			DynamicZoomControl zoomControl = new DynamicZoomControl();
			Detail btResource_path = m_pics.get(position);
			Bitmap bitmap = BitmapFactory.decodeFile(btResource_path.getPath());
			
			PinchZoomListener pinchZoomListener = new PinchZoomListener(m_context);
			pinchZoomListener.setZoomControl(zoomControl);
			zoomView.setZoomState(zoomControl.getZoomState());
			zoomView.setImage(bitmap);
			zoomControl.setAspectQuotient(zoomView.getAspectQuotient());
			zoomView.setOnTouchListener(pinchZoomListener);
			zoomView.setCanScrollHorizontally(pinchZoomListener);
			zoomView.setOnLongClickListener((View.OnLongClickListener) m_context);
			
			// A view that already has a parent returns before initState is set, so its image is
			// decoded again on the next call.
			if(zoomView.getParent() != null)
	            return;
			((ViewPager) container).addView(zoomView, 0);
			zoomView.setInitState(true);
		}

		zoomView.invalidate();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageZoomView zoomView = new ImageZoomView(m_context, null);
		
		// Only load pages near the current position
		if ((-2 <= position - m_Pos) && (position - m_Pos <= 2)) {
			DynamicZoomControl zoomControl = new DynamicZoomControl();
		
			Detail btResource_path = m_pics.get(position);
			Bitmap bitmap = BitmapFactory.decodeFile(btResource_path.getPath());
			
			PinchZoomListener pinchZoomListener = new PinchZoomListener(m_context);
			pinchZoomListener.setZoomControl(zoomControl);
			zoomView.setZoomState(zoomControl.getZoomState());
			zoomView.setImage(bitmap);
			zoomControl.setAspectQuotient(zoomView.getAspectQuotient());
			zoomView.setOnTouchListener(pinchZoomListener);
			zoomView.setCanScrollHorizontally(pinchZoomListener);
			zoomView.setOnLongClickListener((View.OnLongClickListener) m_context);
			
			// Add the zoom view to the ViewPager.
			ViewPager.LayoutParams mParams = new ViewPager.LayoutParams();
			mParams.width = ViewPager.LayoutParams.WRAP_CONTENT;
			mParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
			zoomView.setLayoutParams(mParams);
			
			// Added at index 0 only when the view has no parent yet.
			if(zoomView.getParent() == null)
			((ViewPager) container).addView(zoomView, 0);
			zoomView.setInitState(true);
		}

		zoomView.invalidate();
		return zoomView;
	}

}
