/*
 * Shows short toasts at the bottom of the screen using the custom toast layout, from either a
 * string resource or a literal string. A null context makes either call do nothing.
 */
package mr.ultrasound.ultrasync.tool;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import mr.ultrasound.ultrasync.R;

public class MyToast
{
	public final static void Toast(Context ctx, int resid)
	{
		if (ctx != null)
		{
			View view = LayoutInflater.from(ctx).inflate(R.layout.toast, null);
			TextView tv = (TextView) view.findViewById(R.id.content);
			// An int argument to setText is read as a resource id, so resid must name a string
			// resource.
			tv.setText(resid);
			Toast toast = new Toast(ctx);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setView(view);
			toast.show();
		}
	}

	public final static void Toast(Context ctx, String str)
	{
		if (ctx != null)
		{
			// Each call inflates its own view, so the content field holds only this message.
			View view = LayoutInflater.from(ctx).inflate(R.layout.toast, null);
			TextView tv = (TextView) view.findViewById(R.id.content);
			tv.setText(str);
			Toast toast = new Toast(ctx);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setView(view);
			toast.show();
		}
	}
}
