/*
 * A list fragment of thumbnails that drives the ImageSingle fragment found under R.id.image_pager.
 * initData must run before the activity is created, because onActivityCreated builds the
 * ImageListAdapter from the stored list and position. A click marks the row selected and tells
 * ImageSingle to show that entry. Pause and resume toggle the adapter's busy flag, and destroy
 * stops its worker thread.
 */
package mr.ultrasound.ultrasync.photoalbum.browser;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.Detail;
import mr.ultrasound.ultrasync.tool.MyThumbnailUtils;

public class ImageList extends ListFragment {
	private List<Detail> bmpList = new ArrayList<Detail>();
	private ListView image_listview;

	private ImageListAdapter imageListAdapter;
	private int m_CurPos;

	public void initData(List<Detail> list_data, int pos) {
		bmpList = list_data;
		m_CurPos = pos;
	}

	private void setBusy(boolean busy) {
		imageListAdapter.setBusy(busy);

		// The list is redrawn only when leaving the busy state.
		if (busy == false) {
			imageListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.image_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initAdapter();
		initCtrl();
	}

	private void initAdapter() {
		imageListAdapter = new ImageListAdapter(getActivity(), bmpList, m_CurPos);
	}

	private void initCtrl() {
		image_listview = getListView();
		setListAdapter(imageListAdapter);
		imageListAdapter.setListView(image_listview);

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().requestFocus();

		imageListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Detail detail = (Detail)imageListAdapter.getItem(position);
		
		// Clicking the frame row that is already selected does nothing. Clicking any row whose
		// path is the video ImageSingle is playing also does nothing, so playback is not
		// restarted.
		if((detail.getType() == MyThumbnailUtils.MyThumbnail_Frame) && imageListAdapter.getSelectItem() == position)
			return;
		else {
			ImageSingle image_single = (ImageSingle) getFragmentManager().findFragmentById(R.id.image_pager);
			String path = image_single.getVideoPath();
			if((path != null) && (path.equals(detail.getPath())) && image_single.isPlaying() == true)
				return;
		}
		imageListAdapter.setSelectItem(position);
		imageListAdapter.notifyDataSetChanged();

		refreshSingleImage(position);
	}

	/**
	 * Negative positions are ignored. setCurIndicator moves the pager to a frame, and setCurPos
	 * switches between pager and video.
	 */
	private void refreshSingleImage(int pos) {
		if(pos < 0)
			return;
		
		ImageSingle image_single = (ImageSingle) getFragmentManager().findFragmentById(R.id.image_pager);
		image_single.setCurIndicator(pos);
		image_single.setCurPos(pos);
	}

	@Override
	public void onPause() {
		setBusy(true);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		setBusy(false);
		// m_CurPos is set only by initData, so each resume shows the starting entry again.
		refreshSingleImage(m_CurPos);
		
	}
	
	@Override
	public void onDestroy() {
		// Quitting the HandlerThread's looper drops thumbnail loads that are still queued.
		imageListAdapter.quitWorkThread();
		super.onDestroy();
	}

	public void setSelectedPos(int pos) {
		imageListAdapter.setSelectItem(pos);
		imageListAdapter.notifyDataSetChanged();
	}
}
