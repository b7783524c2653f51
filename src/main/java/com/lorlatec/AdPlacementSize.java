/*
 * Scales a fixed design size (360x640 interstitial, 320x80 otherwise) per mille, fits it to the
 * maximum width keeping aspect, and refits to the maximum height if it is still too tall; e.g. a
 * banner at 1500 is 480x120, maxWidth 400 gives 400x100, and maxHeight 90 gives 360x90.
 */
package com.lorlatec;

/** Keeps long and very tall images proportional inside a bounded screen slot. */
final class AdPlacementSize {
    static int[] fit(boolean interstitial, int maxWidth, int maxHeight,
                     int scalePerMille) {
        int designWidth = interstitial ? 360 : 320;
        int designHeight = interstitial ? 640 : 80;
        int scaledWidth = designWidth * scalePerMille / 1000;
        int scaledHeight = designHeight * scalePerMille / 1000;
        int width = Math.max(1, Math.min(scaledWidth, maxWidth));
        int height = Math.max(1, (int) ((long) width * scaledHeight / Math.max(1, scaledWidth)));
        if (height > maxHeight) {
            height = Math.max(1, maxHeight);
            width = Math.max(1, (int) ((long) height * scaledWidth / Math.max(1, scaledHeight)));
        }
        return new int[] { width, height };
    }
}
