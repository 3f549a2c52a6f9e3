/*
 * A fragment that shows the selected exam in two panels: a detailed panel and a compact remote
 * summary. Its views are looked up in the hosting activity once the activity exists. updateContent
 * either blanks the summary and hides the detailed panel, or fills both from a BriefInfo. Tapping
 * the summary asks the IRetrieve activity to switch back to the list.
 */
package mr.ultrasound.ultrasync.iretrieve;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import mr.ultrasound.ultrasync.R;

public class DetailedPatient extends Fragment {
	private int pos = -1;
	private LinearLayout detailed_info;

	private TextView display_patid;
	private TextView display_patname;
	private TextView display_patsex;
	private TextView display_patbirthday;
	private TextView display_examtime;
	private TextView display_examdescription;

	private LinearLayout remote_patient_info_layout;
	private TextView remote_exam_patid;
	private TextView remote_exam_name;
	private TextView remote_exam_sex;
	private TextView remote_exam_age;
	private TextView remote_exam_time;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.detailedpatient, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		findViews();
	}

	/**
	 * The lookups go through the activity rather than this fragment's root view, which is why they
	 * run in onActivityCreated, after both layouts exist.
	 */
	private void findViews() {
		detailed_info = (LinearLayout) getActivity().findViewById(
				R.id.detailed_info);

		display_patid = (TextView) getActivity().findViewById(
				R.id.display_patid);
		display_patname = (TextView) getActivity().findViewById(
				R.id.display_patname);
		display_patsex = (TextView) getActivity().findViewById(
				R.id.display_patsex);
		display_patbirthday = (TextView) getActivity().findViewById(
				R.id.display_patbirthday);
		display_examtime = (TextView) getActivity().findViewById(
				R.id.display_examtime);
		display_examdescription = (TextView) getActivity().findViewById(
				R.id.display_examdescription);

		remote_exam_patid = (TextView) getActivity().findViewById(
				R.id.remote_exam_patid);
		remote_exam_name = (TextView) getActivity().findViewById(
				R.id.remote_exam_name);
		remote_exam_sex = (TextView) getActivity().findViewById(
				R.id.remote_exam_sex);
		remote_exam_age = (TextView) getActivity().findViewById(
				R.id.remote_exam_age);
		remote_exam_time = (TextView) getActivity().findViewById(
				R.id.remote_exam_time);

		remote_patient_info_layout = (LinearLayout) getActivity()
				.findViewById(R.id.remote_patient_info_layout);
		remote_patient_info_layout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// getActivity returns null once the fragment is detached, so the view
						// switch is skipped then; view type 1 shows the patient list.
						IRetrieve p_active = (IRetrieve) getActivity();
						if (p_active != null) {
							p_active.switchView(1);
						}
					}
				});
	}

	/**
	 * pos holds the last index shown; calling again with the same index does nothing even if info
	 * differs. info must be non-null whenever index is not -1 and differs from pos.
	 */
	public void updateContent(int index, BriefInfo info) {
		if(index == -1) {
			pos = -1;
			detailed_info.setVisibility(View.GONE);
			// Index -1 keeps the summary visible but with blank fields, and hides the detailed
			// panel.
			remote_patient_info_layout.setVisibility(View.VISIBLE); 
			remote_exam_patid.setText("");
			remote_exam_name.setText("");
			remote_exam_sex.setText("");
			remote_exam_age.setText("");
			remote_exam_time.setText("");	
		} else if (pos != index) {
			pos = index;
			detailed_info.setVisibility(View.VISIBLE);
			remote_patient_info_layout.setVisibility(View.VISIBLE);

			display_patid.setText(info.exam_patid);
			display_patname.setText(info.exam_name);
			display_patsex.setText(info.exam_sex);
			display_patbirthday.setText(info.exam_birthday);
			display_examtime.setText(info.exam_time);
			display_examdescription.setText(info.exam_description);
	
			remote_exam_patid.setText(info.exam_patid);
			remote_exam_name.setText(info.exam_name);
			remote_exam_sex.setText(info.exam_sex);
			remote_exam_age.setText(info.exam_birthday);
			remote_exam_time.setText(info.exam_time);
		} 
	}
}
