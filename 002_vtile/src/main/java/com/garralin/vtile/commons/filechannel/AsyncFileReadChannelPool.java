/*
 * Serves asynchronous positional reads of one file through a fixed set of AsynchronousFileChannel
 * instances opened on it. Callers enqueue requests with read, which blocks while the bounded queue
 * is full and returns a future. A single dispatcher thread started by init takes each request,
 * waits under the shared lock until some channel is free, marks it busy and starts the read. The
 * completion handler stores the filled buffer or the error in the future, frees the channel and
 * wakes the dispatcher. init must run before read, and close closes the channels, stops the
 * dispatcher and fails queued requests.
 */
package com.garralin.vtile.commons.filechannel;

import com.garralin.vtile.exception.UException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AsyncFileReadChannelPool {

    final Path filePath;
    final int readFileChannelNum;
    /**
     * Bounded hand-off between callers of read and the dispatcher; it is created in init, so
     * calling read before init throws a NullPointerException.
     */
    BlockingQueue<DataRequest> queue;
    final int queueSize;
    /**
     * One holder per opened channel; a holder's using flag is changed only while lock is held.
     */
    FileChannelHolder [] pool;
    Executor executor;
    boolean isClose = false;
    final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled after every finished read so the dispatcher, waiting in getUnusedFileChannelPool,
     * rescans the pool.
     */
    final Condition allFileChannelInUse =  lock.newCondition();
    /**
     * When true each request gets a new direct buffer of exactly the requested length, otherwise a
     * heap buffer.
     */
    boolean useDirect = true; //是否使用直接缓冲区


    public AsyncFileReadChannelPool(Path filePath ,int readFileChannelNum, int queueSize) {
        this.filePath = filePath;
        this.readFileChannelNum = readFileChannelNum;
        this.queueSize = queueSize;
    }

    public void init() throws IOException {
        // Channels are opened before the dispatcher starts, so an IOException here leaves no
        // thread running.
        createFileChannelPool();
        queue = new ArrayBlockingQueue<>(queueSize);
        executor = Executors.newSingleThreadExecutor();

        // The dispatcher holds the lock from choosing a channel until the read has been started,
        // so completion handlers wait on the lock until then.
        executor.execute(()->{
            while (!isClose){
                DataRequest dataRequest = null;

                try {
                    //阻塞等待
                     dataRequest = queue.take();
                } catch (InterruptedException e) {
                    // An interrupt skips to the loop check; close sets isClose before shutdownNow
                    // interrupts, so the loop then ends.
                    UException.printStackTrace(e);
                    continue;
                }

                lock.lock();
                FileChannelHolder holder = getUnusedFileChannelPool();
                doRead(holder,dataRequest);
                lock.unlock();
            }
        });
    }

    /**
     * Called with the lock held; the buffer is stored without flipping, so its position equals the
     * bytes read, and a read at or past end of file completes with an empty buffer.
     */
    private void doRead(FileChannelHolder holder, DataRequest dataRequest) {

        holder.using = true;
        ByteBuffer buffer ;
        if (useDirect) {
             buffer = ByteBuffer.allocateDirect(dataRequest.lenght);
        }else {
             buffer = ByteBuffer.allocate(dataRequest.lenght);
        }
        //读取完成 需要解锁
        holder.channel.read(buffer ,dataRequest.offset,buffer,new CompletionHandler<Integer, ByteBuffer>() {
            @Override
            public void completed(Integer result, ByteBuffer attachment) {

                lock.lock();
                dataRequest.buffer = attachment;
                dataRequest.future.complete(dataRequest);
                holder.using = false;
                allFileChannelInUse.signalAll();
                lock.unlock();
            }

            @Override
            public void failed(Throwable exc, ByteBuffer attachment) {

                lock.lock();
                dataRequest.future.completeExceptionally(exc);
                holder.using = false;
                allFileChannelInUse.signalAll();
                lock.unlock();

            }
        });
    }

    /**
     * Returns the first free holder in pool order; when all are busy, await releases the lock so
     * handlers can clear a flag and signal, then the scan repeats. E.g. with two channels both
     * reading, the dispatcher sleeps until one read completes.
     */
    private FileChannelHolder getUnusedFileChannelPool() {
        FileChannelHolder holderUnused = null;

        while (holderUnused == null){
            for (FileChannelHolder holder:pool){
                if (!holder.using){
                    holderUnused = holder;
                    return holder;
                }
            }
            //没有可用FileChannel
            try {
                allFileChannelInUse.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return holderUnused;
    }

    /**
     * Opens readFileChannelNum read-only channels on the same path; with zero channels
     * getUnusedFileChannelPool finds nothing and keeps waiting.
     */
    void createFileChannelPool() throws IOException {

         pool = new FileChannelHolder[readFileChannelNum];

         for (int i = 0;i <readFileChannelNum ; i++){
             AsynchronousFileChannel channel = AsynchronousFileChannel.open(filePath, StandardOpenOption.READ);
             pool[i] = FileChannelHolder.create(channel);
         }
    }

    /**
     * Closes every channel, stops the dispatcher and fails any requests still queued.
     */
    public void  close(){
        // Channels close first; any read still in flight then completes through failed, with
        // AsynchronousCloseException.
        for (int i = 0;i <readFileChannelNum ; i++){
            try {
                pool[i].channel.close();
            } catch (IOException e) {
                UException.printStackTrace(e);
            }
        }
        isClose = true;
        ((ExecutorService) executor).shutdownNow();
        // Queued requests never reach a channel, so they are failed here rather than left
        // incomplete.
        DataRequest pending;
        while ((pending = queue.poll()) != null) {
            pending.future.completeExceptionally(new ClosedChannelException());
        }
    }


    /**
     * Blocks while queueSize requests are already waiting; the future completes with this same
     * request object carrying the buffer.
     */
    public CompletableFuture<DataRequest> read(String key,long offset, int lenght) throws InterruptedException {
        DataRequest dataRequest = DataRequest.build(key ,offset , lenght);
        queue.put(dataRequest);
        return dataRequest.future;
    }

    /**
     * One read's position, length and caller key; buffer stays null until the read succeeds.
     */
    public static class DataRequest {
        long offset;
         int lenght;
         ByteBuffer buffer;
         String key;
         CompletableFuture<DataRequest> future;

        static DataRequest build(String key,long offset,int lenght) {
            DataRequest dataRequest = new DataRequest();
            dataRequest.offset = offset;
            dataRequest.lenght = lenght;
            CompletableFuture<DataRequest> future = new CompletableFuture<>();
            dataRequest.future = future;
            dataRequest.key = key;

            return dataRequest;
        }

        public long getOffset() {
            return offset;
        }

        public int getLenght() {
            return lenght;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public String getKey() {
            return key;
        }
    }

     /**
      * Pairs a channel with the busy flag the dispatcher and handlers coordinate on.
      */
     static class FileChannelHolder {
         volatile boolean using = false;
         AsynchronousFileChannel channel;

        static FileChannelHolder create(AsynchronousFileChannel channel){
            FileChannelHolder holder = new FileChannelHolder();
            holder.channel = channel;
            return holder;
        }
    }
}
