/*
 * Tests playback timing, looping and reverse play, frame naming and touch handling of the image
 * sequence view. view builds a three-frame sequence from JSON, where delay and interval are in
 * seconds, and gives the view a delegate proxy that records each method name called on it. Timing
 * is driven by advancing the Robolectric main looper clock, so posted playback steps run without
 * real waiting.
 */
package com.allalin.twixlreader.views.detail.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.allalin.twixlreader.TestSupport;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.TWXDetailPageDelegate;
import com.allalin.twixlreader.views.detail.article.model.TWXImageSequence;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TWXImageSequenceViewTest {

    /**
     * Shared by both views of a test, so a size still at 2 shows the second view made no delegate
     * calls.
     */
    private final List<String> delegateCalls = new ArrayList<>();

    private TWXImageSequenceView view(String options) throws Exception {
        // Keys in options come after the base keys, so delay:0 replaces delay:1 in the parsed
        // object.
        TWXImageSequence sequence = TWXDetailPageArticle.imageSequence(new JSONObject(
                "{basepath:'seq/frame', format:'png', count:3, width:20, height:10, delay:1, interval:0.5, " + options + "}"));
        assertTrue(sequence.isValid(null, null));
        TWXDetailPageDelegate delegate = (TWXDetailPageDelegate) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TWXDetailPageDelegate.class}, (proxy, method, args) -> {
                    delegateCalls.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : null;
                });
        return new TWXImageSequenceView(TestSupport.context(), sequence, new File("."), delegate);
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void autoPlayStartsAfterTheDelayAndStepsEveryInterval() throws Exception {
        TWXImageSequenceView view = view("autoPlay:true, loop:false");
        view.startAutoPlay();
        // With a delay of 1 s: at 900 ms still frame 0, at 1000 ms frame 1, then one step per 500
        // ms interval up to the last frame, 2, where playback stops because loop is off.
        advance(900);
        assertEquals(0, view.getFrame());
        advance(100);
        assertEquals(1, view.getFrame());
        advance(500);
        assertEquals(2, view.getFrame());
        advance(500);
        assertEquals(2, view.getFrame());
        assertFalse(view.isPlaying());
    }

    @Test
    public void loopWrapsAndReverseRunsBackwards() throws Exception {
        TWXImageSequenceView looping = view("autoPlay:true, loop:true, delay:0");
        looping.startAutoPlay();
        // With no delay the first step comes at once: frame 1 at 0 ms, 2 at 500 ms, and at 1000 ms
        // loop wraps to 0 and play goes on.
        advance(1000);
        assertEquals(0, looping.getFrame());
        assertTrue(looping.isPlaying());

        TWXImageSequenceView reverse = view("autoPlay:true, reverse:true, loop:false, delay:0");
        // Reverse starts on the last frame and steps down to 0 by 1000 ms, where it stays without
        // loop.
        assertEquals(2, reverse.getFrame());
        reverse.startAutoPlay();
        advance(1000);
        assertEquals(0, reverse.getFrame());
        TWXImageSequenceView idle = view("autoPlay:false");
        idle.startAutoPlay();
        advance(3000);
        assertEquals(0, idle.getFrame());
    }

    @Test
    public void framesAreNamedWithThreeDigitsFromTheFirstImage() throws Exception {
        TWXImageSequence sequence = TWXDetailPageArticle.imageSequence(new JSONObject("{basepath:'seq/frame', format:'png', count:12, reverse:true}"));
        // Reverse with count 12 makes the first image index 11; indexes are zero-padded to three
        // digits.
        assertEquals("seq/frame_011.png", sequence.getFirstImageUrl());
        assertEquals("seq/frame_007.png", TWXImageSequenceView.frameName(sequence, 7));
        // frameName does not check the index against count: 110 with count 12 still gives _110.
        assertEquals("seq/frame_110.png", TWXImageSequenceView.frameName(sequence, 110));
        assertFalse(sequence.isValid(null, null));
    }

    @Test
    public void swipingTakesTheFingerAndATapTogglesPlay() throws Exception {
        TWXImageSequenceView view = view("allowSwiping:true, tapPlayPause:true");
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        // With swiping allowed, the delegate is told to disable swiping and then to reset it, in
        // that order, and the tap starts playback.
        assertEquals(List.of("onDisableSwiping", "onResetSwiping"), delegateCalls);
        assertTrue(view.isPlaying());

        TWXImageSequenceView still = view("allowSwiping:false, tapPlayPause:false");
        still.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        still.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(2, delegateCalls.size());
        assertFalse(still.isPlaying());
    }
}
