package com.lorlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AvcCodecShadow.class)
public class AaBmwVideoTest {
    @Test public void transcodes720pIntoTheMiddle480RowsAt1280x480() throws Exception {
        List<String> log = new ArrayList<>();
        AaBmwVideo video = new AaBmwVideo(log::add);
        List<LiveVideo.Frame> frames = new ArrayList<>();
        byte[] unit = new byte[720];
        try {
            byte[] config = video.configuration();
            assertArrayEquals(Arrays.copyOfRange(AvcCodecShadow.sps(1280, 480), 4, 8), Arrays.copyOfRange(config, 8, 12));
            assertEquals(0x68, config[config.length - 4]);
            for (int i = 0; i < 8; i++) {
                unit[3] = 1; unit[4] = 0x65;
                for (int r = 5; r < unit.length; r++) unit[r] = (byte) r;
                video.unit(unit.clone(), 0, i == 0);
                Thread.sleep(40);
                for (LiveVideo.Frame frame; (frame = video.pollFrame()) != null; ) frames.add(frame);
            }
            for (long end = System.currentTimeMillis() + 500; frames.size() < 8 && System.currentTimeMillis() < end; ) {
                LiveVideo.Frame frame = video.pollFrame(); if (frame != null) frames.add(frame);
            }
        } finally { video.close(); }
        assertTrue(String.join("\n", log), frames.size() >= 6);
        LiveVideo.Frame last = frames.get(frames.size() - 1);
        ByteBuffer frame = ByteBuffer.wrap(last.data);
        assertEquals(1 + 80 * 30, frame.getInt());
        assertEquals(last.data.length, 4 + 1 + 80 * 30);
        assertEquals(0x41, frame.get());
        // Macroblock rows 0 and 1 of the car's picture are rows 120-151 of the phone's, whose luma is the row number.
        assertEquals(127, frame.get() & 0xff);
        assertEquals(143, frame.get(5 + 80) & 0xff);
        assertEquals(0x65, frames.get(0).data[4]);
    }
}
