/*
 * Callback through which the communication thread reports each finished command's reply.
 */
package mr.ultrasound.ruitong.filetransfer;

//网络通信回调接口，此类用于完成流程触发
public interface FileTransferCommunicationInterface 
{
	
	public void RequestCompleteConfirm(int command_index,String ReplyStr);
}
