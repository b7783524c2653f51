/*
 * Stand-in for the phone's hardware H.264 codecs (MediaCodec "video/avc"): a Robolectric shadow
 * over ShadowMediaCodec's buffer codecs that adds the YUV images the real ones give.
 * - Decoder: each unit it gets becomes a 1280×720 I420 picture, shown by getOutputImage: luma row
 *   r takes byte r of the unit (modulo its length), U its first byte, V its last.
 * - Encoder: getInputImage shows the input buffer as an I420 picture of the configured size; the
 *   output format carries csd-0 (an SPS of that size) and csd-1 (a PPS); each picture becomes one
 *   Annex-B NAL unit (IDR at first and after a sync-frame request, else non-IDR) holding the mean
 *   luma of each 16×16 macroblock.
 * Register it with @Config(shadows = AvcCodecShadow.class), or for a whole run with the line
 * "shadows=com.lorlatec.AvcCodecShadow" in robolectric.properties.
 */
package com.lorlatec;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class AvcCodecShadow extends ShadowMediaCodec {
    static final String AVC = "video/avc";
    private static final int DECODED_WIDTH = 1280, DECODED_HEIGHT = 720, PICTURE = DECODED_WIDTH * DECODED_HEIGHT * 3 / 2;
    private Encoder encoder;

    @Override @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encode) {
        if (AVC.equals(name) && encode) addEncoder(AVC, new CodecConfig(PICTURE, 1 << 20, encoder = new Encoder()));
        else if (AVC.equals(name)) addDecoder(AVC, new CodecConfig(1 << 20, PICTURE, AvcCodecShadow::decode));
        super.__constructor__(name, nameIsType, encode);
    }

    @Implementation protected Image getOutputImage(int index) {
        ByteBuffer buffer = getBuffer(false, index);
        return buffer == null || encoder != null ? null : image(buffer, DECODED_WIDTH, DECODED_HEIGHT);
    }

    @Implementation protected Image getInputImage(int index) {
        ByteBuffer buffer = getBuffer(true, index);
        return buffer == null || encoder == null ? null : image(buffer, encoder.width, encoder.height);
    }

    @Implementation protected void setParameters(Bundle params) {
        if (encoder != null && params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) encoder.sync = true;
    }

    private static void decode(ByteBuffer in, ByteBuffer out) {
        byte[] unit = new byte[in.remaining()]; in.get(unit);
        if (unit.length == 0) return;
        byte[] row = new byte[DECODED_WIDTH];
        for (int r = 0; r < DECODED_HEIGHT; r++) { Arrays.fill(row, unit[r % unit.length]); out.put(row); }
        byte[] chroma = new byte[DECODED_WIDTH * DECODED_HEIGHT / 4];
        Arrays.fill(chroma, unit[0]); out.put(chroma); Arrays.fill(chroma, unit[unit.length - 1]); out.put(chroma);
    }

    private static final class Encoder implements CodecConfig.Codec {
        volatile int width, height; volatile boolean sync = true;
        @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH); height = format.getInteger(MediaFormat.KEY_HEIGHT);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps(width, height)));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        }
        @Override public void process(ByteBuffer in, ByteBuffer out) {
            out.put(new byte[]{0, 0, 0, 1, (byte) (sync ? 0x65 : 0x41)}); sync = false;
            byte[] luma = new byte[width * height]; in.get(luma);
            for (int my = 0; my < height / 16; my++) for (int mx = 0; mx < width / 16; mx++) {
                int sum = 0;
                for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) sum += luma[(my * 16 + y) * width + mx * 16 + x] & 0xff;
                out.put((byte) Math.max(1, sum / 256));
            }
        }
    }

    /** The picture parameter set that the encoder hands on as csd-1. */
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80};

    /** Baseline SPS (level 3.1, frame_mbs_only, POC type 2) for a picture of whole macroblocks, with its start code. */
    static byte[] sps(int width, int height) {
        Bits bits = new Bits(); bits.put(66, 8).put(0xc0, 8).put(31, 8);
        bits.ue(0).ue(0).ue(2).ue(1).put(0, 1).ue(width / 16 - 1).ue(height / 16 - 1).put(1, 1).put(1, 1).put(0, 1).put(0, 1).put(1, 1);
        byte[] body = bits.bytes(), sps = new byte[body.length + 5];
        sps[3] = 1; sps[4] = 0x67; System.arraycopy(body, 0, sps, 5, body.length);
        return sps;
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream(); private int current, count;
        Bits put(int value, int length) {
            for (int i = length - 1; i >= 0; i--) { current = current << 1 | (value >> i & 1); if (++count == 8) { out.write(current); current = count = 0; } }
            return this;
        }
        Bits ue(int value) { int length = 32 - Integer.numberOfLeadingZeros(value + 1); return put(0, length - 1).put(value + 1, length); }
        byte[] bytes() { while (count != 0) put(0, 1); return out.toByteArray(); }
    }

    private static Image image(ByteBuffer buffer, int width, int height) {
        int luma = width * height;
        Image.Plane[] planes = {plane(buffer, 0, luma, width), plane(buffer, luma, luma / 4, width / 2), plane(buffer, luma * 5 / 4, luma / 4, width / 2)};
        return new Image() {
            { mIsImageValid = true; }
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { mIsImageValid = false; }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int offset, int size, int rowStride) {
        ByteBuffer view = buffer.duplicate(); view.clear(); view.position(offset).limit(offset + size);
        ByteBuffer slice = view.slice();
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return slice; }
        };
    }
}
