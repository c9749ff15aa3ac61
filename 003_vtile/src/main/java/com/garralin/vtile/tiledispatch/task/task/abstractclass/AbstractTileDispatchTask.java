/*
 * Runs a tile dispatch task as an ordered list of stages that subclasses fill, calling each
 * stage's init and then execute on the calling thread. Outcome is tracked through the cancel,
 * pause, error and success flags. nextIndex counts finished stages: start skips stages below it,
 * and cancel or pause stop the stage at that index. Registered callbacks fire at start, on
 * success, or from error(), which picks pause, cancel or error by flag. release shuts down only
 * the executor the task created itself.
 */
package com.garralin.vtile.tiledispatch.task.task.abstractclass;

import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.manager.task.ITaskCallback;
import com.garralin.vtile.manager.task.ITileDispatchTask;
import com.garralin.vtile.manager.task.exception.TaskCancelException;
import com.garralin.vtile.manager.task.exception.TaskInterruptException;
import com.garralin.vtile.manager.task.log.ITaskLogger;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.base.AbstractBaseComponent;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.producer.ITileProducer;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.v4.MapCutTaskV4;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 瓦片预热任务
 */
public abstract class AbstractTileDispatchTask extends AbstractBaseComponent implements ITileDispatchTask {
    private static Logger logger = LoggerFactory.getLogger(AbstractTileDispatchTask.class);
    /**
     * 瓦片生产者
     */
    protected ITileProducer tileProducer;

    /**
     * 瓦片消费者
     */
    protected ITileConsumer tileConsumer;
    /**
     * 任务初始化
     */
    protected boolean isInit = false;
    /**
     * 取消任务
     */
    protected boolean cancel = false;
    /**
     * 暂停任务
     */
    protected boolean pause = false;
    /**
     * 任务异常
     */
    protected boolean error = false;
    /**
     * 任务成功
     */
    protected boolean success = false;
    /**
     * 是否已释放
     */
    protected boolean isReleased = false;
    /**
     * 任务成功回调
     */
    protected ITaskCallback onSuccess;
    /**
     * 任务异常回调函数
     */
    protected ITaskCallback onError;
    /**
     * 任务启动回调函数
     */
    protected ITaskCallback onStart;
    /**
     * 取消任务回调函数
     */
    protected ITaskCallback onCancel;
    /**
     * 暂停任务回调函数
     */
    protected ITaskCallback onPause;
    /**
     * 下一阶段索引
     */
    protected int nextIndex = 0;

    /**
     * 子任务集合
     */
    protected List<ITaskStage> stages = new ArrayList<ITaskStage>();
    /**
     * 是否恢复任务
     */
    protected boolean resume = false;
    /**
     * 格网系统类型
     */
    protected IGridSystem grid;
    /**
     * 服务等级下限
     */
    protected Integer beginLevel;
    /**
     * 服务等级上限
     */
    protected Integer endLevel;
    /**
     * geometry 的 bbox
     */
    protected String bbox;
    /**
     * 线程池
     */
    protected ExecutorService executor;
    /**
     * The executor that the task made itself in init because none was handed in; release shuts it
     * down.
     */
    protected ExecutorService ownExecutor;
    /**
     * 日志线程池
     */
    protected ScheduledExecutorService logPool;

    /**
     * 是否为子任务
     */
    private Boolean isChild = false;

    /**
     * 数据落盘 等待时间
     */
    public static Integer dataPlateWaitingTime = null;

    public AbstractTileDispatchTask(String name) {
        super(name);
    }

    /**
     * 设置线程池
     *
     * @param executor
     */
    @Override
    public void setExecutor(ExecutorService executor) {
        // The update tasks create their own executor in init only while this is still null, so an
        // executor meant to be used must be set before init.
        this.executor = executor;
    }

