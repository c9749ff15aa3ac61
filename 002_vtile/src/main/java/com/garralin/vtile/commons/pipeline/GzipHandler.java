/*
 * Compresses pushed byte arrays with MiGzOutputStream and feeds the output to the next handler.
 * The inner BytesOutputStream is the compressor's sink: each slice written to it is copied into a
 * fresh array and pushed downstream, and failures are rethrown unchecked. end closes the
 * compressor so it writes its remaining blocks, then ends the next handler.
 */
package com.garralin.vtile.commons.pipeline;

import com.linkedin.migz.MiGzOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class GzipHandler extends AbstractHandler implements Handler,AutoCloseable {
    private  Integer blockSize;
    private MiGzOutputStream zipOutputStream;
    private BytesOutputStream outputStream;
    /**
     * The single-byte write and flush do nothing; only array writes pass data downstream.
     */
    class BytesOutputStream extends OutputStream{
        GzipHandler handler;
        BytesOutputStream(GzipHandler handler) {
            this.handler = handler;
        }
        @Override
        public void write(int b) throws IOException {
        }
        @Override
        public synchronized void flush() throws IOException {
        }
        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            // Copies exactly the written slice, so the downstream handler receives an array of
            // length len and not the caller's array.
            byte[] out = new byte[len];
            System.arraycopy(b, off, out, 0, len);
            try {
                if(handler.next!=null)
                    handler.next.pushData(out);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    public GzipHandler(Integer threadCount,Integer blockSize,Integer compressionLevel) {
        this.blockSize = blockSize;
        outputStream = new BytesOutputStream(this);
        zipOutputStream = new MiGzOutputStream(outputStream,
                threadCount,
                blockSize).setCompressionLevel(compressionLevel);
    }
    @Override
    public synchronized <T> void pushData(T object) throws Exception {
        byte[] data = (byte[]) object;
        try {
            zipOutputStream.write(data);
        }catch (Exception e){
            throw e;
        }
    }
    @Override
    public synchronized void end() throws Exception{
        outputStream.flush();
        // Closing must come before next.end so the final compressed blocks reach the next handler
        // before it is ended.
        zipOutputStream.close();
        if(next!=null)
            next.end();
    }

    @Override
    public void close() throws Exception {
        // Closes the compressor without ending the next handler.
        zipOutputStream.close();
    }
}
