/*
 * Contract for resampling numSrcPixels pixels into numDstPixels pixels in one direction, with byte
 * offsets and strides for each buffer.
 */
package com.garralin.vtile.resmple;

import java.nio.ByteBuffer;

public interface Fn1DResamplingFunction {
    void resampling(ByteBuffer dstBuffer, int dstInitialOffset, int numDstPixels, int dstPixelStride, ByteBuffer srcBuffer, int srcInitialOffset, int numSrcPixels, int srcPixelStride, int numBytesPerPixel);
}
