/*
 * Tracks one patient entry's download state, loaded flag, checked flag and series index. Its
 * BriefInfo is held through a SoftReference, so the garbage collector may reclaim it under memory
 * pressure, and any infoRef.get() can return null. clear empties the referenced info if it is
 * still present and then drops the reference. The download state can be set either from an enum
 * constant or from its integer code, which is mapped through DownloadStatus.valueOf.
 */
package mr.ultrasound.ultrasync.iretrieve;

import java.lang.ref.SoftReference;

public class BriefPatient {

    public enum DownloadStatus {
        Init(-1),               //non-download
        Success(0),             //download success
        Failed(1),              //download failed
        Retrieving(2),          //retrieving
        Canceled(3),
        Wait(4),
        Status_Undef(100);      //undefined state

        private int value = -1;

        private DownloadStatus(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Maps integer codes back to constants, and any code not listed, such as 7, becomes
         * Status_Undef. Because it takes an int, it does not replace the generated
         * valueOf(String).
         */
        public static DownloadStatus valueOf(int value) {
            switch (value) {
                case -1:
                    return Init;
                case 0:
                    return Success;
                case 1:
                    return Failed;
                case 2:
                    return Retrieving;
                case 3:
                    return Canceled;
                case 4:
                    return Wait;
                default:
                    return Status_Undef;
            }
        }
    }

    public BriefPatient() {
        if (infoRef != null) {
            infoRef.clear();
            infoRef = null;
        }
    }

    public void clear() {
        if (infoRef != null) {
            // The referent may already have been collected, so info can be null here. Clearing it
            // wipes the same BriefInfo object for any other code that holds it.
            BriefInfo info = infoRef.get();
            if (info != null) {
                info.clear();
            }
            infoRef.clear();
            infoRef = null;
        }
    }

    public SoftReference<BriefInfo> infoRef;
    public DownloadStatus GetDownloadState() {
        return download_state;
    }

    public void SetDownloadState(DownloadStatus n_state) {
        this.download_state = n_state;
    }

    public void SetDownloadState(int n_state) {
        this.download_state = DownloadStatus.valueOf(n_state);
    }

    private boolean isLoaded = false;
    /**
     * The index starts at -1 until setExam_seriesIndex is called.
     */
    private int exam_seriesIndex = -1;
    private boolean isChecked = false;
    private DownloadStatus download_state = DownloadStatus.Init;

    /**
     * Only the loaded flag is guarded by the instance lock, and the other accessors are
     * unsynchronized.
     */
    public synchronized boolean isLoaded() {
        return isLoaded;
    }

    public synchronized void setLoaded(boolean loaded) {
        this.isLoaded = loaded;
    }

    public int getExam_seriesIndex() {
        return exam_seriesIndex;
    }

    public void setExam_seriesIndex(int exam_seriesIndex) {
        this.exam_seriesIndex = exam_seriesIndex;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
