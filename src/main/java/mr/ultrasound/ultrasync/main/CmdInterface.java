/*
 * Declares the commands an activity answers (upload, download, find, photo processing, delete),
 * the retrieval status reported back per series through updateContent, and client permission bits.
 * Each nested enum maps its codes both ways, and unknown codes fall back to a fixed default value.
 */
package mr.ultrasound.ultrasync.main;

import android.view.View;

public interface CmdInterface {

	public void onNetDisconnected();
	
	public void upload();

	public void download();

	public void find(View v);

	public void procPhoto();

	public void delete();

	// retrieve status
	enum RetrieveStatus {
		Success(0),
		Failed(1),
		Retrieving(2),
		Canceled(3),
		Waiting(4),
		Status_Undef(100);
		
		private int value = 0;
		private RetrieveStatus(int value) {
			this.value = value;
		}
		public int value() {
			return this.value;
		}
		/**
		 * Any code outside 0 to 4 maps to Status_Undef, including 100, the value that Status_Undef
		 * itself carries.
		 */
		public static RetrieveStatus valueOf(int value) {
			RetrieveStatus rs = RetrieveStatus.Status_Undef;
			switch (value) {
			case 0:
				rs = RetrieveStatus.Success;
				break;
			case 1:
				rs = RetrieveStatus.Failed;
				break;
			case 2:
				rs = RetrieveStatus.Retrieving;
				break;
			case 3:
				rs = RetrieveStatus.Canceled;
				break;
			case 4:
				rs = RetrieveStatus.Waiting;
				break;
			}
			return rs;
		}
		/**
		 * Accepts only the five real states; 100 is rejected even though Status_Undef carries it.
		 */
		public static boolean IsValidValue(int value) {
			return (value >= 0 && value <= 4);
		}
	}
	
	// client permission to our system
	enum PERMISSION {
		REMOTE_PATIENT(0x00000001),
		REMOTE_SCANHELPER(0x00000002),
		REMOTE_CONTROL(0x00000004),
		ALL_PERMISSION(0x0fffffff);	// can't be greater than 0x7fffffff, due to 'int' type of java app
		
		private int value = 0;
		private PERMISSION(int value) {
			this.value = value;
		}
		public int value() {
			return this.value;
		}
		/**
		 * Only single-bit codes are matched, and anything else falls back to ALL_PERMISSION; for
		 * example valueOf(3), patient plus scan helper, returns ALL_PERMISSION.
		 */
		public static PERMISSION valueOf(int value) {
			PERMISSION ps = PERMISSION.ALL_PERMISSION;
			switch (value) {
			case 0x00000001:
				ps = PERMISSION.REMOTE_PATIENT;
				break;
			case 0x00000002:
				ps = PERMISSION.REMOTE_SCANHELPER;
				break;
			case 0x00000004:
				ps = PERMISSION.REMOTE_CONTROL;
				break;
			}
			return ps;
		}
	}
	
	public void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg);

	public void onPermissionChanged(int permission);
}
