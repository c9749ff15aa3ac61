/*
 * Contract for a component that produces tile data. produce runs the generation and can end in
 * ProduceException or TaskCancelException, send hands on a batch, and the task logger and
 * scheduled log pool come in through setters.
 */
package com.garralin.vtile.tiledispatch.producer;

import com.garralin.vtile.manager.task.exception.TaskCancelException;
import com.garralin.vtile.manager.task.log.ITaskLogger;
import com.garralin.vtile.tiledispatch.base.IBaseComponent;
import com.garralin.vtile.tiledispatch.exception.ProduceException;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public interface ITileProducer extends IBaseComponent {

    /**
     * 消息发送
     *
     * @throws ProduceException
     * @throws TaskCancelException
     */
    void produce() throws ProduceException, TaskCancelException;

    /**
     * 消息发送
     *
     * @param data data
     */
    <T> void send(List<T> data);

    /**
     * setLogger
     *
     * @param cutLogger cutLogger
     */
    @Override
    void setLogger(ITaskLogger cutLogger);

    void setLogPool(ScheduledExecutorService executor);
}
