/*
 * Image button that keeps calling a RepeatListener, about once per repeat interval, for as long as
 * it is held after a long press. The long press starts a background thread running RepeatTask.
 * That task polls isPressed(), sleeps a third of the interval per tick and sends a message on
 * every third tick. RepeatHandler turns each of those messages into an onRepeat call on the
 * current listener.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.listener.SafeHandler;

import java.lang.ref.WeakReference;

public class LongClickButton extends ImageButton {

    private RepeatHandler repeatHandler;
    private RepeatListener repeatListener;
    private long repeatInterval;

    public interface RepeatListener {
        void onRepeat();
    }

    public LongClickButton(Context context) {
        super(context);
        initialize();
    }

    public LongClickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public LongClickButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        repeatHandler = new RepeatHandler(this);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A new thread starts for each long press and ends once the button is no longer
                // pressed. Returning true consumes the long press, so releasing the button does
                // not also fire a click.
                Thread playerThread = new Thread(new RepeatTask(null));
                playerThread.start();
                return true;
            }
        });
    }

    /**
     * @param newListener
     *            listener for repeated click until button is released,
     *            repeated every 100 milliseconds
     */
    public void setLongClickRepeatListener(RepeatListener newListener) {
        configureRepeat(newListener, 100);
    }

    public void configureRepeat(RepeatListener newListener, long interval) {
        repeatListener = newListener;
        repeatInterval = interval;
    }

    /**
     * The handler holds the button only weakly, so pending messages do not keep a detached button
     * alive. A cleared reference or a missing listener drops the message.
     */
    private static class RepeatHandler extends SafeHandler {
        private WeakReference<LongClickButton> buttonRef;

        RepeatHandler(LongClickButton button) {
            super(null);
            this.buttonRef = new WeakReference<LongClickButton>(button);
        }

        @Override
        public void handleMessageTry(Message msg) throws Exception {
            LongClickButton button = buttonRef.get();

            if (button != null && button.repeatListener != null) {
                button.repeatListener.onRepeat();
            }
        }
    }

    private class RepeatTask extends SafeTask {
        private int tickCount;

        public RepeatTask(Context context) {
            super(context);
        }

        @Override
        public void performTask(Context context) throws Exception {

            while (isPressed()) {
                ++tickCount;

                // Post a message every third tick, i.e. about once per
                // repeat interval, while the button stays pressed
                if (tickCount % 3 == 0) {
                    repeatHandler.sendEmptyMessage(1);
                }

                // This is integer division: a 100 ms interval gives 33 ms ticks, so messages go
                // out every 99 ms.
                SystemClock.sleep(repeatInterval / 3);
            }
        }
    }
}
