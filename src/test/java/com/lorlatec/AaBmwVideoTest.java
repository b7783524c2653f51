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
            unit[3] = 1; unit[4] = 0x65;
            for (int r = 5; r < unit.length; r++) unit[r] = (byte) r;
            // One unit at a time, 40 ms apart at least (the pacer's 30 fps): the next once the last one's frame
            // is out, or after 300 ms, since a frame decoded over 250 ms after its unit came is dropped.
            for (long end = System.currentTimeMillis() + 20_000, fed = 0, next = 0; frames.size() < 8; Thread.sleep(5)) {
                assertTrue(String.join("\n", log), System.currentTimeMillis() < end);
                if (System.currentTimeMillis() >= next) { video.unit(unit.clone(), 0, frames.isEmpty()); fed = System.currentTimeMillis(); next = fed + 300; }
                LiveVideo.Frame frame = video.pollFrame();
                if (frame != null) { frames.add(frame); next = fed + 40; }
            }
        } finally { video.close(); }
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
