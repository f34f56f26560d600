/*
 * Shows one frame of a numbered image sequence at a time, decoding each file from folder when it
 * is shown. Playback posts this view as a Runnable on its Handler: startAutoPlay and play set
 * playing and post it, run advances one frame through step and reposts, and stop clears both.
 * Touch shares frame with playback. When swiping is allowed, a drag sets frames relative to the
 * one at touch-down, and a tap can toggle play.
 */
package com.allalin.twixlreader.views.detail.article;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.allalin.twixlreader.views.detail.TWXDetailPageDelegate;
import com.allalin.twixlreader.views.detail.article.model.TWXImageSequence;

import java.io.File;
import java.util.Locale;

/**
 * Plays an image sequence of a downloaded article frame by frame: on its own after the delay when
 * marked autoPlay, every interval, looping or backwards as set. A sequence that allows swiping
 * takes the finger and follows it; tapPlayPause makes a tap start or stop it.
 */
public class TWXImageSequenceView extends ImageView implements Runnable {

    private final TWXImageSequence sequence;
    private final File folder;
    private final TWXDetailPageDelegate delegate;
    private final Handler handler = new Handler();
    private int frame;
    private boolean playing;
    private float downX;
    /**
     * Frame and x at ACTION_DOWN; each move is measured from these, not from the previous move.
     */
    private int downFrame;

    public TWXImageSequenceView(Context context, TWXImageSequence sequence, File folder, TWXDetailPageDelegate delegate) {
        super(context);
        this.sequence = sequence;
        this.folder = folder;
        this.delegate = delegate;
        setScaleType(ScaleType.FIT_CENTER);
        frame = sequence.isReverse() ? sequence.getCount() - 1 : 0;
        setImageBitmap(BitmapFactory.decodeFile(new File(folder, sequence.getFirstImageUrl()).getPath()));
    }

    // Frame numbers are zero-padded to three digits, as getFirstImageUrl gives them
    public static String frameName(TWXImageSequence sequence, int index) {
        // basepath spin, index 7 and format png give spin_007.png; index 1000 and up get four
        // digits, as %03d only sets a minimum width.
        return String.format(Locale.US, "%s_%03d.%s", sequence.getBasepath(), index, sequence.getFormat());
    }

    public int getFrame() {
        return frame;
    }

    public boolean isPlaying() {
        return playing;
    }

    private void showFrame(int index) {
        frame = index;
        setImageBitmap(BitmapFactory.decodeFile(new File(folder, frameName(sequence, index)).getPath()));
    }

    public void startAutoPlay() {
        if (sequence.isAutoPlay() && !playing) {
            playing = true;
            // Seconds are scaled to milliseconds, so 1.5 waits 1500 ms; the playing check keeps a
            // second call from posting twice.
            handler.postDelayed(this, (long) (sequence.getDelay() * 1000));
        }
    }

    public void play() {
        playing = true;
        handler.postDelayed(this, (long) (sequence.getInterval() * 1000));
    }

    public void stop() {
        playing = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Checking playing here covers a post already queued when it turned false; the end of a
        // non-looping sequence also clears playing, so isPlaying reports false.
        if (playing && step()) {
            handler.postDelayed(this, (long) (sequence.getInterval() * 1000));
        } else {
            playing = false;
        }
    }

    // The next frame; false at the end of a sequence that does not loop
    private boolean step() {
        int next = frame + (sequence.isReverse() ? -1 : 1);
        if (next < 0 || next >= sequence.getCount()) {
            if (!sequence.isLoop()) {
                return false;
            }
            // Forwards past count - 1 restarts at 0; backwards past 0 restarts at count - 1.
            next = sequence.isReverse() ? sequence.getCount() - 1 : 0;
        }
        showFrame(next);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downFrame = frame;
                if (sequence.isAllowSwiping()) {
                    // Swiping is turned off through the delegate for the length of the gesture and
                    // back on at up or cancel.
                    delegate.onDisableSwiping();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (sequence.isAllowSwiping() && getWidth() > 0) {
                    // With width 1000 and count 36, a 250 px drag right gives offset 9, so from
                    // frame 30 it shows (39 % 36 + 36) % 36 = 3; -250 from frame 2 gives -7, which
                    // adding count turns into 29. The width check avoids dividing by a zero width
                    // before layout.
                    int offset = (int) ((event.getX() - downX) / getWidth() * sequence.getCount());
                    showFrame(((downFrame + offset) % sequence.getCount() + sequence.getCount()) % sequence.getCount());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (sequence.isAllowSwiping()) {
                    delegate.onResetSwiping();
                }
                // Movement under the system touch slop counts as a tap; a cancel never toggles,
                // and returning true on down keeps the rest of the gesture coming to this view.
                boolean tap = Math.abs(event.getX() - downX) < ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (tap && sequence.isTapPlayPause() && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (playing) {
                        stop();
                    } else {
                        play();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
