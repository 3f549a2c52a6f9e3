/*
 * Declares callbacks for touch, start, pause and seek operations on a video view.
 */
package mr.ultrasound.ruitong.widget.media;

import android.view.MotionEvent;
import android.view.View;

public interface IVideoOperateObserver {

    public boolean onTouchEvent(MotionEvent event, View anchor);

    public void OnStart(View view);

    public void OnPause(View view);

    public void OnSeekTo(View view, int time);

}
