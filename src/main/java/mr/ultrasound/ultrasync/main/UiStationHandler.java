/*
 * Handler that drives the native processUEFMsg pump on the looper it is given. The constructor
 * posts the first message 1, and each time it is handled the native call runs once and the handler
 * posts itself another message 1. It stops reposting once the native call returns 0, and later
 * calls to generateMsg start the loop again.
 */
package mr.ultrasound.ultrasync.main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class UiStationHandler extends Handler
{
    private Context mContext;

    public UiStationHandler(Looper looper, Context context)
    {
        super(looper);

        mContext = context;
        generateMsg();
    }

    public void generateMsg()
    {
        // Only what is read by handleMessage; the args and the "main" object are not used in this
        // class.
        Message msg = obtainMessage(1, 1, 1, "main");

        sendMessage(msg);
    }

    @Override
    public void handleMessage( Message msg )
    {
        switch (msg.what)
        {
            case 1:
            {
                int result = processUEFMsg();

                // keep polling the native message queue until it reports no more work
                if ( result != 0 )
                {
                    generateMsg();
                }
                break;
            }

            default:
            {
                super.handleMessage(msg);
                break;
            }
        }
    }

    public void ShowDialog(int id)
    {
    }

    public native int processUEFMsg();
}
