package mr.ultrasound.ruitong.filetransfer;

import java.nio.charset.Charset;

//网络数据包：4字节命令号、4字节数据长度（均为网络字节序，高位在前）、数据体
public class NetDataPackage
{
	/**
	 * Command number of a text command: the body is the command string.
	 */
	public static final int COMMAND_TEXT = 1;
	
	private int mCommandNum;
	private byte[] mBody;
	
	/**
	 * The body is the command string in UTF-8.
	 */
	public NetDataPackage(String commandString)
	{
		mCommandNum = COMMAND_TEXT;
		mBody = commandString.getBytes(Charset.forName("UTF-8"));
	}
	
	/**
	 * Command number, body length, body.
	 */
	public byte[] getByteStream()
	{
		byte[] stream = new byte[8 + mBody.length];
		System.arraycopy(intToByteArray(mCommandNum), 0, stream, 0, 4);
		System.arraycopy(intToByteArray(mBody.length), 0, stream, 4, 4);
		System.arraycopy(mBody, 0, stream, 8, mBody.length);
		return stream;
	}
	
	private static byte[] intToByteArray(int value)
	{
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
	
	/**
	 * The first 4 bytes as an int, high byte first.
	 */
	public static int byteArrayToInt(byte[] bytes)
	{
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}
}
