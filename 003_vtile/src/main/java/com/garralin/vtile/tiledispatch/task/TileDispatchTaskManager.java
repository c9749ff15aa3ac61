/*
 * Process-wide singleton that schedules tile dispatch tasks and tracks them until their resources
 * are released. Each task runs whole on pool, a fixed pool of MAX_PROCESS_NUM threads with a
 * bounded queue, and receives the shared executor for its own sub-work. addTask registers the task
 * in futuresMap and tasksMap before queuing it. When the run ends, or on cancel or pause, remove
 * drops the task from both maps and either releases it at once or parks it in taskTrashbin until
 * trimTrashbin finds it finished. setOrder reorders waiting tasks, and resetCutThreaPool rebuilds
 * the pools and requeues unfinished tasks.
 */
package com.garralin.vtile.tiledispatch.task;

import com.garralin.vtile.commons.concurrent.BlockThreadPool;
import com.garralin.vtile.diagnose.GlobalMetrics;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.manager.task.ITaskManager;
import com.garralin.vtile.manager.task.ITileDispatchTask;
import com.garralin.vtile.manager.task.exception.TaskIsRunningException;
import com.garralin.vtile.manager.task.exception.TaskNotFoundException;
import com.garralin.vtile.service.client.Client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileDispatchTaskManager implements ITaskManager {

	/**
	 * Read only when pool is built, in the constructor and in resetCutThreaPool, so a change takes
	 * effect at the next rebuild.
	 */
	public static int MAX_PROCESS_NUM = 1 ;//进程内支持同时最多进行的任务数量
	/**
	 * Read on every getPoolThreadCount call. Any value of zero or below uses TASK_EXCECUTOR_NUM.
	 */
	public static Integer CUSTOM_THREAD_COUNT = 0 ;// 进程内切片子任务最大线程数。默认为0，表示取当前可用核数的2倍
	public static final Integer TASK_EXCECUTOR_NUM = Runtime.getRuntime().availableProcessors() * 2;
	/**
	 * Example: 8 available processors give 16 threads and a queue of 160, and that queue size is
	 * used for both pools.
	 */
	public static final int MAX_QUEUE_SIZE = TASK_EXCECUTOR_NUM * 10; //切片子任务线程池队列容量
	private static Logger logger = LoggerFactory.getLogger(TileDispatchTaskManager. class);
	private static volatile TileDispatchTaskManager manager;	
	private Client client;
	private Map<String,Future> futuresMap = new ConcurrentHashMap<>();
	private Map<String,ITileDispatchTask> tasksMap = new ConcurrentHashMap<>();//所有处于开始状态的任务
	private Map<String,ITileDispatchTask> taskTrashbin = new ConcurrentHashMap<>();//待检测状态的任务

	private ThreadPoolExecutor pool;
	private ExecutorService executor;
	
	private TileDispatchTaskManager() {
		// Core and maximum sizes are equal, so the pool keeps a fixed thread count. A submission
		// that finds the queue full gets a RuntimeException, which addTask catches.
		pool = new ThreadPoolExecutor(TileDispatchTaskManager.MAX_PROCESS_NUM,
				TileDispatchTaskManager.MAX_PROCESS_NUM, 0L, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(MAX_QUEUE_SIZE), new RejectedExecutionHandler() {

			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				throw new RuntimeException("队列已满");
			}
		});
		executor = getNewExecutor();
	}
	
	public static TileDispatchTaskManager getInstance() {
		// Double-checked locking on the volatile field creates the single instance once, even when
		// threads race.
		if(manager == null) {
			synchronized (TileDispatchTaskManager.class) {
				if(manager == null) {
					manager = new TileDispatchTaskManager();
				}
			}
		}
		return manager;
	}
	
	public void init() {
		
	}
    
    public ExecutorService getNewExecutor(){
        int nThreads =getPoolThreadCount();        
        return new BlockThreadPool(nThreads,MAX_QUEUE_SIZE);
    }


    public static int getPoolThreadCount(){
	  	//总共的线程数
        return  (CUSTOM_THREAD_COUNT>0?CUSTOM_THREAD_COUNT:TASK_EXCECUTOR_NUM);
    }
	

	/**
	 * 添加到线程池中，由线程池启动
	 * @param taskId
	 * @param task
	 */
	public void addTask(String taskId, ITileDispatchTask task) {
        addTask(taskId, task, getPoolThreadCount());
	}
	
	/**
	 * 添加到线程池中，由线程池启动
	 * @param taskId
	 * @param task
	 * @param taskExcecutorNum
	 */
	public void addTask(String taskId, ITileDispatchTask task, Integer taskExcecutorNum) {
		// taskExcecutorNum is used only when the executor has been shut down and must be replaced,
		// as happens after resetCutThreaPool.
		if(executor.isShutdown()) {
			executor= new BlockThreadPool(taskExcecutorNum,MAX_QUEUE_SIZE);
		}
		
        task.setExecutor(executor);
		// A one-element array lets the lambda refer to its own FutureTask. That task exists only
		// after the constructor returns, and it is stored in self before it is executed.
		final Future<?>[] self = new Future<?>[1];
		FutureTask<Object> future = new FutureTask<>(() -> {
			try {
				logger.info("已提交任务到调度队列。 {} {} ",task.toString(),taskId);
				task.start();
			} catch (Exception e) {
				logger.error("提交任务到调度队列失败！ {} {} ",task.toString(),taskId);
				logger.error(e.getMessage(), e);
			} finally {
				// This runs whether start() returns or throws, so every started task ends up in
				// remove and then the trash bin, unless a newer run of the same id is registered.
				if(this.futuresMap.get(taskId) == self[0]) {
					this.remove(taskId);
				}
			}
		}, null);
		self[0] = future;
		// Both maps hold the task before it can start, so one that ends at once leaves them again.
		this.futuresMap.put(taskId, future);
		this.tasksMap.put(taskId, task);
		try {
			pool.execute(future);
		} catch (RuntimeException e) {
			// A full queue refuses the task, which then leaves the maps.
			this.futuresMap.remove(taskId);
			this.tasksMap.remove(taskId);
			throw e;
		}
		// Each submission also gives finished trash-bin tasks a chance to be released.
		trimTrashbin();

		if(Log4jUtil.isDiagnoseEnable()) {
			GlobalMetrics.Current.getnTaskStartCalled().incrementAndGet();
		}
	}
	
 
	/**
	 * 从线程池队列中移除，如果提交到线程池后，直接调用future的cancel方法返回值为false
	 * @param taskId
	 * @throws TaskNotFoundException
	 */
	public void cancel(String taskId) throws TaskNotFoundException {
		final Future future = this.futuresMap.get(taskId);
		final ITileDispatchTask task = this.tasksMap.get(taskId);
		//当 future被清除时任务早已经被执行完毕
		if(future == null ||task==null) {
			throw new TaskNotFoundException("找不到任务"+taskId);
		}else {
			// A task still waiting in the queue is cancelled and removed without starting. A
			// running task is asked to stop through task.cancel and may still be running when
			// remove moves it toward the trash bin.
			if(this.pool.getQueue().contains(future)) {
				future.cancel(true);
				this.pool.remove((FutureTask) future);
			}else {
				task.cancel();
			}
			this.remove(taskId);

			trimTrashbin();
			if(Log4jUtil.isDiagnoseEnable()) {
				GlobalMetrics.Current.getnTaskCancelCalled().incrementAndGet();
			}
		}
	}

	/**
	 * Follows the same path as cancel, calling task.pause for a running task and counting toward
	 * the cancel metric.
	 */
	public void pause(String taskId) throws TaskNotFoundException {
		final Future future = this.futuresMap.get(taskId);
		final ITileDispatchTask task = this.tasksMap.get(taskId);
		//当 future被清除时任务早已经被执行完毕
		if(future == null ||task==null) {
			throw new TaskNotFoundException("找不到任务"+taskId);
		}else {
			if(this.pool.getQueue().contains(future)) {
				future.cancel(true);
				this.pool.remove((FutureTask) future);
			}else {
				task.pause();
			}

			this.remove(taskId);

			trimTrashbin();
			if(Log4jUtil.isDiagnoseEnable()) {
				GlobalMetrics.Current.getnTaskCancelCalled().incrementAndGet();
			}
		}
	}

	/**
	 * 任务完成后执行移除操作
	 * @param taskId
	 */
	public void remove(String taskId) {
		// Called both when a task's own run ends and by cancel and pause. A second call finds
		// nothing in tasksMap and does nothing more.
		this.futuresMap.remove(taskId);
		ITileDispatchTask task=tasksMap.remove(taskId);
		if(null!=task) {
			moveToTrashbin(taskId, task);
		}
	}


	/**
	 * 被移除的任务并不一定被使用完成，所以放到回收站里延迟检测资源释放
	 * @param taskId
	 * @param task
	 */
	private void moveToTrashbin(String taskId,ITileDispatchTask task){
		if(null==task) return;
		// Unfinished tasks, such as one still stopping after cancel, wait in the trash bin, so
		// release happens only once they report finished.
		if(task.isFinished()){
			task.release();
		}else {
			taskTrashbin.put(taskId,task);
		}
	}

	private void trimTrashbin(){
		if(null==taskTrashbin||0==taskTrashbin.size()) return;
		// Ids are collected first and removed after the loop, and each finished task is released
		// once before it leaves the bin.
		List<String> finshedList=new ArrayList<>();
		for(String taskId:taskTrashbin.keySet()){
			ITileDispatchTask task=taskTrashbin.get(taskId);
			if(task.isFinished()){
				finshedList.add(taskId);
				task.release();
			}
		}

		finshedList.forEach(this.taskTrashbin::remove);
	}
	
	@SuppressWarnings("unchecked")
	public void setOrder(String taskId, int targetIndex) throws TaskIsRunningException, TaskNotFoundException {
		final Future future = this.futuresMap.get(taskId);
		if(future == null) {
			throw new TaskNotFoundException("找不到任务"+taskId);
		}
		List<Runnable> list = new LinkedList<>();
		// Locking the queue object keeps concurrent setOrder calls apart while the queue is
		// drained and refilled.
		synchronized (this.pool.getQueue()) {
			if(!this.pool.getQueue().contains(future)) {
				throw new TaskIsRunningException("任务"+taskId+"正在运行,不能调整顺序");
			}
			// Example: a queue of A, B, C with setOrder(C, 0) drains into the list, moves C to
			// index 0 and refills as C, A, B. The finally block refills the queue even when an
			// index check throws.
			this.pool.getQueue().drainTo(list);
			try {
				final int originIndex = list.indexOf(future);
				if(originIndex < 0) {
					throw new TaskIsRunningException("任务"+taskId+"正在运行,不能调整顺序");
				}
				// targetIndex is checked against the drained list, so valid values run from 0 to
				// the number of waiting tasks minus one.
				if(targetIndex < 0 || targetIndex >= list.size()) {
					throw new IndexOutOfBoundsException("Index: "+targetIndex);
				}
				Runnable task = list.get(originIndex);
				list.remove(originIndex);
				list.add(targetIndex, task);
			} finally {
				this.pool.getQueue().addAll(list);
			}
		}
		list.clear();
	}
	
	
	public boolean isBusy() {
		return !isEnough(1);//线程池queue得容纳一个任务，如果忙不过来才算忙
	}
	
    /**
     * Free slots are MAX_QUEUE_SIZE minus the queued tasks. With a limit of 160 and 160 tasks
     * waiting, isEnough(1) is false and isBusy reports true.
     */
    public boolean isEnough(int size) {
        return (MAX_QUEUE_SIZE-this.pool.getQueue().size())>=size;
    }
	
	public void setClient(Client client){
		this.client=client;
	}

    public Map<String, Object> getQueueStatus() {
    	ThreadPoolExecutor tpool = this.pool;
		Map<String,Integer> poolStat=new HashMap<>();
		poolStat.put("poolSize", tpool.getCorePoolSize());
		poolStat.put("runingCount", tpool.getActiveCount());
		poolStat.put("waitingCount", tpool.getQueue().size());
		poolStat.put("finishedCount", (int)tpool.getCompletedTaskCount());
		poolStat.put("isShutdown", tpool.isShutdown()?1:0);
		
		ExecutorService nekTaskPool = this.executor;
		// The cast holds because every assignment of executor in this class creates a
		// BlockThreadPool. The task maps themselves are put into the result, so callers see later
		// changes to them.
		BlockThreadPool tilepool = (BlockThreadPool)nekTaskPool; 
		Map<String,Integer> tilepoolStat=new HashMap<>();
		tilepoolStat.put("poolSize", tilepool.getCorePoolSize());
		tilepoolStat.put("runingCount", tilepool.getActiveCount());
		tilepoolStat.put("waitingCount", tilepool.getQueue().size());
		tilepoolStat.put("finishedCount", (int)tilepool.getCompletedTaskCount());
		tilepoolStat.put("isShutdown", tilepool.isShutdown()?1:0);
			
		Map<String,Object> queStat=new LinkedHashMap<>();
		queStat.put("运行中的的任务列表", this.tasksMap);
		queStat.put("调度线程池状态",poolStat);
		queStat.put("切片线程池状态",tilepoolStat);
        queStat.put("任务回收站",this.taskTrashbin);
		return queStat;
    }
    
    
    public void resetCutThreaPool() {
    	// Both pools are stopped with shutdownNow, which interrupts running work. The task pool is
    	// rebuilt here only if it was still running, and the executor is replaced by the next
    	// addTask.
    	BlockThreadPool nekTaskPool = (BlockThreadPool) this.executor;
    	if(!nekTaskPool.isShutdown()) {
    		nekTaskPool.shutdownNow();
    	}
    	if(!this.pool.isShutdown()) {
    		this.pool.shutdownNow();
    		this.pool = new ThreadPoolExecutor(TileDispatchTaskManager.MAX_PROCESS_NUM,
    				TileDispatchTaskManager.MAX_PROCESS_NUM, 0L, TimeUnit.SECONDS,
    				new ArrayBlockingQueue<Runnable>(MAX_QUEUE_SIZE), new RejectedExecutionHandler() {
    		
    			@Override
    			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
    				throw new RuntimeException("队列已满");
    			}
    		});
    		
    		//重启时，需要将之前运行过程中的任务重新加入到线程池队列中
    		if(tasksMap.size()>0) {
    			// Requeuing through addTask replaces each task's futuresMap entry, so an
    			// interrupted earlier run that ends afterwards sees a different future in its
    			// finally block and leaves the new registration alone. addTask also builds a new
    			// executor, because the old one is shut down.
    			tasksMap.keySet().forEach(tid->{
    				ITileDispatchTask t = tasksMap.get(tid);
                    if(!t.isFinished())
						this.addTask(tid, t);
    			});
    		}

    		if(Log4jUtil.isDiagnoseEnable()){
				GlobalMetrics.Current.getnTaskPoolRebuilt().incrementAndGet();
			}
    	}

    	trimTrashbin();
    }


}