    /**
     * 启动任务
     *
     * @throws Exception
     */
    @Override
    public void start() throws Exception {
        // Read once before the loop and used as the denominator of every progress line.
        int subtasksNum = stages.size();
        boolean isV4Task = this instanceof MapCutTaskV4;
        // 任务开始后控制台打印信息
        logger.info(Log4jUtil.MARKER_DIAG, "==>启动矢量瓦片预热任务：{}, 分段子任务个数：{}", name, subtasksNum);
        // onStart fires outside the try, so an exception from it propagates as is and error() is
        // not called.
        if (null != onStart) {
            onStart.callback();
        }

        try {
            long timeStart = 0;
            log(name + " 开始");

            for (int i = 0; i < stages.size(); i++) {
                logger.info(Log4jUtil.MARKER_DIAG, "==>任务【{}】Stage-{} 启动, {}", getName(), i + 1, this.stages.get(i).getName());
                // 计时开始
                timeStart = System.currentTimeMillis();
                // Cancellation is checked only between stages, even for skipped ones. The
                // TaskCancelException goes through the catch below, where error() fires onCancel
                // or onPause rather than onError.
                if (cancel) {
                    throw new TaskCancelException("任务在 " + stages.get(i).getName() + " 开始前被取消");
                }
                // Stages with an index below nextIndex count as finished and are skipped. Example:
                // with three stages and nextIndex already 2, only the third runs, and afterwards
                // nextIndex is 3.
                if (nextIndex <= i) {
                    /**
                     * 起始Stage不等待，V4任务不进入此逻辑
                     */
                    if (null != AbstractTileDispatchTask.dataPlateWaitingTime && (i > 0 || isChild) && !isV4Task) {
                        // 等待数据落盘
                        log("等待数据落盘: " + AbstractTileDispatchTask.dataPlateWaitingTime + "秒");
                        // The wait is given in seconds, so 5 sleeps 5000 ms. It is skipped before
                        // the first stage of a top-level task but applies before each later stage
                        // and before a child task's first stage.
                        Thread.sleep(AbstractTileDispatchTask.dataPlateWaitingTime * 1000);
                    }
                    ITaskStage stage = this.stages.get(i);
                    stage.init();
                    stage.execute();
                    // Advances only after execute returns normally, so a failed or cancelled stage
                    // stays at nextIndex for cancel, pause and the error log.
                    nextIndex++;

                    // 计时结束
                    final double taskSeconds = (System.currentTimeMillis() - timeStart) * 1.0 / 1000;
                    // Duration is milliseconds divided by 1000, printed with three decimals; for
                    // example, 2345 ms gives 2.345 s.
                    logger.info(Log4jUtil.MARKER_DIAG, "==>任务【{}】Stage-{} 结束, '{}' 耗时: {} s, 总进度: {} / {}\n\n", getName(), (i + 1), stage.getName(), String.format("%.3f", taskSeconds), (i + 1), subtasksNum);
                    log(String.format("==>任务【%s】Stage-%d 结束, '%s' 耗时: %s s, 总进度: %d / %d", getName(), (i + 1), stage.getName(), String.format("%.3f", taskSeconds), (i + 1), subtasksNum));
                }
            }
        } catch (Exception e) {
            // 任务异常结束时控制台打印信息
            logger.error(Log4jUtil.MARKER_DIAG, "==>任务【{}】Stage-{} 异常结束! 总进度: {} / {}\n", getName(), nextIndex + 1, nextIndex + 1, subtasksNum);

            // The failing stage is reported as nextIndex + 1: with two finished stages, a failure
            // in the third reads Stage-3.
            logger.error("==>瓦片预热任务 " + getName() + " 异常结束！错误信息：" + e.getMessage(), e);
            log(name + " 异常结束");
            log(e.getMessage());
            // error() chooses onPause, onCancel or onError. The cause is then wrapped, so a
            // cancellation also reaches the caller as TaskInterruptException.
            error();
            // 异常结束时抛出任务中断异常
            throw new TaskInterruptException(e);
        }
        logger.info("==>任务结束：" + getName());
        try {
            // If success() throws, for example from a subclass's cache drop, the failure is logged
            // and error is set, but start returns normally. success stays false because the flag
            // is set only after onSuccess returns.
            success();
        } catch (Exception exception){
            logger.error("瓦片预热成功回调事件响应失败", exception);
            cutLogger.log("瓦片预热成功回调事件响应失败");
            this.error = true;
        }
        log(name + " 结束");
    }

