/*
 * Holds the settings of an image-sequence element in the article model and works out the file name
 * of the frame shown first. Frames are named from a base path, a zero-padded frame index and the
 * format as the file extension. The other members are plain properties with defaults.
 */
package com.allalin.twixlreader.views.detail.article.model;

import java.io.File;
import java.io.Serializable;

public class TWXImageSequence extends TWXTwixlElement implements Serializable {
    private String basepath;
    private String format;
    /**
     * Number of frames. When reverse is set, the highest index, count - 1, names the first frame.
     */
    private int count;
    private boolean loop;
    private boolean reverse;

    private String analyticsName = "";
    private boolean allowSwiping = true;
    private boolean tapPlayPause = false;
    private boolean autoPlay = false;
    private float interval = 3;
    private float delay = 0;

    public String getBasepath() {
        return basepath;
    }

    public void setBasepath(String basepath) {
        this.basepath = basepath;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /**
     * Builds basepath_NNN.format. Without reverse the index is always 000. With reverse it is
     * count - 1, padded to three digits. For example, count 12 gives 11 and basepath_011.format,
     * and count 5 gives basepath_004.format. From index 100 up, no padding is added.
     */
    public String getFirstImageUrl() {
        String countString = "000";
        if (isReverse()) {
            int maxCount = getCount() - 1;
            if (maxCount < 10) {
                countString = "00" + maxCount;
            } else if (maxCount < 100) {
                countString = "0" + maxCount;
            } else {
                countString = "" + maxCount;
            }
        }
        return basepath + "_" + countString + "." + format;
    }

    /**
     * Validity rests only on the inherited width and height check. The file hash and book
     * directory are not consulted.
     */
    @Override
    public boolean isValid(String fileHash, File bookDir) {
        return isValidWidthHeight();
    }

    public String getAnalyticsName() {
        return analyticsName;
    }

    public void setAnalyticsName(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    public boolean isAllowSwiping() {
        return allowSwiping;
    }

    public void setAllowSwiping(boolean allowSwiping) {
        this.allowSwiping = allowSwiping;
    }

    public boolean isTapPlayPause() {
        return tapPlayPause;
    }

    public void setTapPlayPause(boolean tapPlayPause) {
        this.tapPlayPause = tapPlayPause;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public float getInterval() {
        return interval;
    }

    public void setInterval(float interval) {
        this.interval = interval;
    }

    public float getDelay() {
        return delay;
    }

    public void setDelay(float delay) {
        this.delay = delay;
    }

}
