package com.lorlatec;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Places the car's 1280×480 window in a decoded picture and copies YUV planes into it. */
final class YuvViewport {
    static final int WIDTH = 1280, HEIGHT = 480;

    /** First row of the 480-row window centred in the crop, kept even for the chroma planes. */
    static int top(int cropWidth, int cropHeight, int cropTop) throws IOException {
        if (cropWidth < WIDTH || cropHeight < HEIGHT || cropTop < 0) throw new IOException("BMW YUV crop " + cropWidth + "×" + cropHeight);
        int top = cropTop + (cropHeight - HEIGHT) / 2;
        if ((top & 1) != 0) top += top > cropTop ? -1 : 1;
        if (top + HEIGHT > cropTop + cropHeight) throw new IOException("BMW YUV crop has no even window");
        return top;
    }

    /** Copies width×height samples from (srcX, srcY) of src to the top left of dst; every index is checked first. */
    static void plane(ByteBuffer src, int srcRowStride, int srcPixelStride, int srcX, int srcY, ByteBuffer dst,
                      int dstRowStride, int dstPixelStride, int width, int height) throws IOException {
        if (width < 1 || height < 1 || srcX < 0 || srcY < 0 || srcPixelStride < 1 || dstPixelStride < 1
                || srcRowStride < 1 || dstRowStride < 1
                || (long) (srcY + height - 1) * srcRowStride + (long) (srcX + width - 1) * srcPixelStride >= src.limit()
                || (long) (height - 1) * dstRowStride + (long) (width - 1) * dstPixelStride >= dst.limit())
            throw new IOException("BMW YUV plane bounds");
        for (int row = 0; row < height; row++) {
            int from = (srcY + row) * srcRowStride + srcX * srcPixelStride, to = row * dstRowStride;
            if (srcPixelStride == 1 && dstPixelStride == 1) {
                ByteBuffer source = src.duplicate(), target = dst.duplicate();
                ((Buffer) source).limit(from + width).position(from); ((Buffer) target).position(to); target.put(source);
            } else for (int x = 0; x < width; x++) dst.put(to + x * dstPixelStride, src.get(from + x * srcPixelStride));
        }
    }
}
