/*
 * Checks three video helpers in isolation: VideoFramePacer's frame dropping over microsecond
 * timestamps, and YuvViewport's choice of the top row of a 480-row window and its strided plane
 * copy with bounds checks.
 */
package com.lorlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import org.junit.Test;

public class AaVideoRulesTest {
    @Test public void pacerHalvesSixtyFpsKeepsJitteryThirtyAndAllowsNoBurstAfterAGap() {
        VideoFramePacer pacer = new VideoFramePacer(30);
        int accepted = 0;
        // Timestamps are 60 fps in microseconds (16,666 µs apart); a 30 fps pacer keeps every
        // second one, 30 of 60.
        for (int i = 0; i < 60; i++) if (pacer.accept(i * 1_000_000L / 60)) accepted++;
        assertEquals(30, accepted);
        VideoFramePacer jittery = new VideoFramePacer(30);
        // Odd frames arrive 6 ms early, yet all 30 are still accepted.
        for (int i = 0; i < 30; i++) assertTrue(jittery.accept(i * 33_333L + (i % 2 == 0 ? 0 : -6_000)));
        VideoFramePacer gap = new VideoFramePacer(30);
        assertTrue(gap.accept(0)); assertTrue(gap.accept(1_000_000));
        // After a 1 s gap, a frame 16 ms after the last accepted one is refused, and the next one
        // is taken only about 33 ms later.
        assertFalse(gap.accept(1_016_000));
        assertTrue(gap.accept(1_033_333));
    }

    @Test public void viewportCentresAnEvenWindowAndRefusesSmallCrops() throws IOException {
        // The 480-row window is centred: (720 - 480) / 2 = 120; a width under 1280 or a height
        // under 480 throws, as does 1280 × 480 with 1.
        assertEquals(120, YuvViewport.top(1280, 720, 0));
        assertEquals(122, YuvViewport.top(1280, 722, 1));
        assertEquals(0, YuvViewport.top(1920, 481, 0));
        assertThrows(IOException.class, () -> YuvViewport.top(1279, 720, 0));
        assertThrows(IOException.class, () -> YuvViewport.top(1280, 479, 0));
        assertThrows(IOException.class, () -> YuvViewport.top(1280, 480, 1));
    }

    @Test public void planeCopiesStridedSamplesAndChecksBothBuffersBounds() throws IOException {
        ByteBuffer src = ByteBuffer.wrap(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}), dst = ByteBuffer.allocate(6);
        // Takes bytes 2 and 4 from the first 6-byte source row and 8 and 10 from the next, and
        // writes them into 3-byte destination rows, so each row's third byte stays 0.
        YuvViewport.plane(src, 6, 2, 1, 0, dst, 3, 1, 2, 2);
        assertArrayEquals(new byte[]{2, 4, 0, 8, 10, 0}, dst.array());
        YuvViewport.plane(src, 4, 1, 1, 1, dst, 2, 1, 2, 2);
        // Only the first four destination bytes are rewritten; bytes 4 and 5 keep 10 and 0 from
        // the first call.
        assertArrayEquals(new byte[]{5, 6, 9, 10, 10, 0}, dst.array());
        // The three calls below would read past the 12-byte source or write past the 6-byte
        // destination, and each must throw IOException.
        assertThrows(IOException.class, () -> YuvViewport.plane(src, 6, 2, 2, 0, dst, 3, 1, 2, 2));
        assertThrows(IOException.class, () -> YuvViewport.plane(src, 6, 1, 0, 1, dst, 3, 1, 3, 2));
        assertThrows(IOException.class, () -> YuvViewport.plane(src, 6, 1, 0, 0, dst, 4, 1, 3, 2));
    }
}
