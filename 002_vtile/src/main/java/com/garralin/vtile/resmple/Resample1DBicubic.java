/*
 * Resamples one run of pixels from a source buffer into a destination buffer with a cubic kernel.
 * Each destination pixel is mapped back into source space, up to four neighbouring source pixels
 * are weighed with getBicubicWeight, and each channel's weighted average is written, or zeros when
 * the weights sum to nothing. Offsets and strides are in bytes and all access uses absolute
 * ByteBuffer indices, so buffer positions stay unchanged; a stride of one row lets the same call
 * walk a column.
 */
package com.garralin.vtile.resmple;

import com.garralin.vtile.commons.bits.UNumber;

import java.nio.ByteBuffer;

public class Resample1DBicubic implements Fn1DResamplingFunction {
    public static final Resample1DBicubic INSTANCE = new Resample1DBicubic();

    /**
     * With B = 0 and C = 0.5 the kernel in getBicubicWeight is the Catmull-Rom spline: weight 1 at
     * distance 0, and 0 at distance 1 and at 2 or more.
     */
    static final double B = 0.0;
    static final double C = 0.5;

    /**
     * Zero byte written to every channel of a destination pixel that received no weight.
     */
    static final byte b0 = 0;

    /**
     * Piecewise cubic in |x|: one polynomial below 1, another from 1 up to 2, and zero beyond; for
     * example x = 0 gives (6 - 2B) / 6 = 1.
     */
    double getBicubicWeight(double x) {
        x = Math.abs(x);
        if (x < 1.0) {
            return ((12 - 9 * B - 6 * C) * x * x * x + (-18 + 12 * B + 6 * C) * x * x + (6 - 2 * B)) / 6.0f;
        } else if (x < 2) {
            return ((-B - 6 * C) * x * x * x + (6 * B + 30 * C) * x * x + (-12 * B - 48 * C) * x + (8 * B + 24 * C)) / 6.0f;
        } else {
            return 0;
        }
    }

    @Override
    public void resampling(ByteBuffer dstBuffer, int dstInitialOffset, int numDstPixels, int dstPixelStride, ByteBuffer srcBuffer, int srcInitialOffset, int numSrcPixels, int srcPixelStride, int numBytesPerPixel) {
        int dstPixelOffsetInBuffer = dstInitialOffset;
        int accumulator = 0;

        for (int dstPixelIndex = 0; dstPixelIndex < numDstPixels; dstPixelIndex++) {
            // accumulator holds dstPixelIndex * numSrcPixels, so this is that product
            // floor-divided by numDstPixels; with 8 source and 4 destination pixels, destination 1
            // maps to source 2. The product must fit in an int.
            final int dstPixelIndexInSrcSpace = accumulator / numDstPixels;

            int srcPixelIndex = dstPixelIndexInSrcSpace;
            // The window runs from one pixel before to two after, clamped to the run; with
            // numSrcPixels 0 it is empty, so the pixel is cleared.
            final int firstSrcPixelIndex = Math.max(srcPixelIndex - 1, 0);
            final int lastSrcPixelIndex = Math.min(srcPixelIndex + 2, numSrcPixels - 1);

            double accumulator3 = 0, accumulator2 = 0, accumulator1 = 0, accumulator0 = 0;
            double totalWeight = 0;

            int srcPixelOffsetInBuffer = firstSrcPixelIndex * srcPixelStride + srcInitialOffset;

            for (int srcPixelIndexInRun = firstSrcPixelIndex; srcPixelIndexInRun <= lastSrcPixelIndex; srcPixelIndexInRun++) {
                // The distance is scaled in int arithmetic before widening, so it truncates toward
                // zero: with 8 source and 4 destination pixels, distances -1, 0, 1, 2 become 0, 0,
                // 0, 1, giving weights 1, 1, 1, 0.
                final double srcPixelWeight = getBicubicWeight(
                        (srcPixelIndexInRun - dstPixelIndexInSrcSpace) * numDstPixels / numSrcPixels);

                // The cases fall through: 4 bytes gathers channels 3 to 0, 3 bytes channels 2 to
                // 0, and 1 byte only channel 0; any other size gathers nothing but still adds to
                // totalWeight.
                switch (numBytesPerPixel) {
                    case 4:
                        accumulator3 += UNumber.getUint8(srcBuffer, srcPixelOffsetInBuffer + 3) * srcPixelWeight;
                    case 3:
                        accumulator2 += UNumber.getUint8(srcBuffer, srcPixelOffsetInBuffer + 2) * srcPixelWeight;
                        accumulator1 += UNumber.getUint8(srcBuffer, srcPixelOffsetInBuffer + 1) * srcPixelWeight;
                    case 1:
                        accumulator0 += UNumber.getUint8(srcBuffer, srcPixelOffsetInBuffer + 0) * srcPixelWeight;
                }

                totalWeight += srcPixelWeight;
                srcPixelOffsetInBuffer += srcPixelStride;
            }

            // Dividing by totalWeight normalises the kernel, since weights in a clamped window
            // need not sum to 1. In the writes, case 4 falls into case 3, which writes channels 2
            // to 0; other sizes write nothing.
            if (totalWeight > 0) {
                // Compute a weighted average of all the pixels of the source that contributed to the current display pixel
                switch (numBytesPerPixel) {
                    case 4:
                        dstBuffer.put(dstPixelOffsetInBuffer + 3, (byte) (accumulator3 / totalWeight));
                    case 3:
                        dstBuffer.put(dstPixelOffsetInBuffer + 2, (byte) (accumulator2 / totalWeight));
                        dstBuffer.put(dstPixelOffsetInBuffer + 1, (byte) (accumulator1 / totalWeight));
                        dstBuffer.put(dstPixelOffsetInBuffer + 0, (byte) (accumulator0 / totalWeight));
                        break;
                    case 1:
                        dstBuffer.put(dstPixelOffsetInBuffer, (byte) (accumulator0 / totalWeight));
                }
            } else {
                // No pixel of the source contributed to the current display pixel, so it is cleared.
                switch (numBytesPerPixel) {
                    case 4:
                        dstBuffer.put(dstPixelOffsetInBuffer + 3, b0);
                    case 3:
                        dstBuffer.put(dstPixelOffsetInBuffer + 2, b0);
                        dstBuffer.put(dstPixelOffsetInBuffer + 1, b0);
                        dstBuffer.put(dstPixelOffsetInBuffer + 0, b0);
                        break;
                    case 1:
                        dstBuffer.put(dstPixelOffsetInBuffer, b0);
                        break;
                }
            }

            dstPixelOffsetInBuffer += dstPixelStride;
            // Adding numSrcPixels keeps accumulator equal to the next dstPixelIndex * numSrcPixels
            // without a multiplication.
            accumulator += numSrcPixels;
        }
    }
}
