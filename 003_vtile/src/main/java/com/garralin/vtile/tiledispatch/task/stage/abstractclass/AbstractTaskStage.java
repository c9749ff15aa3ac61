/*
 * Base for task stages: takes the stage name through AbstractBaseComponent and keeps the scheduler
 * passed to setLogPool(), leaving init, execute and cancel to subclasses.
 */
package com.garralin.vtile.tiledispatch.task.stage.abstractclass;

import com.garralin.vtile.tiledispatch.base.AbstractBaseComponent;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;

import java.util.concurrent.ScheduledExecutorService;

public abstract class AbstractTaskStage extends AbstractBaseComponent implements ITaskStage {

    /**
     * Null until the owning task calls setLogPool().
     */
    protected ScheduledExecutorService logPool;

    public AbstractTaskStage(String name) {
        super(name);
    }

    @Override
    public void setLogPool(ScheduledExecutorService logPool) {
        this.logPool = logPool;
    }


}
