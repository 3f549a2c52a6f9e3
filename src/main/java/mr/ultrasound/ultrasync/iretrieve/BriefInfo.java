/*
 * Holds the text fields of one exam record together with a failure counter. The constructor and
 * clear both null every text field and zero the counter. retrieveFailed instead fills each text
 * field with a failure message but leaves failedTimes unchanged. The counter is therefore managed
 * separately through setFailedTimes and resetFailedTimes.
 */
package mr.ultrasound.ultrasync.iretrieve;

public class BriefInfo{
    public BriefInfo(){
        failedTimes = 0;
        exam_patid = null;
        exam_name = null;
        exam_sex = null;
        exam_birthday = null;
        exam_time = null;
        exam_description = null;
    }
    public void clear() {
        failedTimes = 0;
        exam_patid = null;
        exam_name = null;
        exam_time = null;
        exam_sex = null;
        exam_birthday = null;
        exam_description = null;
    }
    public void retrieveFailed() {
        this.exam_patid = "retrieve ID failed";
        this.exam_name = "retrieve name failed";
        this.exam_time = "retrieve time failed";
        this.exam_sex = "retrieve sex failed";
        this.exam_birthday = "retrieve birthday failed";
        this.exam_description = "retrieve description failed";
    }

    public void setFailedTimes(int times) {
        failedTimes = times;
    }

    public void resetFailedTimes() {
        failedTimes = 0;
    }

    public String exam_patid;
    public String exam_name;
    public String exam_time;
    public String exam_sex;
    public String exam_birthday;
    public String exam_description;
    /**
     * This field is package-private with no getter, so only code in the same package can read the
     * count.
     */
    int failedTimes = 0;
}
