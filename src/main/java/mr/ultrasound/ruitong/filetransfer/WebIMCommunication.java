/*
 * Handles the server's JSON replies and prepares selected files for sending. getConversationList
 * and getConversationListData turn a conversation-list reply into titles for display, keeping full
 * entries so getConversationId can look them up by row. ParseFileTransferData stores FTP and
 * socket details in mTransferData and starts one FileTransferCommunicationThread with this object
 * as its callback. BeginToSendExam first runs CreateTransferResources, which builds a directory
 * per file holding a marker file, a full-size JPEG frame and a 200-pixel-wide thumbnail. It parses
 * the transfer data only if at least one file succeeded.
 */
package mr.ultrasound.ruitong.filetransfer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mr.ultrasound.ruitong.RuitongActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//通讯服务类，此类与服务端连接，并进行信息交互，HTTP服务负责登录认证、会话列表获取、创建会话等业务，
// socket服务负责数据发送
public class WebIMCommunication implements FileTransferCommunicationInterface
{
	/**
	 * Created by the first ParseFileTransferData that gets through all keys, and reused
	 * afterwards.
	 */
	private FileTransferCommunicationThread fileTransferCommunicationThread;
	
	//返回的会话集合——全量数据，此数据在获取到数据后完全进行赋值
	private List<Conversation> mConversationFullData = new ArrayList<Conversation>();
	
	//实际的图像资源、结果资源的地址列表
	private ArrayList<String> mSrcPahts;
	/**
	 * mSrcPahts and mResPaths grow in step, one pair per file CreateTransferResources finishes,
	 * and nothing here clears them, so they accumulate across calls.
	 */
	private ArrayList<String> mResPaths;
	//文件传输所需的基本信息
	private FileTransferData mTransferData;
	
	//静态图像资源类型
	private final int TYPE_URF = 0;
	   
	//动态视频资源类型
	private final int TYPE_URC = 1;
	
	public WebIMCommunication()
	{
		fileTransferCommunicationThread = null;
	    
	    mSrcPahts = new ArrayList<String>();
	    mResPaths = new ArrayList<String>();
	    
	    mTransferData = new FileTransferData();
	}
	