    /**
     * 任务成功结束
     *
     * @throws Exception
     */
    public void success() throws Exception {
        if (null != onSuccess) {
            onSuccess.callback();
        }
        success = true;
    }

    /**
     * 任务异常结束
     */
    public void error() {
        // pause is tested first because pause() also sets cancel. Only when neither flag is set
        // does error become true and onError fire.
        if (pause) {
            if (null != onPause) {
                onPause.callback();
            }
        } else if (cancel) {
            if (null != onCancel) {
                onCancel.callback();
            }
        } else {
            error = true;
            if (null != onError) {
                onError.callback();
            }
        }
    }


    /**
     * 取消瓦片预热任务
     */
    @Override
    public void cancel() {
        // Before init there are no stages to stop, so the call is ignored and the cancel flag
        // stays false.
        if (!isInit) {
            return;
        }
        // The flag stops start at the next stage boundary, and the stage at nextIndex, which is
        // running or next to run, is cancelled directly.
        cancel = true;
        if (nextIndex < stages.size()) {
            ITaskStage stage = stages.get(nextIndex);
            stage.cancel();
        }
    }

    /**
     * 暂停瓦片预热任务
     */
    @Override
    public void pause() {
        if (!isInit) {
            return;
        }
        // A pause is a cancel plus the pause flag, so start stops the same way and error() then
        // fires onPause instead of onCancel.
        cancel = true;
        pause = true;

        if (nextIndex < stages.size()) {
            ITaskStage stage = stages.get(nextIndex);
            stage.cancel();
        }
    }

    /**
     * 实现任务成功时的回调函数
     *
     * @param onSuccess
     */
    public void onSuccess(ITaskCallback onSuccess) {
        this.onSuccess = onSuccess;
    }

    /**
     * 实现任务异常时的回掉函数
     *
     * @param onError
     */
    public void onError(ITaskCallback onError) {
        this.onError = onError;
    }

    /**
     * 实现任务启动时的回调函数
     *
     * @param onStart
     */
    public void onStart(ITaskCallback onStart) {
        this.onStart = onStart;
    }

    /**
     * 实现任务取消时的回调函数
     *
     * @param onCancel
     */
    public void onCancel(ITaskCallback onCancel) {
        this.onCancel = onCancel;
    }

    /**
     * 实现任务暂停时的回调函数
     *
     * @param onPause
     */
    public void onPause(ITaskCallback onPause) {
        this.onPause = onPause;
    }

    /**
     * 判断任务是否异常
     *
     * @return
     */
    @Override
    public boolean isError() {
        return error;
    }

    /**
     * 判断任务是否成功
     *
     * @return
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * 设置任务日志记录器
     *
     * @param cutLogger
     */
    @Override
    public void setLogger(ITaskLogger cutLogger) {
        // Stages and consumers built in a subclass init take this logger at that moment, so set it
        // before init.
        this.cutLogger = cutLogger;
    }

    /**
     * 设置日志线程池
     *
     * @param logPool
     */
    @Override
    public void setLogPool(ScheduledExecutorService logPool) {
        this.logPool = logPool;
    }

    public boolean isResume() {
        return resume;
    }

    /**
     * 设置是否恢复任务
     *
     * @param resume
     */
    public void setResume(boolean resume) {
        // The update tasks pass this to every handler stream built in init. When it is true they
        // skip dropping the service cache on success.
        this.resume = resume;
    }


    /**
     * 设置是否是子任务
     *
     * @param isChild
     */
    public void setIsChild(Boolean isChild) {
        // A child task also waits dataPlateWaitingTime before its first stage.
        this.isChild = isChild;
    }

    /**
     * 获取任务名称
     *
     * @return 返回任务名称
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * 任务是否结束
     *
     * @return
     */
    @Override
    public boolean isFinished() {
        // Because pause() sets cancel too, a paused task also reports finished, and so does one
        // whose success() failed, through error.
        return success || cancel || error;
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // Sets the flag, and shuts down an executor that the task made itself in init because
        // none was handed in. Subclasses free their own resources before calling this.
        if (ownExecutor != null) {
            ownExecutor.shutdown();
        }
        isReleased = true;
    }
}
