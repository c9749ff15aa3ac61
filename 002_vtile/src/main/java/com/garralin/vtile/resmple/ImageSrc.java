/*
 * Plain holder for a pixel buffer and its width, height and bytes per pixel, set once in the
 * constructor and read through getters.
 */
package com.garralin.vtile.resmple;

import java.nio.ByteBuffer;

public class ImageSrc {

    /**
     * Fields are package-private, so classes in this package can read or change them directly.
     */
    int width;
    int height;
    int numBytesPerPixel;
    ByteBuffer dstBuffer;

    public ImageSrc(ByteBuffer dstBuffer, int width, int height, int numBytesPerPixel) {
        this.width = width;
        this.height = height;
        this.dstBuffer = dstBuffer;
        this.numBytesPerPixel = numBytesPerPixel;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ByteBuffer getDstBuffer() {
        return dstBuffer;
    }

    public int getNumBytesPerPixel() {
        return numBytesPerPixel;
    }

}
