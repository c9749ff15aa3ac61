/*
 * Two error policies for a task group: ignore or shutdown.
 */
package com.garralin.vtile.tiledispatch.enums;

public enum TASKGROUP_ERROR_POLICY {
    /**
     * 忽略
     */
    ignore,
    /**
     * 关闭
     */
    shutdown;
}
