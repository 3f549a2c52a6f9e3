package mr.ultrasound.ultrasync.photoalbum.browser;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.Detail;
import mr.ultrasound.ultrasync.tool.MyThumbnailUtils;

/**
 * Image browser: the ImageList thumbnails beside the ImageSingle viewer (id image_pager). The
 * intent carries the Detail list under LIST_DATA and the index of the entry to open as "pos".
 * Turning a page of the frame pager selects that frame in the list and in the indicator.
 */
public class ImageBrowserEx extends Activity implements ViewPager.OnPageChangeListener,
		View.OnLongClickListener {
	public static final String LIST_DATA = "list_data";
	private static final String POSITION = "pos";

	private List<Detail> m_pics;
	private int m_CurIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<Detail> list = getIntent().getParcelableArrayListExtra(LIST_DATA);
		m_pics = (list != null) ? list : new ArrayList<Detail>();
		m_CurIndicator = getIntent().getIntExtra(POSITION, 0);

		setContentView(R.layout.image_browser);
		// The fragments of the layout reach onActivityCreated after onCreate returns.
		ImageList image_list = (ImageList) getFragmentManager().findFragmentById(R.id.image_list);
		image_list.initData(m_pics, m_CurIndicator);
	}

	public List<Detail> getPicsData() {
		return m_pics;
	}

	public int getCurIndicator() {
		return m_CurIndicator;
	}

	/**
	 * Index in the combined list of the frame-th frame, -1 when there is none.
	 */
	private int getListPos(int frame) {
		for (int i = 0; i < m_pics.size(); i++) {
			if (m_pics.get(i).getType() == MyThumbnailUtils.MyThumbnail_Frame && frame-- == 0)
				return i;
		}
		return -1;
	}

	@Override
	public void onPageSelected(int position) {
		int pos = getListPos(position);
		if (pos < 0)
			return;
		ImageSingle image_single = (ImageSingle) getFragmentManager().findFragmentById(R.id.image_pager);
		ImageList image_list = (ImageList) getFragmentManager().findFragmentById(R.id.image_list);
		image_single.setCurPos(pos);
		image_list.setSelectedPos(pos);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * A long press on a page does nothing more than the pages' touch handling.
	 */
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
}
