/*
 * Holds FTP login details, socket server address and port, destination directory and session ID
 * parsed from server JSON.
 */
package mr.ultrasound.ruitong.filetransfer;

//文件传输时所需要的数据，这些数据由服务器进行动态分配
public class FileTransferData
{
	int mFtpPort;
	String mFtpServerAddr;
	String mFtpUserName;
	String mFtpPassword;
	
	String mServerAddr;
	int mServerPort;
	String mDestDir;
	
	int mSessionId;
	
	public FileTransferData()
	{
		
	}
}
