/*
 * Resamples one run of pixels by linear interpolation between each mapped source pixel and the
 * next. A destination pixel's source position is kept as an integer index plus a remainder over
 * numDstPixels, and those two parts give the blend weights. The last source pixel, having no
 * successor, is copied raw. dstInitialOffset is reused as the running destination cursor, and all
 * buffer access uses absolute indices.
 */
package com.garralin.vtile.resmple;

import com.garralin.vtile.commons.bits.UNumber;

import java.nio.ByteBuffer;

public class Resample1DBilinear implements Fn1DResamplingFunction {
    public static final Resample1DBilinear INSTANCE = new Resample1DBilinear();

    @Override
    public void resampling(ByteBuffer dstBuffer, int dstInitialOffset, int numDstPixels, int dstPixelStride, ByteBuffer srcBuffer, int srcInitialOffset, int numSrcPixels, int srcPixelStride, int numBytesPerPixel) {
        int accumulator = 0;
        for (int dstPixelIndex = 0; dstPixelIndex < numDstPixels; dstPixelIndex++) {
            // Floor of dstPixelIndex * numSrcPixels / numDstPixels; srcPixelIndex below is the
            // matching byte offset, not a pixel index.
            final int srcPixelIndexInRun = accumulator / numDstPixels;
            final int srcPixelIndex = srcPixelIndexInRun * srcPixelStride + srcInitialOffset;

            // Any index at or past the last source pixel, including every index when numSrcPixels
            // is 1, copies the source bytes unchanged.
            if ((srcPixelIndexInRun >= (numSrcPixels - 1))) {
                // If we are on the last pixel of the run, we just copy it "as is" to the display buffer.
                switch (numBytesPerPixel) {
                    case 4:
                        dstBuffer.put(dstInitialOffset + 3, srcBuffer.get(srcPixelIndex + 3));
                    case 3:
                        dstBuffer.put(dstInitialOffset + 2, srcBuffer.get(srcPixelIndex + 2));
                        dstBuffer.put(dstInitialOffset + 1, srcBuffer.get(srcPixelIndex + 1));
                        dstBuffer.put(dstInitialOffset, srcBuffer.get(srcPixelIndex));
                        break;
                    case 1:
                        dstBuffer.put(dstInitialOffset, srcBuffer.get(srcPixelIndex));
                        break;
                }
            } else {
                // Else, we compute a weighted average between the next pixel and the current pixel.
                final int srcPixelIndex2 = (srcPixelIndexInRun + 1) * srcPixelStride + srcInitialOffset;

                // remainder is accumulator modulo numDstPixels, so weight1 + weight2 equals
                // numDstPixels and the division yields a blend within 0..255. With 3 source and 4
                // destination pixels, destination 1 has accumulator 3, index 0 and remainder 3,
                // giving (a*1 + b*3) / 4 truncated; destination 3 reaches index 2 and is copied.
                final int remainder = accumulator - srcPixelIndexInRun * numDstPixels;

                final int weight1 = numDstPixels - remainder;
                final int weight2 = remainder;

                // Channel cases fall through as in the copy branch; other byte counts write
                // nothing.
                switch (numBytesPerPixel) {
                    case 4:
                        dstBuffer.put(dstInitialOffset + 3, (byte) ((UNumber.getUint8(srcBuffer, srcPixelIndex + 3) * weight1 + UNumber.getUint8(srcBuffer, srcPixelIndex2 + 3) * weight2) / numDstPixels));
                    case 3:
                        dstBuffer.put(dstInitialOffset + 2, (byte) ((UNumber.getUint8(srcBuffer, srcPixelIndex + 2) * weight1 + UNumber.getUint8(srcBuffer, srcPixelIndex2 + 2) * weight2) / numDstPixels));
                        dstBuffer.put(dstInitialOffset + 1, (byte) ((UNumber.getUint8(srcBuffer, srcPixelIndex + 1) * weight1 + UNumber.getUint8(srcBuffer, srcPixelIndex2 + 1) * weight2) / numDstPixels));
                        dstBuffer.put(dstInitialOffset, (byte) ((UNumber.getUint8(srcBuffer, srcPixelIndex) * weight1 + UNumber.getUint8(srcBuffer, srcPixelIndex2) * weight2) / numDstPixels));
                        break;
                    case 1:
                        dstBuffer.put(dstInitialOffset, (byte) ((UNumber.getUint8(srcBuffer, srcPixelIndex) * weight1 + UNumber.getUint8(srcBuffer, srcPixelIndex2) * weight2) / numDstPixels));
                        break;
                }
            }
            dstInitialOffset += dstPixelStride;
            // Adding numSrcPixels keeps accumulator at dstPixelIndex * numSrcPixels; that product
            // must fit in an int.
            accumulator += numSrcPixels;
        }
    }
}
