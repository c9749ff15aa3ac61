/*
 * Callback contract that receives a Runnable together with the BlockThreadPool concerned.
 */
package com.garralin.vtile.commons.concurrent;

public interface RejectedExecutionHandler {
	void rejectedExecution(Runnable r, BlockThreadPool executor);
}
