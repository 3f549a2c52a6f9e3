package mr.ultrasound.ruitong.widget.media;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.MediaController;

/**
 * Android's MediaController as an IMediaController. An action bar given to it shows and hides
 * together with the controls.
 */
public class AndroidMediaController extends MediaController implements IMediaController {
    private ActionBar mActionBar;

    public AndroidMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    public void setSupportActionBar(ActionBar actionBar) {
        mActionBar = actionBar;
        if (actionBar == null) {
            return;
        }
        if (isShowing()) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
        if (mActionBar != null) {
            mActionBar.show();
        }
    }

    @Override
    public void hide() {
        super.hide();
        if (mActionBar != null) {
            mActionBar.hide();
        }
    }

    /**
     * Shows the controls for the default time, anchored to view.
     */
    @Override
    public void showOnce(View view) {
        setAnchorView(view);
        show();
    }
}
