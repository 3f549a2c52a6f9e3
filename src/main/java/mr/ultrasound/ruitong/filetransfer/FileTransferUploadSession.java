/*
 * Holds one exam upload: session ID, patient and exam fields, image paths and two result-file
 * paths, each filled through its own setter.
 */
package mr.ultrasound.ruitong.filetransfer;

import java.util.ArrayList;

//此类封装了一次完整检查相关传输的信息，作为一个用户传输会话，该会话的同一标识信息通过唯一的ID表示
public class FileTransferUploadSession
{
	//会话ID，默认为-1
	public int mSessionId = -1;
	
	public String mPatientId;
	public String mPatientName;
	/**
	 * Age, age unit and gender start at -1, like the session ID, until their setters run.
	 */
	public int mPatientAge = -1;
	public int mPatientAgeUnit = -1;
	public int mPatientGender = -1;
	public String mExamTime;
	public String mExamId;
	
	//实际的图像、视频的路径
	public ArrayList<String> mImgFileList;
	
	//结果文件的本地路径
	public String mBasicInfoPid;
	public String mPrivatePid;
	
	public void setSessionId(int sessionId)
	{
		mSessionId = sessionId;
	}
	
	public void setPatientId(String patientId)
	{
		mPatientId = patientId;
	}
	
	public void setPatientName(String patientName)
	{
		mPatientName = patientName;
	}
	
	public void setPatientAge(int patientAge)
	{
		mPatientAge = patientAge;
	}
	
	public void setPatientAgeUnit(int patientAgeUnit)
	{
		mPatientAgeUnit = patientAgeUnit;
	}
	
	public void setPatientGender(int patientGender)
	{
		mPatientGender = patientGender;
	}
	
	public void setExamTime(String examTime)
	{
		mExamTime = examTime;
	}
	
	public void setExamId(String strExamId)
	{
		mExamId = strExamId;
	}
	
	public void setBasicInfoPidPath(String basicInfoPidPath)
	{
		mBasicInfoPid = basicInfoPidPath;
	}
	
	public void setPrivatePidPath(String privatePidPath)
	{
		mPrivatePid = privatePidPath;
	}
	
	public boolean addImageFile(String strImgFilePath)
	{
		// Appends without checking duplicates; ArrayList.add always returns true, and the list
		// exists because the constructor creates it.
		return mImgFileList.add(strImgFilePath);
	}
	
	public FileTransferUploadSession()
	{
		//实际的图片文件列表
		mImgFileList = new ArrayList<String>(); 
	}
}
