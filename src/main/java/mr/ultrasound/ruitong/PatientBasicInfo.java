/*
 * Holds six patient exam text fields; each is null after construction and is set back to null by
 * clear().
 */
package mr.ultrasound.ruitong;

public class PatientBasicInfo{

	String exam_patid;
	String exam_name;
	String exam_type;
	String exam_sex;
	String exam_age;
	String exam_time;
	
	PatientBasicInfo() {
		exam_patid = null;
		exam_name = null;
		exam_type = null;
		exam_time = null;
		exam_sex = null;
		exam_age = null;
	}
	
	public void clear() {
		exam_patid = null;
		exam_name = null;
		exam_type = null;
		exam_time = null;
		exam_sex = null;
		exam_age = null;
	}
}
