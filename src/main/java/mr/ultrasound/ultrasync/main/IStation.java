/*
 * Main activity that holds the patient list and the detail list as two fragments, shows one of
 * them at a time and routes the CmdInterface commands to whichever is visible. A content refresh
 * requested while the activity is paused is recorded in shouldRefresh and replayed from onResume.
 * Deletion goes through a confirmation dialog, after which the view is switched to match the
 * fragment that is still visible.
 */
package mr.ultrasound.ultrasync.main;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import mr.ultrasound.ruitong.filetransfer.PatientExamDataExport;
import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.photoproc.PhotoProc;
import mr.ultrasound.ultrasync.tool.MyBaseActivity;
import mr.ultrasound.ultrasync.tool.MyDialog;

public class IStation extends MyBaseActivity implements CmdInterface {
	/**
	 * True between onResume and onPause; updateContent only refreshes the list while this is set.
	 */
	private boolean isVisible = false;
	private boolean shouldRefresh = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The detail fragment starts with placeholder arguments and is hidden, so the patient list
		// shows first; a state-loss commit avoids an exception if the state was already saved.
		FragmentTransaction tc = getFragmentManager().beginTransaction();
		DetailFragment detail = DetailFragment.newInstance(-1, -1, null);
		tc.replace(R.id.detail_list, detail);
		tc.hide(detail);
		tc.commitAllowingStateLoss();
	}
	
    @Override
    protected void onResume() {
       super.onResume();
       isVisible = true;
       if (shouldRefresh) {
    	   updateContent(-1, CmdInterface.RetrieveStatus.Status_Undef, 0, "");
       }
    }       

    @Override
    protected void onPause() {
       super.onPause();
       isVisible = false;
    }

	@Override
	public void find(View v) {
		PatientFragment patient = (PatientFragment) getFragmentManager().findFragmentById(R.id.patient_list);
		if (patient != null) {
			patient.showKeywordsInputting(v);
		}
	}

	/**
	 * view_type 1 shows the patient list and resets its index to -1; any other value shows the
	 * detail list.
	 */
	public void switchView(int view_type) {
    	FragmentManager fmngr = getFragmentManager();
    	DetailFragment detail = (DetailFragment) fmngr.findFragmentById(R.id.detail_list);
    	PatientFragment patient = (PatientFragment) getFragmentManager().findFragmentById(R.id.patient_list);
        FragmentTransaction ft = fmngr.beginTransaction();

        if (view_type == 1) {
        	patient.updateIndex(-1);
        	ft.show(patient);
            ft.hide(detail);
        } else {
            ft.show(detail);
            ft.hide(patient);
        }

        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commitAllowingStateLoss();
	}

	@Override
	public void delete() {
        View.OnClickListener listener = new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				PatientFragment patient = (PatientFragment) getFragmentManager().findFragmentById(R.id.patient_list);
				if (patient != null && patient.isVisible()) {
					patient.deletePatients();
				}
				DetailFragment patient_detail = (DetailFragment) getFragmentManager().findFragmentById(R.id.detail_list);
				if (patient_detail != null && patient_detail.isVisible()) {
					patient_detail.deleteDetails();
				}

				int i = (patient.isVisible()?1:2);
				if (IStation.this != null) {
					IStation.this.switchView(i);
				}
			}
		};
		MyDialog myDialog = new MyDialog(this, R.style.mydialog, R.layout.mydialog, R.string.delete, R.string.delete_msg, listener);
		myDialog.show();
	}

	@Override
	public void download() {
	}
	
	private String fgphoto_path = null;
	
	@Override
	public void procPhoto() {
		DetailFragment patient_detail = (DetailFragment) getFragmentManager().findFragmentById(R.id.detail_list);
		if (patient_detail != null && patient_detail.isVisible()) {
			fgphoto_path = patient_detail.getUSPhotoPath();
			if (fgphoto_path != null) {
				Intent intent = new Intent(IStation.this, PhotoProc.class);
				intent.putExtra("fgphoto_path", fgphoto_path);
				startActivity(intent);
			}
		}
	}

	@Override
	public void upload() {
		PatientExamDataExport dataExport = new PatientExamDataExport();
		int serialIndex = 1;
		ArrayList<String> src_path = new ArrayList<String>(); 
		ArrayList<String> res_path = new ArrayList<String>();
		String uuid = "900accf8-899c-45c2-a3f2-4f30a6123bef";
		src_path.add("/storage/emulated/0/MedSight/data/PATIENTDATA/20171204/20171204-174802-0000-8788/0248170000888888888788/201712041748020001VAS.PNG");
		res_path.add("/storage/emulated/0/MedSight/data/PATIENTDATA/20171204/20171204-174802-0000-8788/0248170000888888888788/201712041748020001VAS");
		dataExport.exportPatientExamData(serialIndex, 
				                         src_path, 
				                         res_path,
				                         uuid).mSessionId = 99;
	}

	@Override
	public void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg) {
		if (!isVisible) {
			shouldRefresh = true;
			return;
		}

		PatientFragment patient = (PatientFragment) getFragmentManager().findFragmentById(R.id.patient_list);
		if (patient != null) {
			patient.updateContent("", 0, 0);
			shouldRefresh = false;
		}
	}

	@Override
	public void onPermissionChanged(int permission) {
	}

	@Override
	public void onNetDisconnected() {
	}
}
