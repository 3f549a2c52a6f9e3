package mr.ultrasound.ruitong.exammanager;

import java.util.ArrayList;

import mr.ultrasound.ruitong.PatientBasicInfo;

//此类中的Native方法，用于直接对底层的病人检查数据进行操作
public class NativePatientExamManager
{
	//函数功能：根据病人检查库中的检查索引域删除检查
	public native boolean deleteExam(int examIndex);
	
	/**
	函数功能：根据病人检查的索引以及具体的文件名删除指定文件
	**/
	public native boolean deleteExamFile(int examIndex,String FileName);
	
	
	//函数功能：根据病人检查索引号获取该次检查包含的文件列表
	/**
	参数说明：
	examIndex：检查索引号，用于区分一次检查
	
	返回参数：
	该次检查包含的文件信息字符串列表
	**/
	public native ArrayList<String> getExamFilesList(int examIndex);
	
	//函数功能：根据检索条件获取检查索引号，调用此函数可以满足根据病人信息及检查时间进行检查索引号的获取
	
	/**
	函数说明：
	patientInfo、examTime：分别是进行病人检查索引搜索所依据的主要参数
	startIndex、indexAmount：在patientInfo及examTime限制条件下进行范围搜索，
	其中的startIndex代表搜索的起始位置，indexAmount代表搜索后需要有多少个检查索引号返回
	**/
	
	public native int[] getExamIndexList(String patientInfo,String examTime,int startIndex,int indexAmount);
	
	//获取病人基本信息
	
	public native PatientBasicInfo getPatientInfo(int examIndex);
}
