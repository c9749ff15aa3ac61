package com.garralin.vtile.tiledispatch.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.vtile.manager.task.ITileDispatchTask;
import com.garralin.vtile.manager.task.exception.TaskCancelException;
import com.garralin.vtile.manager.task.exception.TaskIsRunningException;
import com.garralin.vtile.manager.task.exception.TaskNotFoundException;
import com.garralin.vtile.tiledispatch.enums.TASKGROUP_ERROR_POLICY;
import com.garralin.vtile.tiledispatch.exception.TileCutConsumeException;
import com.garralin.vtile.tiledispatch.task.group.TileDispatchTaskGroup;
import com.garralin.vtile.tiledispatch.task.stage.abstractclass.AbstractTaskStage;
import com.garralin.vtile.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The task queue as the managing server drives it: at most one task runs (MAX_PROCESS_NUM), the
 * others wait in order. The tasks are AbstractTileDispatchTask with one stage that runs until the
 * test lets it end, fails, or is cancelled; no server is needed.
 */
class TileDispatchTaskManagerTest {

    static final ScheduledExecutorService logPool = Executors.newScheduledThreadPool(1);
    final TileDispatchTaskManager manager = TileDispatchTaskManager.getInstance();
    /** Stage names in the order they started, and the callbacks that fired, as name:event. */
    final List<String> ran = Collections.synchronizedList(new ArrayList<>());
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<Held> made = new ArrayList<>();

    @AfterEach
    void endAll() {
        // a failed check must not leave a task holding the queue for the next test
        made.forEach(task -> task.release.countDown());
    }

    @AfterAll
    static void stop() {
        logPool.shutdownNow();
    }

    /** A task of one stage that runs until release(), fails when told to, and stops on cancel. */
    class Held extends AbstractTileDispatchTask {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch ended = new CountDownLatch(1);
        boolean fail;
        /** Ends its stage normally on cancel, instead of throwing. */
        boolean endsOnCancel;

        Held(String name) {
            super(name);
            made.add(this);
            stages.add(new AbstractTaskStage(name) {
                @Override
                public void init() {
                }

                @Override
                public void execute() throws TaskCancelException, TileCutConsumeException {
                    ran.add(getName());
                    started.countDown();
                    try {
                        while (!release.await(20, TimeUnit.MILLISECONDS)) {
                            if (cancel && endsOnCancel) {
                                return;
                            }
                            if (cancel) {
                                throw new TaskCancelException(getName() + " cancelled");
                            }
                        }
                    } catch (InterruptedException e) {
                        throw new TaskCancelException(getName() + " interrupted");
                    }
                    if (fail) {
                        throw new TileCutConsumeException(getName() + " failed", new IllegalStateException());
                    }
                }

                @Override
                public void cancel() {
                    cancel = true;
                }
            });
            onSuccess(() -> event("success"));
            onError(() -> event("error"));
            onCancel(() -> event("cancel"));
            onPause(() -> event("pause"));
        }

        void event(String event) {
            events.add(getName() + ":" + event);
            ended.countDown();
        }

        @Override
        public void init() {
            isInit = true;
        }

        boolean released() {
            return isReleased;
        }
    }

