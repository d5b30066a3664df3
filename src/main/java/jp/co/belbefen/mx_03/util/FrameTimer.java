package jp.co.belbefen.mx_03.util;

/**
 * Paces a render loop at a fixed number of frames per second.
 */
public class FrameTimer {
    private final long frameNanos;
    private long lastFrame = 0L;

    public FrameTimer(int framesPerSecond) {
        frameNanos = 1000000000L / framesPerSecond;
    }

    /**
     * The time left of the current frame since the previous call, 0 when the frame is already
     * over. Example: at 30 fps a call 10 ms after the previous one gives about 23.3 ms.
     */
    public long getSleepNanos() {
        long now = System.nanoTime();
        long sleep = lastFrame == 0L ? frameNanos : Math.max(0L, frameNanos - (now - lastFrame));
        lastFrame = now + sleep;
        return sleep;
    }
}
