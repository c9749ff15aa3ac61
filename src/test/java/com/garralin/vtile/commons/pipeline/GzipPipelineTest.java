package com.garralin.vtile.commons.pipeline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** GzipHandler then GunzipHandler in one pipeline give back the bytes pushed in. */
@Timeout(60)
class GzipPipelineTest {

    /** Last handler: collects what reaches it and counts end() calls. */
    static class Collector extends AbstractHandler {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ends;

        @Override
        public synchronized <T> void pushData(T data) {
            byte[] bytes = (byte[]) data;
            out.write(bytes, 0, bytes.length);
        }

        @Override
        public void end() {
            ends++;
        }

        @Override
        public void close() {
        }
    }

    @Test
    void roundTripGivesBackTheInput() throws Exception {
        // 3 MB of half random, half repeated bytes in blocks of 4079 bytes: the compressed stream
        // (about 1.7 MB) is split by GunzipHandler's 512 KB buffer inside block data, and at 1 MB
        // inside a block header (11 of its 20 bytes before the split).
        Random random = new Random(42);
        byte[] input = new byte[3 * 1024 * 1024 + 1234];
        for (int i = 0; i < input.length; i += 64) {
            if ((i / 64) % 2 == 0) {
                byte[] chunk = new byte[Math.min(64, input.length - i)];
                random.nextBytes(chunk);
                System.arraycopy(chunk, 0, input, i, chunk.length);
            } else {
                Arrays.fill(input, i, Math.min(i + 64, input.length), (byte) 'a');
            }
        }

        Collector collector = new Collector();
        Pipeline pipeline = new Pipeline()
                .addLast(new GzipHandler(2, 4079, 6))
                .addLast(new GunzipHandler(2))
                .addLast(collector);
        // odd-sized pushes
        for (int off = 0; off < input.length; off += 7919) {
            pipeline.pushData(Arrays.copyOfRange(input, off, Math.min(off + 7919, input.length)));
        }
        pipeline.end();

        assertArrayEquals(input, collector.out.toByteArray());
        assertEquals(1, collector.ends);
    }

    @Test
    void aFailingLastHandlerFailsEndInsteadOfHanging() throws Exception {
        Collector failing = new Collector() {
            @Override
            public synchronized <T> void pushData(T data) {
                throw new IllegalStateException("disk full");
            }
        };
        Pipeline pipeline = new Pipeline()
                .addLast(new GzipHandler(2, 4079, 6))
                .addLast(new GunzipHandler(2))
                .addLast(failing);
        pipeline.pushData(new byte[100000]);

        assertThrows(RuntimeException.class, pipeline::end);
        assertEquals(0, failing.ends);
    }
}
