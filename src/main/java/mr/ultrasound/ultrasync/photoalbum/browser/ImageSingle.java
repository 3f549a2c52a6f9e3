/*
 * Shows one album entry at a time, either a frame image in a ViewPager or a video in an
 * IjkVideoView, and hides the other. findViews runs from onActivityCreated: it reads the combined
 * entry list and start index from the hosting ImageBrowserEx, splits entries into frames and the
 * rest, and builds the ViewPagerAdapter over the frames only. Positions passed in from outside
 * index the combined list, so GetActualPos turns them into an index within the entry's own type
 * before the pager or counter uses them. The host activity must implement
 * ViewPager.OnPageChangeListener.
 */
package mr.ultrasound.ultrasync.photoalbum.browser;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.ruitong.widget.media.AndroidMediaController;
import mr.ultrasound.ruitong.widget.media.IjkVideoView;
import mr.ultrasound.ruitong.widget.media.VideoViewConfiguration;
import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.Detail;
import mr.ultrasound.ultrasync.tool.MyThumbnailUtils;
import mr.ultrasound.ultrasync.tool.MyToast;

public class ImageSingle extends Fragment {
	private  ViewPager viewpager;
	private ViewPagerAdapter vpAdapter;
	
	private TextView m_tv;
	private IjkVideoView video_view;
	private int m_CurFrm = 0;
	private int m_CurCin = 0;
	private int m_imageIdx = 0;

	private List<Detail> m_FrmList; //Only for Frame
	private List<Detail> m_CinList; //Only for Cin
	private List<Detail> m_pics_path; //All for Frame/Video

	/**
	 * Counts entries of the same type at or before pos, minus one. With types frame, video, frame,
	 * frame and pos 3, items 0, 2 and 3 match, giving 2.
	 */
	public int GetActualPos(int pos) {
		Detail detail;
		Detail item;
		int actual_pos = 0;
		int i;

		detail = m_pics_path.get(pos);
		for(i=0; i<=pos; i++) {
			item = m_pics_path.get(i);
			if(item.getType() == detail.getType())
				actual_pos ++;
		}
		return actual_pos-1;
	}
	
	public String getVideoPath() {
		return video_view == null ? null : video_view.getVideoPath();
	}
	
	public boolean isPlaying() {
		return video_view == null ? false : video_view.isPlaying();
	}

	public void updateTvView(int pos) {
		// The counter is 1-based over frames only, so actual index 2 of five frames shows "3/5".
		m_tv.setText(String.format("%s/%s", (pos+1), m_FrmList.size()));
	}
	
	/**
	 * For a frame, this only sets the adapter's position and the counter, and setCurIndicator
	 * scrolls the pager. Any other type is played in the video view.
	 */
	public void setCurPos(int pos) {
		m_imageIdx = pos;
		Detail detail = m_pics_path.get(pos);
		int actual_pos = GetActualPos(pos);
		
		if(detail.getType() == MyThumbnailUtils.MyThumbnail_Frame) {
			updateTvView(actual_pos);
			vpAdapter.setCurPos(actual_pos);
			
			viewpager.setVisibility(View.VISIBLE);
			video_view.setVisibility(View.GONE);
			m_tv.setVisibility(View.VISIBLE);
		}
		else {
			// An empty video path shows a toast and leaves the current view visible, though
			// m_imageIdx has already changed.
			if("".equals(detail.getPath())) {
				MyToast.Toast(getActivity(), "the path of video is empty");
				return ;
			}
			
			new VideoViewConfiguration(video_view);
			video_view.setVideoPath(detail.getPath());
			video_view.requestFocus();

			video_view.setVisibility(View.VISIBLE);
			viewpager.setVisibility(View.GONE);
			m_tv.setVisibility(View.GONE);
		}
	}

	public int GetCurPos() {
		return m_imageIdx;
	}
	
	public ViewPagerAdapter getAdapter() {
		return vpAdapter;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.image_single, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViews();
	}

	private void findViews() {
		try {
			viewpager = (ViewPager) getActivity().findViewById(R.id.viewpager);
			video_view = (IjkVideoView) getActivity().findViewById(R.id.video_view);
			video_view.setMediaController(new AndroidMediaController(getActivity(), false));
				
			m_tv = (TextView) getActivity().findViewById(R.id.full_image_indicator);
			
			ImageBrowserEx activity = (ImageBrowserEx)getActivity();
			m_pics_path = activity.getPicsData();
			m_imageIdx = activity.getCurIndicator();
			Detail detail = m_pics_path.get(m_imageIdx);
			int i;
			
			m_FrmList = new ArrayList<Detail>(0);
			m_CinList = new ArrayList<Detail>(0);
			
			// m_CurFrm and m_CurCin record where the start entry falls within its own list, and
			// only m_CurFrm seeds the pager.
			int count = m_pics_path.size();
			int frm_count = 0, cin_count = 0;
			m_CurFrm = 0;
			m_CurCin = 0;
			for(i=0; i<count; i++) {
				Detail item = m_pics_path.get(i);
				if(item.getType() == MyThumbnailUtils.MyThumbnail_Frame) {
					m_FrmList.add(item);
					if(i == m_imageIdx) 
						m_CurFrm = frm_count;
					frm_count ++;
				}
				else {
					m_CinList.add(item);
					if(i == m_imageIdx)
						m_CurCin = cin_count;						
					cin_count ++;
				}
			}
			
			vpAdapter = new ViewPagerAdapter(m_FrmList, m_CurFrm, getActivity());
			viewpager.setAdapter(vpAdapter);
			viewpager.setOnPageChangeListener((ViewPager.OnPageChangeListener)getActivity());
			// ViewPager raises limits below 1 to 1.
			viewpager.setOffscreenPageLimit(0);
			
			if(detail.getType() == MyThumbnailUtils.MyThumbnail_Frame) {
				viewpager.setVisibility(View.VISIBLE);
				video_view.setVisibility(View.GONE);
			}
			else {
				video_view.setVisibility(View.VISIBLE);
				viewpager.setVisibility(View.GONE);
			}

			setCurPos(m_imageIdx);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only frame entries move the pager, and video entries are handled by setCurPos.
	 */
	public void setCurIndicator(int position) { 
		Detail detail = m_pics_path.get(position);
		
		if(detail.getType() == MyThumbnailUtils.MyThumbnail_Frame) {
			int actual_pos = GetActualPos(position);
			viewpager.setCurrentItem(actual_pos);
		}
	}
	
	@Override
    public void onPause() {
        super.onPause();
        if (video_view != null) {
            video_view.pause();
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
}
