/*
 * States a cut task can be in: waiting, processing, error or success.
 */
package com.garralin.vtile.tiledispatch.enums;

public enum CUT_TASK_STATE {
    /**
     * 等待
     */
    waiting,
    /**
     * 处理中
     */
    processing,
    /**
     * 异常
     */
    error,
    /**
     * 成功
     */
    success;

}
