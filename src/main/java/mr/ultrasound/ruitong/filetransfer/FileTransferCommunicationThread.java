/*
 * Runs a background loop that sends queued command strings to one server and passes each reply to
 * a registered callback, opening a fresh TCP connection per command. postOneCommand stores
 * commands in a 20-slot ring buffer under mutex, and wakes the loop through lock when the queue
 * goes from empty to non-empty. The loop takes the command at mCommandExecuteIndex, connects with
 * retries, and writes the command wrapped by NetDataPackage. It then reads a length-prefixed reply
 * and only after that advances the index and decrements the count, so a command whose exchange
 * fails is sent again. A reply that arrives before setFileTransferInterface is called is not
 * delivered.
 */
package mr.ultrasound.ruitong.filetransfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

//网络通信线程类，此类用于完成核心的网络数据通信服务，其服务核心是传入的命令处理
public class FileTransferCommunicationThread extends Thread 
{
	//线程同步使用的两个内部对象，lock用于等待/唤醒，mutex用于保护命令计数
	private Object lock = new Object();
	private Object mutex = new Object();
	/**
	 * Capacity of the ring buffer; both indices wrap to 0 on reaching it, so slots run 0 to 19.
	 */
	private final int COMMAND_NUM = 20;
	private String[] mCommandList = new String[COMMAND_NUM];
	/**
	 * Posted commands not yet answered; postOneCommand increments it and the loop decrements it,
	 * each under mutex.
	 */
	private int mCommandValidNum = 0;
	private int mCommandPostIndex = 0;
	private int mCommandExecuteIndex = 0;
	
	//需要连接的网络地址信息
	private String mServerAddr;
	private int mServerPort;
	//通信实体
	private Socket mSocket;
	
	// 定义文件传输回调，完成命令回调
	private FileTransferCommunicationInterface mCommunicationInterface = null;
	
	public FileTransferCommunicationThread(String strServerAddr,int nServerPort)
	{
		super();
		
		mServerAddr = strServerAddr;
		mServerPort = nServerPort;
	}
	
	//通信回调方法注册方法
	public void setFileTransferInterface(FileTransferCommunicationInterface cInterface)
	{
		mCommunicationInterface = cInterface;
	}
	
