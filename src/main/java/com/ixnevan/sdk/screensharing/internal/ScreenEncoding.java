package com.ixnevan.sdk.screensharing.internal;

/**
 * Encodings of the image data in a screen update (ScreenUpdateField.Encoding).
 */
public final class ScreenEncoding {
    private ScreenEncoding() {
    }

    /**
     * getValue() gives the number used in ScreenUpdateField.Encoding; JPEG is 1.
     */
    public enum Format {
        EncodingJPEG(1);

        private final int value;

        private Format(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }
}
