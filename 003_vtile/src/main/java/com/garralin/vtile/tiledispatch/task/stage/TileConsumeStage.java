/*
 * Stage that wraps a single tile consumer: init() initializes the consumer once, execute() runs
 * consume() between a start and an end log line, and cancel() sets the stage flag and forwards the
 * request to the consumer.
 */
package com.garralin.vtile.tiledispatch.task.stage;

import com.garralin.vtile.manager.task.exception.TaskCancelException;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.exception.ConsumeException;
import com.garralin.vtile.tiledispatch.exception.ProduceException;
import com.garralin.vtile.tiledispatch.task.stage.abstractclass.AbstractTaskStage;

public class TileConsumeStage extends AbstractTaskStage {

    ITileConsumer consumer;

    public TileConsumeStage(String name, ITileConsumer consumer) {
        super(name);
        this.consumer = consumer;
    }

    @Override
    public void init() {
        if (init) {
            return;
        }
        // The flag is set only after the consumer initializes, so a failed init is attempted again
        // on the next call.
        consumer.init();
        init = true;
    }

    @Override
    public void execute() throws ConsumeException, TaskCancelException, ProduceException {
        log(name + " 开始");
        // If consume() throws, the end log line is skipped and the exception reaches the caller.
        consumer.consume();
        log(name + " 结束");
    }

    @Override
    public void cancel() {
        cancel = true;
        consumer.cancel();
    }

}
