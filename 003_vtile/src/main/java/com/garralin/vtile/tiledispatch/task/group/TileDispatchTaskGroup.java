/*
 * Runs a list of child tasks one after another, handing each the group's logger, log pool and
 * executor before calling its init() and start(). Progress is kept in nextIndex, so a paused group
 * started again resumes at the child that was interrupted, and cancel() and pause() forward to the
 * child at that index. Outcome callbacks fire in the finally block of start(), the log pool is
 * shut down at the end of every run, and the children are released unless the group is paused.
 * init() or setLogPool() must supply the log pool and setExecutor() the executor before start().
 */
package com.garralin.vtile.tiledispatch.task.group;

import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.manager.task.ITaskCallback;
import com.garralin.vtile.manager.task.ITileDispatchTask;
import com.garralin.vtile.tiledispatch.base.AbstractBaseComponent;
import com.garralin.vtile.tiledispatch.enums.TASKGROUP_ERROR_POLICY;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.garralin.vtile.transform.cell.process.ProcessList;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileDispatchTaskGroup extends AbstractBaseComponent implements ITileDispatchTask {

    private static Logger logger = LoggerFactory.getLogger(TileDispatchTaskGroup.class);
    /**
     * Created in init(), created again by start() if it was shut down, and shut down at the end
     * of every start(), whatever the outcome.
     */
    protected ScheduledExecutorService logPool;

    /**
     * Set only by success(), after every child scheduled for this run has returned without cancel
     * or error.
     */
    protected boolean success = false;
    /**
     * When true, start() runs just the child at nextIndex and does not advance nextIndex.
     */
    protected boolean onlyOne = false;
    /**
     * Makes release() act at most once.
     */
    private boolean _isReleased=false;

    /**
     * Read only in start()'s catch block: with shutdown the method returns there, skipping the
     * final diagnose log and release(); any other policy falls through to them.
     */
    protected TASKGROUP_ERROR_POLICY errorPolicy = TASKGROUP_ERROR_POLICY.shutdown;

    protected ITaskCallback onSuccess;
    protected ITaskCallback onError;
    protected ITaskCallback onStart;
    protected ITaskCallback onCancel;
    protected ITaskCallback onPause;

    /**
     * Shared by all children; execute() replaces it with a new one from TileDispatchTaskManager if
     * it has been shut down.
     */
    protected ExecutorService executor;

    /**
     * Emptied and set to null by release(), after which the group cannot run again.
     */
    List<ITileDispatchTask> tasks;

    /**
     * Index of the child that is running or will run next. A run starts at it, cancel() and
     * pause() stop the task at this index, and the onlyOne mode runs only this one.
     */
    int nextIndex = 0;

    public TileDispatchTaskGroup(String name, List<ITileDispatchTask> tasks) {
        super(name);
        this.tasks = tasks;

        if (Log4jUtil.isDiagnoseEnable()) {
            logger.info("初始化任务组：{}, 子任务个数：{}", name, tasks.size());
        }
    }

    @Override
    public void init() {
        if (init) {
            return;
        }
        init = true;
        logPool = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void start() throws Exception {
        // pause() also sets cancel, so both flags must be cleared on resume or the loop would
        // return before running any child.
        if (pause) {
            pause = false;
            cancel = false;
        }
        // The previous run shut the pool down in its finally block, so a resumed run needs a fresh
        // one.
        if (logPool != null && logPool.isShutdown()) {
            logPool = Executors.newSingleThreadScheduledExecutor();
        }
        if (onStart != null) {
            onStart.callback();
        }
        String timeCost = "";
        long timeStart = System.currentTimeMillis();

        try {
            if (Log4jUtil.isDiagnoseEnable()) {
                logger.info("开始执行任务组：{}", name);
            }

            log(name + " 开始");
            if (!onlyOne) {
                // Example: three children, paused while child 1 runs; nextIndex stays 1, so the
                // next start() reruns child 1 from its beginning and then child 2.
                for (int i = nextIndex; i < tasks.size(); i++) {
                    // Returning still runs the finally block, so the cancel, pause or error
                    // callback fires.
                    if (error || cancel) {
                        return;
                    }
                    ITileDispatchTask task = tasks.get(i);

                    if (Log4jUtil.isDiagnoseEnable()) {
                        logger.info("开始执行子任务{} {}", i, task.getClass().getName());
                    }
                    // isChild is false only for the child at list index 0, even when a run resumes
                    // at a later index.
                    execute(task, (i > 0));
                    // Checked after the child returns so that a cancelled child is not counted as
                    // done.
                    if (cancel) {
                        return;
                    }
                    nextIndex++;//完成一个，下一个位置+1
                }
            } else {
                // A nextIndex outside the list makes get() throw, which the catch block handles as
                // an error.
                ITileDispatchTask task = tasks.get(nextIndex);
                execute(task, false);
                if (cancel) {
                    return;
                }
            }

            long timeEnd = System.currentTimeMillis();
            // Milliseconds to seconds with three decimals, e.g. 1234 ms gives "1.234".
            timeCost = String.format("%.3f", (timeEnd - timeStart) * 1.0 / 1000);

            // onSuccess fires here, inside the try; the finally block only handles pause, cancel
            // and error.
            success();
            ProcessList.clearCache();
            log(name + " 结束, 总耗时（秒）：" + timeCost);

        } catch (Exception e) {
            log(name + " 异常结束");
            log(e.getMessage());
            // error() sets the flag for failures raised outside execute(), e.g. the list lookup in
            // onlyOne mode; execute() sets it itself.
            error();
            e.printStackTrace();
            if (Log4jUtil.isDiagnoseEnable()) {
                long timeEnd = System.currentTimeMillis();
                timeCost = String.format("%.3f", (timeEnd - timeStart) * 1.0 / 1000);
                logger.error("任务组 {} 异常结束！已耗时: {} s, 错误：{}", name, timeCost, e.getMessage());
            }
            if (errorPolicy == TASKGROUP_ERROR_POLICY.shutdown) {
                return;
            } else if (errorPolicy == TASKGROUP_ERROR_POLICY.ignore) {
            }
        } finally {
            // Pause is tested before cancel because pause() sets both flags; at most one of these
            // callbacks fires.
            if (pause) {
                if (onPause != null) {
                    onPause.callback();
                }
            } else if (cancel) {
                if (this.onCancel != null) {
                    this.onCancel.callback();
                }
            } else if (this.error) {
                if (onError != null) {
                    onError.callback();
                }
            }
            logPool.shutdown();
        }
        if (Log4jUtil.isDiagnoseEnable()) {
            logger.info("任务组 {} 已结束, 总耗时: {} s", name, timeCost);
        }
        // A paused group keeps its children so start() can resume; release() also returns early
        // while paused.
        if (!pause){
            release();
        }
    }

    /**
     * Wires the group's shared resources into the child, runs it, and on failure logs, sets error
     * and rethrows so start() takes its catch path.
     */
    private void execute(ITileDispatchTask task, Boolean isChild) throws Exception {
        try {
            if (executor.isShutdown()) {//线程池已关闭时,创建一个新的线程池
                executor = TileDispatchTaskManager.getInstance().getNewExecutor();
            }
            task.setLogger(cutLogger);
            task.setLogPool(logPool);
            task.setExecutor(executor);
            if (task instanceof AbstractTileDispatchTask) {
                ((AbstractTileDispatchTask) task).setIsChild(isChild);
            }
            // The child is initialized every time it is executed, so a resumed child gets init()
            // again before start().
            task.init();
            task.start();
        } catch (Exception ex) {
            logger.error("任务异常:" + ex.getMessage(), ex);
            error = true;
            throw ex;
        }
    }

    @Override
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void setLogPool(ScheduledExecutorService logPool) {
        this.logPool = logPool;
    }

    /**
     * The callback runs before the flag is set, so isSuccess() still returns false inside it.
     */
    public void success() {
        if (onSuccess != null) {
            onSuccess.callback();
        }
        success = true;
    }

    public void error() {
        error = true;
    }

    @Override
    public void cancel() {
        // Before init() the call does nothing, not even setting the cancel flag.
        if(!init){
            return;
        }
        cancel = true;
        // Past the last child there is nothing running, so only the flag is set.
        if (tasks == null || nextIndex >= tasks.size()) {
            return;
        }
        ITileDispatchTask currentTask = tasks.get(nextIndex);
        currentTask.cancel();
    }


    @Override
    public void pause() {
        if(!init){
            return;
        }
        // Setting cancel too makes the running loop in start() stop after the current child; the
        // child itself is stopped through cancel().
        cancel = true;
        pause = true;
        if (tasks == null || nextIndex >= tasks.size()) {
            return;
        }
        ITileDispatchTask currentTask = tasks.get(nextIndex);
        currentTask.cancel();
    }

    public void onSuccess(ITaskCallback onSuccess) {
        this.onSuccess = onSuccess;
    }

    public void onError(ITaskCallback onError) {
        this.onError = onError;
    }

    public void onStart(ITaskCallback onStart) {
        this.onStart = onStart;
    }

    public void onCancel(ITaskCallback onCancel) {
        this.onCancel = onCancel;
    }

    public void onPause(ITaskCallback onPause) {
        this.onPause = onPause;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Lets a caller choose the child that the next start() begins with.
     */
    public void setNextIndex(int nextIndex) {
        this.nextIndex = nextIndex;
    }

    public void setErrorPolicy(TASKGROUP_ERROR_POLICY errorPolicy) {
        this.errorPolicy = errorPolicy;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Also true after pause(), because pause() sets cancel.
     */
    @Override
    public boolean isFinished() {
        return (error || cancel || success);
    }

    /**
     * Releases each child and drops the list once; skipped while paused so a resume still has its
     * children.
     */
    @Override
    public void release() {
        if (_isReleased) {
            return;
        }
        if (pause){
            return ;
        }
        _isReleased = true;
        if(null != tasks) {
            for (ITileDispatchTask task : tasks) {
                task.release();
            }
            tasks.clear();
            tasks=null;
        }
    }
}