    Held queue(String name) {
        Held task = new Held(name);
        task.setLogPool(logPool);
        task.init();
        manager.addTask(name, task);
        return task;
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    @SuppressWarnings("unchecked")
    @Test
    void oneTaskRunsTheOthersWaitInOrderAndCanBeMovedCancelledOrPaused() throws Exception {
        Held a = queue("h_q_a");
        await(a.started);
        Held b = queue("h_q_b");
        Held c = queue("h_q_c");
        Held d = queue("h_q_d");
        Map<String, Object> status = manager.getQueueStatus();
        Map<String, Integer> dispatch = (Map<String, Integer>) status.get("调度线程池状态");
        assertEquals(1, dispatch.get("runingCount"));
        assertEquals(3, dispatch.get("waitingCount"));
        assertEquals(4, ((Map<String, ?>) status.get("运行中的的任务列表")).size());
        assertTrue(manager.isEnough(TileDispatchTaskManager.MAX_QUEUE_SIZE - 3));
        assertFalse(manager.isEnough(TileDispatchTaskManager.MAX_QUEUE_SIZE - 2));
        assertFalse(manager.isBusy());

        // d moves to the head of the queue; a running task and an unknown one cannot be moved
        manager.setOrder("h_q_d", 0);
        // an index past the waiting tasks is refused and leaves them all waiting
        assertThrows(IndexOutOfBoundsException.class, () -> manager.setOrder("h_q_b", 3));
        assertEquals(3, ((Map<String, Integer>) manager.getQueueStatus().get("调度线程池状态")).get("waitingCount"));
        assertThrows(TaskIsRunningException.class, () -> manager.setOrder("h_q_a", 0));
        assertThrows(TaskNotFoundException.class, () -> manager.setOrder("h_q_x", 0));
        // a waiting task is taken out of the queue and never starts
        manager.cancel("h_q_c");
        assertEquals(2, ((Map<String, Integer>) manager.getQueueStatus().get("调度线程池状态")).get("waitingCount"));
        assertThrows(TaskNotFoundException.class, () -> manager.cancel("h_q_c"));

        // pausing the running task stops its stage and reports a pause; d runs next
        manager.pause("h_q_a");
        await(a.ended);
        await(d.started);
        assertTrue(a.isFinished() && !a.isError() && !a.isSuccess());
        // cancelling the running d reports a cancel; b runs next and ends normally
        manager.cancel("h_q_d");
        await(d.ended);
        await(b.started);
        b.release.countDown();
        await(b.ended);
        assertEquals(List.of("h_q_a", "h_q_d", "h_q_b"), ran);
        assertEquals(List.of("h_q_a:pause", "h_q_d:cancel", "h_q_b:success"), events);
        // a task that has ended leaves the queue
        assertTrue(waitFor(() -> !((Map<String, ?>) manager.getQueueStatus().get("运行中的的任务列表")).containsKey("h_q_b")));
        assertThrows(TaskNotFoundException.class, () -> manager.pause("h_q_b"));
        assertFalse(c.isFinished());
    }

    TileDispatchTaskGroup group(String name, TASKGROUP_ERROR_POLICY policy, Held... children) {
        TileDispatchTaskGroup group = new TileDispatchTaskGroup(name, new ArrayList<>(List.of((ITileDispatchTask[]) children)));
        group.setErrorPolicy(policy);
        group.onSuccess(() -> events.add(name + ":success"));
        group.onError(() -> events.add(name + ":error"));
        group.onPause(() -> events.add(name + ":pause"));
        group.init();
        return group;
    }

    @Test
    void aGroupRunsItsTasksInTurnStopsAtAFailureAndResumesFromTheTaskItWasPausedAt() throws Exception {
        // a failed child ends the group under either policy; the tasks after it never run
        for (TASKGROUP_ERROR_POLICY policy : TASKGROUP_ERROR_POLICY.values()) {
            Held first = new Held("h_g_1" + policy);
            Held failing = new Held("h_g_2" + policy);
            Held last = new Held("h_g_3" + policy);
            first.release.countDown();
            failing.fail = true;
            failing.release.countDown();
            TileDispatchTaskGroup group = group("h_g" + policy, policy, first, failing, last);
            manager.addTask("h_g" + policy, group);
            await(failing.ended);
            assertTrue(waitFor(group::isFinished));
            assertTrue(group.isError() && !group.isSuccess());
            assertEquals(1, last.started.getCount());
        }
        assertEquals(List.of("h_g_1ignore", "h_g_2ignore", "h_g_1shutdown", "h_g_2shutdown"), ran);
        assertEquals(List.of("h_g_1ignore:success", "h_g_2ignore:error", "h_gignore:error",
                "h_g_1shutdown:success", "h_g_2shutdown:error", "h_gshutdown:error"), events);

        // pausing the group stops its running child; a new group set to that child runs only the rest
        ran.clear();
        events.clear();
        Held one = new Held("h_p_1");
        Held two = new Held("h_p_2");
        one.release.countDown();
        TileDispatchTaskGroup paused = group("h_p", TASKGROUP_ERROR_POLICY.shutdown, one, two, new Held("h_p_3"));
        manager.addTask("h_p", paused);
        await(two.started);
        manager.pause("h_p");
        assertTrue(waitFor(paused::isFinished));
        Held twoAgain = new Held("h_p_2'");
        Held three = new Held("h_p_3'");
        twoAgain.release.countDown();
        three.release.countDown();
        TileDispatchTaskGroup resumed = group("h_r", TASKGROUP_ERROR_POLICY.shutdown, new Held("h_p_1'"), twoAgain, three);
        resumed.setNextIndex(1);
        manager.addTask("h_r", resumed);
        assertTrue(waitFor(resumed::isSuccess));
        assertEquals(List.of("h_p_1", "h_p_2", "h_p_2'", "h_p_3'"), ran);
        assertEquals(List.of("h_p_1:success", "h_p_2:cancel", "h_p:pause", "h_p_2':success", "h_p_3':success", "h_r:success"), events);
        assertTrue(waitFor(() -> twoAgain.released() && three.released()));
    }

    @Test
    void aGroupPausedWhileItsLastTaskEndsIsNotSuccessful() throws Exception {
        Held last = new Held("h_l_1");
        last.endsOnCancel = true;
        TileDispatchTaskGroup group = group("h_l", TASKGROUP_ERROR_POLICY.shutdown, last);
        manager.addTask("h_l", group);
        await(last.started);
        manager.pause("h_l");
        assertTrue(waitFor(() -> events.contains("h_l:pause")));
        assertFalse(group.isSuccess());
        assertEquals(List.of("h_l_1:success", "h_l:pause"), events);
    }

    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
