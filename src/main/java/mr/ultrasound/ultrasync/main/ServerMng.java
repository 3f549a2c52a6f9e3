/*
 * Keeps the current server's IP, name and password in SharedPreferences under the group
 * "ServerMng", mirrors the IP and name in static fields, and passes them to native code. shakeHand
 * runs the native handshake and, on a 0 result, saves the IP and name. restoreServerInfo reloads
 * them at start and keeps them only when the server is on the phone's subnet. Passwords are
 * checked natively and stored encrypted through MyCipher, with a flag that tells getPW whether to
 * decrypt.
 */
package mr.ultrasound.ultrasync.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.StringTokenizer;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.tool.MyCipher;
import mr.ultrasound.ultrasync.tool.MyToast;

public class ServerMng 
{	
	private static final String Name              = "ServerMng";
	private static final String IP                = Name + ".IP";
	private static final String NAME              = Name + ".NAME";
	private static final String PW                = Name + ".PW";
    /**
     * Boolean preference that records whether the stored PW value is MyCipher output or plain
     * text.
     */
    private static final String PW_Encrypted      = Name + ".PW.Encrypted";
    private static final String MySeed            = "SEED_PLACEHOLDER";

    public static final String  SHAKEHAND_FINISHED = "shakehand_finished";
    public static final String  SHAKEHAND_RESULT   = "shakehand_result";

	/**
	 * In-memory copies of the current server; every setter updates them along with the native
	 * side.
	 */
	private static String ip = "";
	private static String name = "";
	/**
	 * Set for the duration of a handshake so a second caller gets -1 instead of starting another
	 * one.
	 */
	private static boolean isShakeHanding = false;

	public static native boolean getChecked();
	public static native void setChecked(boolean checked);
	public static native void setIpJustEx(String ip);
	private static native boolean checkIPAddr(String ip);
	private static native void setIpEx(String ip);
	private static native void setNameEx(String name);
	private static native int verifyPasswordEx(String pw);
    public static native boolean sayGoodbye();
    public static native boolean isConnected();
	public static native int shakeHand(String ip, String name, String id);

	public static boolean isWifiActive(Context context)
	{
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// WifiInfo reports 0 when no address has been assigned, so a non-zero value means the
		// device holds an IP.
		int ip = (info == null)?0: info.getIpAddress();
		return ( ( wifi != null ) && wifi.isWifiEnabled() && ( ip != 0 ) );
	}

	public static int getLocalIp(Context context)
	{
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return (info == null)?0: info.getIpAddress();
	}


	public static boolean isValidIP(String ip)
	{
		boolean ret = true;

		// Null and empty strings are rejected before the native address check is called.
		if ( null == ip || ip.isEmpty() )
		{
			ret = false;
		}
		else if ( !checkIPAddr(ip) )
		{
	        ret = false; 
		}

		return ret;
	}
	
	public static boolean isShakeHanding()
	{
		return isShakeHanding;
	}	

	/**
	 * Returns -1 when a handshake is already running, otherwise the native result; only 0 persists
	 * the IP and name.
	 */
	public static int shakeHand(Context context, String ip, String name)
	{
		int error_code;
		
		if ( isShakeHanding() )
		{
			error_code = -1;
		}
		else
		{
			isShakeHanding = true;
			error_code = shakeHand(ip, "name", "id");

			if ( error_code == 0 )
			{
				setIpJust(context, ip, true);
				setName(context, name, true);
			}

			isShakeHanding = false;
		}

		return error_code;
	}


	/**
	 * The checked flag is always reset, so a restored server still has to be connected and
	 * verified again.
	 */
	public static boolean restoreServerInfo(Context context)
	{
		boolean suc = restoreValidServer(context);
		setChecked(false);

		return suc;
	}

	private static boolean restoreValidServer(Context context)
	{
		boolean valid = false;

		SharedPreferences settings = context.getSharedPreferences(Name, Context.MODE_PRIVATE);

		ip = settings.getString(IP, "");
		name = settings.getString(NAME, "");

		// Saved values are applied without being rewritten; a server on another subnet is erased
		// from storage, and a missing entry only resets memory and native state.
		if ( !ip.isEmpty() && !name.isEmpty() )
		{
			if ( !isIpInSameRouter(context, ip) )
			{
				setServer(context, "", "");
			}
			else
			{
				setIpJust(context, ip, false);
				setName(context, name, false);

				valid = true;
			}
		}
		else
		{
			setIp(context, "", false);
			setName(context, "", false);
		}

		return valid;
	}

	public static boolean isIpInSameRouter(Context context, String ip)
	{
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		int intIp = (info == null)?0: info.getIpAddress();
		String local_ip = intToIp(intIp);
		String ip_r = new StringBuffer(ip).reverse().toString();
	    String local_ip_r = new StringBuffer(local_ip).reverse().toString();

	    String ipSuffix = ip_r.substring(findFirstPoint(ip_r));
	    String localIpSuffix = local_ip_r.substring(findFirstPoint(local_ip_r));

	    return (ipSuffix.equals(localIpSuffix) && !ip.equals(local_ip));
	}

