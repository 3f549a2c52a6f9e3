package mr.ultrasound.ultrasync.main;

/**
 * Callbacks that report whether each stage (find, download, processing, delete, upload) succeeded.
 */
public interface UpdateInterface 
{
    void updateFindStatus(boolean been_found);
	void updateDownloadStatus(boolean been_downloaded);
	void updateProcStatus(boolean been_proced);
	void updateDeleteStatus(boolean been_deleted);
	void updateUploadStatus(boolean been_uploaded);
}
