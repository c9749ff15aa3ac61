/*
 * One step of a tile task: execute() runs it and may throw consume, produce or cancel exceptions,
 * setLogPool() hands it a scheduler, and cancel() asks it to stop.
 */
package com.garralin.vtile.tiledispatch.task.stage;

import com.garralin.vtile.manager.task.exception.TaskCancelException;
import com.garralin.vtile.tiledispatch.base.IBaseComponent;
import com.garralin.vtile.tiledispatch.exception.ConsumeException;
import com.garralin.vtile.tiledispatch.exception.ProduceException;

import java.util.concurrent.ScheduledExecutorService;

public interface ITaskStage extends IBaseComponent {

    void execute() throws ConsumeException, TaskCancelException, ProduceException;

    void setLogPool(ScheduledExecutorService logPool);

    @Override
    void cancel();
}
