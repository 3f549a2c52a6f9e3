/*
 * Holds one conversation entry read from the server's conversation list JSON.
 */
package mr.ultrasound.ruitong.filetransfer;

class Conversation
{
	int isSingleChat;//是否是单聊
	String chatID;
	String chatTitle;//对话标题
	
	public Conversation()
	{
		
	}
}
