/*
 * Shows the app's version on an About screen. The software version is the package version name
 * followed by a number from native code, and the protocol version is a string from native code.
 * onCreate sets the layout, then findViews, then init; init writes into the views that findViews
 * looks up, so that order is required.
 */
package mr.ultrasound.ultrasync.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.tool.MyBaseActivity;

public class About extends MyBaseActivity
{
	private TextView software_version, protocol_version;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		findViews();
		init();
	}

	private void findViews()
	{
		software_version = (TextView) findViewById(R.id.software_version);
		protocol_version = (TextView) findViewById(R.id.protocol_version);
	}

	private void init()
	{
		// Stays empty if the package lookup throws, so the screen then shows only the native
		// number.
		String versionName = "";
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null)
			{
				// The trailing dot joins the native integer as a last component: a version name of
				// "2.3" and a native value of 7 give "2.3.7"; a null name falls back to the fixed
				// prefix.
				if (pi.versionName == null)
					versionName = "1.1.";
				else
					versionName = pi.versionName + ".";
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		software_version.setText(versionName + getSoftwareVersion());
		protocol_version.setText(getProtocolVersion());
	}

	// native method.
	private native int getSoftwareVersion();

	private native String getProtocolVersion();
}
