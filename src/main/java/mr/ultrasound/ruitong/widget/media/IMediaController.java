package mr.ultrasound.ruitong.widget.media;

import android.view.View;
import android.widget.MediaController;

/**
 * A view containing controls for a MediaPlayer.
 * It takes care of synchronizing the controls with the state of the MediaPlayer.
 */
public interface IMediaController {

    /**
     * Set the view that acts as the anchor for the control view.
     *
     * @param view The view to which to anchor the controller when it is visible.
     */

    void setAnchorView(View view);

    /**
     * Set the MediaPlayer to control and uses it to update the playing status.
     *
     * @param player The MediaPlayerControl object that implements all the necessary methods for communication between MediaPlayer and media controller.
     */
    void setMediaPlayer(MediaController.MediaPlayerControl player);

    /**
     * Enable or disable the controls.
     *
     * @param enabled whether the controls are enabled
     */
    void setEnabled(boolean enabled);

    /**
     * Display the controller on screen.
     */
    void show();

    /**
     * Display the controller to the user on screen for a given time.
     *
     * @param timeout The timeout in milliseconds.
     */
    void show(int timeout);

    /**
     * Hide the controller.
     */
    void hide();

    /**
     * Check if the controller is currently showing.
     */
    boolean isShowing();

    /**
     * Show the controller once.
     */
    void showOnce(View view);
}
