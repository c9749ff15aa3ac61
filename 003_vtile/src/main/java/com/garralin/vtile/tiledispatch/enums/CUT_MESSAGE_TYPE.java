package com.garralin.vtile.tiledispatch.enums;

/**
 * 消息类型
 */
public enum CUT_MESSAGE_TYPE {
    /**
     * 状态更改
     */
    statechange,
    /**
     * 日志
     */
    log;
}