	public static String intToIp(int ip)
	{
		return          ( ip       & 0xFF ) + 
				"." + ( ( ip>>8  & 0xFF ) ) + 
				"." + ( ( ip>>16 & 0xFF ) ) + 
				"." + ( ( ip>>24 & 0xFF ) ) ;
	}

	/**
	 * Returns the length of the first dot-separated token plus one, which is the index just after
	 * the first dot.
	 */
	private static int findFirstPoint(String ip)
	{
		int ret = ip.length() -1;
		StringTokenizer st = new StringTokenizer(ip,".");
	   
		if (st.hasMoreElements())
	      ret = st.nextToken().length()+1;

	    return ret;
	}

	/**
	 * Writes the IP and name to storage and clears the saved password along with the checked
	 * state.
	 */
	public static boolean setServer(Context context, String ip, String name)
	{
		ServerMng.ip = ip;
		ServerMng.name = name;

		setIp(context, ip, true);
		setName(context, name, true);
		updatePWD(context, "", false);
		
		setChecked(false);

		return true;
	}

	public static String getIp()
	{
		return ip;
	}

	private static void setIp(Context context, String ip, boolean writeToDisk)
	{
		if ( writeToDisk )
		{
			SharedPreferences settings = context.getSharedPreferences(Name, Context.MODE_PRIVATE);
			settings.edit().putString(ServerMng.IP, ip).commit();
		}

		ServerMng.ip = ip;
		setIpEx(ip);
	}


	/**
	 * Same storage and field updates as setIp; the two differ only in which native setter they
	 * call.
	 */
	private static void setIpJust(Context context, String ip, boolean writeToDisk)
	{
		if ( writeToDisk )
		{
			SharedPreferences settings = context.getSharedPreferences(Name, Context.MODE_PRIVATE);
			settings.edit().putString(ServerMng.IP, ip).commit();
		}

		ServerMng.ip = ip;
		setIpJustEx(ip);
	}

	public static String getName()
	{
		return name;
	}

	private static void setName(Context context, String name, boolean writeToDisk)
	{
		if ( writeToDisk )
		{
			SharedPreferences settings = context.getSharedPreferences(Name, Context.MODE_PRIVATE);
			settings.edit().putString(ServerMng.NAME, name).commit();
		}

		ServerMng.name = name;
		setNameEx(name);
	}

	/**
	 * A positive native result means the password was accepted, and only then is it saved in
	 * encrypted form.
	 */
	public static int verifyPassword(Context context, String pw, boolean writeToDisk)
	{
		int ret = verifyPasswordEx(pw);
		if ( writeToDisk && ret > 0 )
		{
			updatePWD(context, pw, true);
		}

		return ret;
	}

	public static String getPW(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(Name, Context.MODE_PRIVATE);

		boolean hasEncrypted = settings.getBoolean(PW_Encrypted, false);
		String  myCipher = settings.getString(PW, "");
		String  pw = myCipher;

		// If decryption throws, the stored text is returned unchanged.
		if ( hasEncrypted )
		{
            try
            {
                pw = MyCipher.decrypt(MySeed, myCipher);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                pw = myCipher;

                Log.d(Name, "MyCipher.decrypt has throwed an exception");
            }
        }

        return pw;
    }

    private static void updatePWD(Context context, String pw, boolean encrypted)
    {
        String  myCipher = pw;

        if ( encrypted )
        {
            try
            {
                myCipher = MyCipher.encrypt(MySeed, pw);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // On an encryption failure the plain password is saved with the flag false, so
                // getPW will not try to decrypt it.
                encrypted = false;
                myCipher  = pw;

                Log.d(Name, "MyCipher.encrypt has throwed an exception");
            }
        }

        SharedPreferences settings = context.getSharedPreferences(Name, Context.MODE_PRIVATE);

        settings.edit().putString(PW, myCipher).putBoolean(PW_Encrypted, encrypted).commit();
    }

    /**
     * Maps a connect result to a toast: positive marks the server checked, -2 is an IP error, -1
     * is a failed connection, and 0 or anything below -2 means a wrong password.
     */
    public static void connectedTip(Context context, int ret)
    {
        if ( ret > 0 )
        {
            ServerMng.setChecked(true);
            MyToast.Toast(context, R.string.ip_connect_success);
        }
        else if ( ret == -2 )
        {
            MyToast.Toast(context, R.string.ip_err);
        }
        else if ( ret == -1 )
        {
            MyToast.Toast(context, R.string.ip_connect_failed);
        }
        else
        {
            MyToast.Toast(context, R.string.password_wrong);
        }

    }
}
