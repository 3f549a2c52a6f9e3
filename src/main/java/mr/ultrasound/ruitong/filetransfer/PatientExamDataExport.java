/*
 * Declares one native method returning a FileTransferUploadSession built from an index, two lists
 * and a path.
 */
package mr.ultrasound.ruitong.filetransfer;

import java.util.ArrayList;

//导出病人检查数据，供后续进行病人、图像传送使用
//导出病人检查，并反馈检查索引号信息

public class PatientExamDataExport
{
	public native FileTransferUploadSession exportPatientExamData(int nIndex,ArrayList<String> imageList,ArrayList<String> patientInfo,String patientPath);
}