	@Override
	public void run()
	{
		super.run();
		
		//通信主循环
		while(true)
		{
			if(0==mCommandValidNum)
			{
				try
				{
					synchronized(lock)
					{
						if(0==mCommandValidNum)
						{
							// The count is rechecked while holding lock, and postOneCommand must
							// take lock to notify, so a post made after the outer check still
							// wakes this wait.
							lock.wait();
						}
					}
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				continue;
			}
			
			String commanString = mCommandList[mCommandExecuteIndex];

			//建立连接
			boolean bConnectSuccess = false;
			// Counts down from 10 while the loop runs at 0 or above, giving up to 11 attempts; the
			// 3 s pause follows a failure only while the counter is positive, so a full failure
			// sleeps 9 times, about 27 s.
			int nTryCounter = 10;
			
			while(nTryCounter>=0)
			{
				mSocket = createSocket();
				if(mSocket!=null)
				{
					bConnectSuccess = true;
					break;
				}
				else
				{
					--nTryCounter;
				}
				
				//查看一下是否多次尝试仍然失败
				if(nTryCounter>0)
				{
					try 
					{
						sleep(3000);
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
						// An interrupt during the pause abandons the remaining attempts.
						break;
					}
				}
			} 

			//如果已经超过了最大尝试次数但仍然失败
			if(!bConnectSuccess)
			{
				try
				{
					if(mSocket!=null) mSocket.close();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					return;
				}
			}
			else
			{
				//进行具体命令的包装
				NetDataPackage sendPackage = new NetDataPackage(commanString);
				
				//进行实际的命令发送与应答
				try 
				{
					//命令发送
                    OutputStream os = mSocket.getOutputStream();
                    os.write(sendPackage.getByteStream());
					
					//命令接收
                    InputStream is = mSocket.getInputStream();
                    
                    byte[] commandNum = new byte[4];
                    // The first 4 reply bytes are read and not used; the next 4 give the body
                    // length via NetDataPackage.byteArrayToInt.
                    is.read(commandNum, 0, 4);
                    
                    byte[] dataLen = new byte[4];
                    is.read(dataLen, 0, 4);
                    int nBodyLen = NetDataPackage.byteArrayToInt(dataLen);
                    
                    // A negative length becomes an IOException so it takes the same
                    // close-and-resend path as a network error.
                    if(nBodyLen<0)
                    {
                    	throw new IOException("invalid body length: " + nBodyLen);
                    }
                    
                    //按实际收到的数据逐块读取，内存占用随已接收的数据增长
                    ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
                    byte[] readBuffer = new byte[4096];
                    int nRemain = nBodyLen;
                    while(nRemain>0)
                    {
                    	int nRead = is.read(readBuffer, 0, Math.min(readBuffer.length, nRemain));
                    	// End of stream before nBodyLen bytes stops reading, and whatever arrived
                    	// is still handed on as the reply.
                    	if(nRead<0)
                    	{
                    		break;
                    	}
                    	bodyStream.write(readBuffer, 0, nRead);
                    	nRemain -= nRead;
                    }
                    byte[] netDataBody = bodyStream.toByteArray();
                    
                    //获取的对应命令返回，将其转换为字符串
                    String strCommandReturn = new String(netDataBody);
                    
                    //通知上层界面本命令已经完成
                    if(mCommunicationInterface!=null)
                    {
                    	// The index is the ring slot postOneCommand returned for this command, so
                    	// callers can match replies; slots repeat, e.g. the 21st accepted command
                    	// also reports 0.
                    	mCommunicationInterface.RequestCompleteConfirm(mCommandExecuteIndex, strCommandReturn);	
                    }
                    
                    //通信正常完成后进入下一条命令            
                    ++mCommandExecuteIndex;
                    if(COMMAND_NUM==mCommandExecuteIndex)
                    {
                    	mCommandExecuteIndex = 0;
                    }
                    
                    synchronized(mutex)
                    {
                    	mCommandValidNum--;
                    }
                    
				} catch (IOException e) 
				{
					e.printStackTrace();
					// The command stays queued; the socket is closed, and the loop reconnects and sends
					// it again.
					try
					{
						mSocket.close();
					}
					catch (IOException e2) 
					{
						e2.printStackTrace();
					}
					continue;
				}
				
				//连接关闭
				try
				{
					mSocket.close();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
        }		
	}
	
	private Socket createSocket()
	{
	    Socket tmpSocket = null;
		try 
		{
			tmpSocket = new Socket(mServerAddr,mServerPort);	
		} catch (IOException e) 
		{
			e.printStackTrace();
			tmpSocket = null;
		}
		return tmpSocket;
	}
	
	public int postOneCommand(String commandString)
	{
		// Stays -1 when all 20 slots hold unanswered commands; the command is then not stored.
		int nCurrentPostCommandIndex = -1;
				
		synchronized(mutex)
		{
			if(mCommandValidNum<COMMAND_NUM)
			{
				nCurrentPostCommandIndex = mCommandPostIndex;
				mCommandList[mCommandPostIndex] = commandString;
				++mCommandPostIndex;
				if(COMMAND_NUM==mCommandPostIndex)
				{
					mCommandPostIndex = 0;
				}	
				
				// Only the empty-to-one transition notifies, because the loop waits only while the
				// count is 0.
				if(0==mCommandValidNum)
				{
					++mCommandValidNum;
					synchronized(lock)
					{
						lock.notifyAll();
					}
				}
				else
				{
					++mCommandValidNum;
				}
			}
		}
		
		return nCurrentPostCommandIndex;
	}
}