	public void getConversationList(String strData)
	{
		try {
			JSONObject jsonObject = new JSONObject(strData);
			
			int state = jsonObject.getInt("state");
			// State 1 opens the login dialog, 0 shows the list and any other value does nothing;
			// bad JSON or a missing key is only printed.
			if (1 == state)  //未登录状态
			{
				RuitongActivity.ruitongActivity.showLoginDialog();
			}
			else if(0== state)  //已经登录
			{
				JSONArray jsonArray= jsonObject.getJSONArray("conversation_list");
				
				//显示会话列表信息
				RuitongActivity.ruitongActivity.showConversationList(jsonArray);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//服务端返回的数据中带有以下参数：
	
	/*FtpServerIP: Ftp服务器IP地址 
	FtpPort: Ftp服务器服务的端口号 
	FtpUserName: Ftp登录用户名 
	FtpPassword: Ftp登录密码 
	ServerIP: 本客户端将要连接的单次传输数据的服务器的IP地址 
	ServerPort: 本客户端将要连接的单次传输数据的服务器的服务端口号 
	DestDir：将本客户端传递的基本信息数据应该存储在服务器上的什么位置 
	SessionId: 会话ID
	*/
	
	public void ParseFileTransferData(String strData)
	{
		try {
			// Fields are assigned in order and a missing key throws JSONException, leaving earlier
			// fields overwritten and, on a first call, no thread started.
			JSONObject jsonObject = new JSONObject(strData);
					    
			//FTP地址信息
			mTransferData.mFtpServerAddr = jsonObject.getString("FtpServerIP");
			mTransferData.mFtpPort = jsonObject.getInt("FtpPort");
			mTransferData.mFtpUserName = jsonObject.getString("FtpUserName");;
			mTransferData.mFtpPassword = jsonObject.getString("FtpPassword");;
			
			//socket地址信息
			mTransferData.mServerAddr = jsonObject.getString("ServerIP");
			mTransferData.mServerPort = jsonObject.getInt("ServerPort");;
			mTransferData.mDestDir = jsonObject.getString("DestDir");
			
			//会话ID信息
			mTransferData.mSessionId = jsonObject.getInt("SessionId");
			
			//实例化网络通信类
			if(null==fileTransferCommunicationThread)
			{
				// The thread takes the address and port now, so later calls that change
				// mTransferData do not redirect a thread already running.
				fileTransferCommunicationThread = new FileTransferCommunicationThread(mTransferData.mServerAddr,mTransferData.mServerPort);
				
				//注册回调函数
				fileTransferCommunicationThread.setFileTransferInterface(this);
				
				//启动通信服务
				fileTransferCommunicationThread.start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<String> getConversationListData(JSONArray jsonArray)
	{	
		// Cleared first so positions in the returned titles match positions in
		// mConversationFullData.
		mConversationFullData.clear();
		
		List<String> listData = new ArrayList<String>();
		for(int index = 0; index< jsonArray.length(); ++index)
        {
			try 
			{
				JSONObject entry = (JSONObject) jsonArray.get(index);
				
				//生成对应的列表项数据
				Conversation conversation = new Conversation();
				
				conversation.isSingleChat = entry.getInt("is_single_chat");
				conversation.chatID = entry.getString("id");
				conversation.chatTitle = entry.getString("subject");
				
				// An entry is stored only after all three reads succeed, and its title is added
				// right after, so a malformed entry is skipped in both lists and rows stay
				// aligned.
				mConversationFullData.add(conversation);
				
				listData.add(conversation.chatTitle);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
		
		return listData;
	}
	
	//参数positon = ListView中的行号
	public String getConversationId(int position)
	{
		// Rows past the end give an empty string; position must not be negative.
		if(position<mConversationFullData.size())
		{
			return mConversationFullData.get(position).chatID;
		}
		return "";
	}
	
	//输入参数是包含此次发送的会诊集会话ID号信息、序列号信息、标题信息的字符串
	public void BeginToSendExam(String jsData,int serialIndex,ArrayList<String> selectedImgPaths)
	{
		//创建传输资源
		boolean bCreationSuccess = CreateTransferResources(selectedImgPaths);		
		// The transfer data is parsed, and the thread started, only when at least one selected
		// file produced resources.
		if(bCreationSuccess)
		{
			//首先进行初始化配置文件的解析操作
			ParseFileTransferData(jsData);		
		}
		
		//病人检查数据导出
		PatientExamDataExport exporter = new PatientExamDataExport();
		
		//创建临时凭证
		String strCredential = UUID.randomUUID().toString();
	}
	
	//将用户指定的检索结果创建为传输资源
	public boolean CreateTransferResources(ArrayList<String> selectedImgPaths)
	{
		// Set true when a file reaches the end of the loop body; files skipped by continue leave
		// it unchanged, so an empty list or all failures return false.
		boolean createSuccess = false;
		
		//选中的图像列表集合
		for(int index = 0; index<selectedImgPaths.size(); ++index)
		{
			String itemFullPath = selectedImgPaths.get(index);
			
			if(!fileisExists(itemFullPath))
			{
				//源文件不存在则忽略此文件
				continue;
			}
			
		    //得到每一个文件的文件名，这里获取到的文件名是带有后缀名信息的
			//根据后缀名判断所要导入的文件类型
			int fileType = -1;
			String itemPath = "";
			// Each path must contain a '.', since without one the substring below throws; e.g.
			// /sdcard/a/img01.png gives suffix png, TYPE_URF, directory /sdcard/a/img01 and marker
			// /sdcard/a/img01.URF.
			String fileSuffix = itemFullPath.substring(itemFullPath.lastIndexOf(".")+1);
			// Only these four exact spellings count as still images; any other suffix, such as Png
			// or avi, takes the video path.
			if(fileSuffix.equals("PNG") || fileSuffix.equals("png") || fileSuffix.equals("JPG") || fileSuffix.equals("jpg"))
			{
				fileType = TYPE_URF;
			}
			else 
			{
				fileType = TYPE_URC;
			}
			
		    //得到用来创建资源文件的目录信息
			String fileNameNoSuffixPath = itemFullPath.substring(0,itemFullPath.lastIndexOf("."));//把.png/.mpg(.avi)去掉，得到文件名
			
		    //依据此文件名创建一个目录
		    File tempDir = new File(fileNameNoSuffixPath);
		    if(!tempDir.exists())
		    {
		    	tempDir.mkdirs();
		    }
		    
		    String itemFileName = "";
		    String itemFilePath = "";
		    if(TYPE_URF==fileType)
		    {
		    	//URF文件
		    	itemFileName = "urf file!";
		    	itemFilePath = fileNameNoSuffixPath + ".URF";
		    }
		    else
		    {
		    	//URC文件
		    	itemFileName = "urc file!";
		    	itemFilePath = fileNameNoSuffixPath + ".URC";
		    }
		    //写入URF/URC文件
		    if(!fileisExists(itemFilePath))
		    {
				// The marker is written only when absent; if it cannot be created or written the
				// file is skipped and left out of both lists.
				try (FileOutputStream fOut = new FileOutputStream(itemFilePath))
				{
					byte[] itemBytes = itemFileName.getBytes("UTF-8");
					fOut.write(itemBytes);
				} catch (FileNotFoundException e) 
				{
					e.printStackTrace();
					
					//创建文件失败，继续下一个文件的算法处理
					continue;
				} catch (IOException e) 
				{
					e.printStackTrace();
					
					//写文件失败，继续下一个文件的算法处理
					continue;
				}
		    }
		    
		    String thumbnailPath = fileNameNoSuffixPath + "/" + "thumbnail.png";

		    //$一般图像资源创建过程，静态图像处理
		    if(TYPE_URF==fileType)
		    {
		    	String singleFramePath = fileNameNoSuffixPath + "/" + "SingleFrame.jpg";
			    // The whole still-image step, thumbnail included, runs only when SingleFrame.jpg
			    // is absent, so an existing frame leaves a missing thumbnail missing.
			    if(!fileisExists(singleFramePath))
			    {
			    	//由原数据源生成缩略图
			    	Bitmap bitmap_source = BitmapFactory.decodeFile(itemFullPath);
			    	// An image that cannot be decoded skips the file entirely.
			    	if(null==bitmap_source)
			    	{
			    		//源文件无法解码，继续下一个文件的算法处理
			    		continue;
			    	}
					// Width is fixed at 200 and height scaled with integer division, e.g. 800x600
					// gives 200x150.
					Bitmap bitmap_thumb  = Bitmap.createScaledBitmap (bitmap_source, 200, (bitmap_source.getHeight()*200/bitmap_source.getWidth()), true);
				    
					//由源数据图生成单帧图
				    File tmpJpgFile = new File(singleFramePath);
				    if (!tmpJpgFile.getParentFile().exists()){
				    	tmpJpgFile.getParentFile().mkdirs();
				    }
				    
				    
				    try {
				    	tmpJpgFile.createNewFile();
				    	FileOutputStream out2 = new FileOutputStream(tmpJpgFile);
						try {
							bitmap_source.compress(Bitmap.CompressFormat.JPEG, 100, out2);
							out2.flush();
						} finally {
						    out2.close();
						}
					} catch (IOException e) {
						// A failed frame write is only printed; the thumbnail and list entries
						// still follow.
						e.printStackTrace();
					}
				    
				    //进行缩略图操作
				    if(!fileisExists(thumbnailPath))
				    {
				    	File pngFile = new File(thumbnailPath);
					    try (FileOutputStream out3 = new FileOutputStream(pngFile)) {
							bitmap_thumb.compress(Bitmap.CompressFormat.PNG, 100, out3);//将要保存图片的路径
						    out3.flush();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
				    }

			    }
		    }
		    else if(TYPE_URC==fileType) //视频资源创建
		    {
		    	//单帧图的本地路径
			    String devicePosterPath = fileNameNoSuffixPath + "/" + "DevicePoster.jpg";
			    // Skipped when DevicePoster.jpg exists; otherwise the source is copied once as
			    // DeviceVideo.avi next to the poster and thumbnail.
			    if(!fileisExists(devicePosterPath))
			    {
				    //#.AVI文件拷贝
				    itemPath = fileNameNoSuffixPath + "/" + "DeviceVideo.avi";//重命名视频文件
				    if(!fileisExists(itemPath))
				    {
				    	copyFile(itemFullPath,itemPath);
				    }
				    
				    //视频抓拍
				    Bitmap frame,bitmap;
					// A null frame skips the file and leaves it out of both lists.
					frame = ThumbnailUtils.createVideoThumbnail(itemFullPath, MediaStore.Video.Thumbnails.MINI_KIND);//视频类型
					if(null==frame)
					{
						//无法抓拍视频帧，继续下一个文件的算法处理
						continue;
					}
					//源图之后还要保存为单帧图，因此不能回收
					bitmap = ThumbnailUtils.extractThumbnail(frame, (200), (frame.getHeight()*200/frame.getWidth()));
					
					//创建JPG格式的单帧图
					if(!fileisExists(devicePosterPath))
					{
						File tmpJpgFile = new File(devicePosterPath);
					    try (FileOutputStream fileOutputStream = new FileOutputStream(tmpJpgFile)) {//文件路径
							// The full frame becomes the poster, and the 200-wide copy from
							// extractThumbnail becomes the thumbnail.
							frame.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);//将要保存图片的路径
							fileOutputStream.flush();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					//此处进行缩略图的创建
					if(!fileisExists(thumbnailPath))//创建缩略图
				    {
				    	File pngFile = new File(thumbnailPath);
					    try (FileOutputStream out3 = new FileOutputStream(pngFile)) {//文件路径
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, out3);//将要保存图片的路径
						    out3.flush();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
				    }
					   
			    }
		    }
		    
		    //实际的图像资源地址列表（视频文件使用大写后缀的路径）
		    if(itemFullPath.contains(".avi") || itemFullPath.contains(".AVI"))
		    {
		    	// contains matches anywhere in the path; /x/clip.avi is recorded as /x/clip.AVI,
		    	// mp4 files likewise get .MP4, and other paths are kept unchanged.
		    	mSrcPahts.add(fileNameNoSuffixPath + ".AVI");
		    }
		    else if(itemFullPath.contains(".mp4") || itemFullPath.contains(".MP4"))
		    {
		    	mSrcPahts.add(fileNameNoSuffixPath + ".MP4");
		    }
		    else
		    {
		    	mSrcPahts.add(itemFullPath);
		    }
			
			//生成的资源列表地址
		    mResPaths.add(fileNameNoSuffixPath);
		    createSuccess = true;
		}
		
		return createSuccess;
	}
	
	 public void FileToTransfer(FileTransferUploadSession uploadSession)
	 {
	 }
	 
	//网络通信命令回调
	@Override
	public void RequestCompleteConfirm(int command_index,String ReplyStr) {
	}

	//判断文件是否存在
	private boolean fileisExists(String strFile)
	{  
		try
		{  
			File f = new File(strFile);  
			// Any exception, including the NullPointerException new File throws for a null path,
			// is reported as not existing.
			if(!f.exists())
			{  
				return false;  
			}  
			}
			catch (Exception e)
			{  
				return false;  
			}  
				
		return true;  
	}
	
	/*** 复制单个文件*    
	 * @param oldPath$ String  原文件路径  如：c:/test.txt*    
	 * @param newPath$ String  复制后路径  如：f:/test.txt*    
	 * @return boolean**/   
	private boolean copyFile(String oldPath, String newPath) 
	{    
		File oldFile = new File(oldPath); 
		if(!oldFile.exists())
		{
			return false;
		}
		
		File newFile = new File(newPath); 
		// Returns false without copying when the source is missing or the destination already
		// exists.
		if(newFile.exists())
		{
			return false;
		}
		
		//开始往新的目录写入文件
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(oldFile));  
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(newFile)))
		{    
			// Copies one byte at a time through buffered streams; on an IOException the partly
			// written destination stays and false is returned.
			int result = in.read();
			while(-1 != result)
			{
				out.write((byte)result);
				result = in.read();
			}
			return true;
		}
		catch (IOException e) 
		{   
			e.printStackTrace();  
		}   
		return false;   
    }
}
