package mr.ultrasound.ultrasync.tool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mr.ultrasound.ultrasync.R;

/**
 * Confirmation dialog built from a layout holding a title, a message and OK and Cancel buttons.
 * OK closes the dialog and runs the listener; Cancel only closes it.
 */
public class MyDialog extends Dialog {
	private View.OnClickListener listener;

	public MyDialog(Context context, int style, int layout, int title, int message,
			View.OnClickListener listener) {
		// An activity embedded in Groups has no window token of its own, so the dialog goes on its
		// parent's window.
		super(context instanceof Activity && ((Activity) context).getParent() != null
				? ((Activity) context).getParent() : context, style);
		this.listener = listener;
		setContentView(layout);

		((TextView) findViewById(R.id.mydialog_title)).setText(title);
		((TextView) findViewById(R.id.mydialog_message)).setText(message);

		Button ok = (Button) findViewById(R.id.mydialog_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (MyDialog.this.listener != null) {
					MyDialog.this.listener.onClick(v);
				}
			}
		});

		Button cancel = (Button) findViewById(R.id.mydialog_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
