/*
 * Stage that wraps a single tile producer: init() initializes the producer once, execute() runs
 * produce() between a start and an end log line, and cancel() sets the stage flag and forwards the
 * request to the producer.
 */
package com.garralin.vtile.tiledispatch.task.stage;

import com.garralin.vtile.manager.task.exception.TaskCancelException;
import com.garralin.vtile.tiledispatch.exception.ConsumeException;
import com.garralin.vtile.tiledispatch.exception.ProduceException;
import com.garralin.vtile.tiledispatch.producer.ITileProducer;
import com.garralin.vtile.tiledispatch.task.stage.abstractclass.AbstractTaskStage;

public class TileProduceStage extends AbstractTaskStage {

    ITileProducer producer;

    Integer startLevel;
    Integer endLevel;

    public TileProduceStage(String name, ITileProducer producer,Integer startLevel,Integer endLevel) {
        super(name);
        this.producer = producer;
        this.startLevel = startLevel;
        this.endLevel = endLevel;
    }

    @Override
    public void init() {
        if (init) {
            return;
        }
        // The flag is set only after the producer initializes, so a failed init is attempted again
        // on the next call.
        producer.init();
        init = true;
    }

    @Override
    public void execute() throws ConsumeException, TaskCancelException, ProduceException {
        log(name + " 开始");
        // If produce() throws, the end log line is skipped and the exception reaches the caller.
        producer.produce();
        log(name + " 结束");
    }

    @Override
    public void cancel() {
        cancel = true;
        producer.cancel();
    }

}
