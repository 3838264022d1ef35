/*
 * A subclass sets these geometry and timing fields and supplies showLayout and hideLayout, which
 * add its pad view to the given layout and take it away again.
 */
package CTOS;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Base of a pad drawn in the host activity: its geometry and touch timing, sent with the PIN
 * command.
 */
public abstract class ActivityLayoutBase extends CtKMS2Object {
    protected int swipeMode;
    protected int triggerX;
    protected int triggerY;
    protected int screenWidth;
    protected int screenHeight;
    protected int initialX;
    protected int keyWidth;
    protected int keyHeight;
    protected int clickWait;
    protected int clickDelay;
    protected int doubleClickTime;

    protected abstract void showLayout(Activity activity, RelativeLayout layout);

    protected abstract void hideLayout(Activity activity, RelativeLayout layout);
}
