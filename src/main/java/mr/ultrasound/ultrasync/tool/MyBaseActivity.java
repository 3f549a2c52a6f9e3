/*
 * Makes the back key send a broadcast with a fixed action instead of finishing the activity.
 */
package mr.ultrasound.ultrasync.tool;

import android.app.Activity;
import android.content.Intent;

public class MyBaseActivity extends Activity
{
	public void onBackPressed()
	{
        sendBroadcast(new Intent("mr.ultrasound.medsight.main.Groups.back_pressed"));
	}
}
