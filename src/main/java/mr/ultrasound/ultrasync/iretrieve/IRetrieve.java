/*
 * An activity that hosts the patient-list and patient-detail fragments and shows only one of them
 * at a time. It forwards commands and server events to the list fragment when that fragment is
 * found. On resume it starts the list's task again whenever the server address has changed since
 * the last start.
 */
package mr.ultrasound.ultrasync.iretrieve;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.CmdInterface;
import mr.ultrasound.ultrasync.main.ServerMng;
import mr.ultrasound.ultrasync.tool.MyBaseActivity;
import mr.ultrasound.ultrasync.tool.MyDialog;

public class IRetrieve extends MyBaseActivity implements CmdInterface {
	private String iretrieveIp = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iretrieve);

		// Opens with the list shown and the detail hidden.
		switchView(1);
	}

	@Override
	protected void onResume() {
		BriefPatientList patient_list = (BriefPatientList) getFragmentManager().findFragmentById(R.id.briefpatient_list);
		// iretrieveIp is empty until the first start, so the first resume with the list fragment
		// present always starts the task; after that, only a changed address does. If getIp
		// returns an empty string, the field stays empty and every resume starts the task.
		if (patient_list != null &&	(iretrieveIp.isEmpty() || !iretrieveIp.equals(ServerMng.getIp()))) {
				patient_list.startTask();
			iretrieveIp = ServerMng.getIp();
		}
		super.onResume();
	}

	public void find(View v) {
		BriefPatientList patient = (BriefPatientList) getFragmentManager().findFragmentById(R.id.briefpatient_list);
		if (patient != null)
			patient.showKeywordsInputting(v);
	}

	public void download() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BriefPatientList patient = (BriefPatientList) getFragmentManager().findFragmentById(R.id.briefpatient_list);
				if (patient != null)
					patient.downloadPatients();
			}
		};

		// The dialog only calls the listener on confirmation; downloadPatients runs there, not
		// here.
		MyDialog myDialog = new MyDialog(IRetrieve.this,R.style.mydialog, R.layout.mydialog, R.string.download, R.string.download_msg, listener);
		myDialog.show();
	}

	public void delete() {
	}

	public void procPhoto() {
	}

	public void upload() {
	}

	public void updateContent(int series_index, RetrieveStatus status,
			int progress, String key) {
		BriefPatientList patient = (BriefPatientList) getFragmentManager().findFragmentById(R.id.briefpatient_list);
		if (patient != null)
		patient.updateContent(series_index, status, progress, key);
	}

	public void onNetDisconnected() {
		BriefPatientList patient = (BriefPatientList) getFragmentManager().findFragmentById(R.id.briefpatient_list);
		if (patient != null)
		patient.onNetDisconnected();
	}

	@Override
	public void onPermissionChanged(int permission) {
		// Bitmask test: the list is told only when the new permission set lacks the REMOTE_PATIENT
		// bit; a grant is ignored.
		final int REMOTE_PATIENT_PER = PERMISSION.REMOTE_PATIENT.value();
		if((REMOTE_PATIENT_PER & permission) == 0) {
			BriefPatientList patient = (BriefPatientList) getFragmentManager().findFragmentById(R.id.briefpatient_list);
			if (patient != null)
				patient.onPermissionChanged();
		}
	}

	public void switchView(int view_type) {
		FragmentManager fmngr = getFragmentManager();  
		DetailedPatient detail = (DetailedPatient) fmngr.findFragmentById(R.id.detailedpatient);
		BriefPatientList patient = (BriefPatientList) getFragmentManager().findFragmentById(R.id.briefpatient_list);
        FragmentTransaction ft = fmngr.beginTransaction();  
		// 1 shows the list; any other value shows the detail.
		if (view_type == 1) {
			ft.show(patient);
			ft.hide(detail);
		} else {
			ft.show(detail);
			ft.hide(patient);
		}
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);  
        // commitAllowingStateLoss lets the swap happen even after the activity state has been
        // saved, at the cost of losing it if that state is restored.
        ft.commitAllowingStateLoss(); 
	}
}
