package com.garralin.vtile.commons.pipeline;

public interface Handler extends AutoCloseable {
    /**
     * 设置下一个处理器
     * @param Handler 处理器
     */
    void setNext(Handler Handler);

    /**
     * 设置前一个处理器
     * @param Handler 处理器
     */
    void setPrevious(Handler Handler);

    /**
     * 处理数据
     * @param data 数据
     * @param <T> 数据类型
     */
    <T> void pushData(T data) throws Exception;


    /**
     * 结束
     */
    void end() throws Exception;

    /**
     * 下一个处理器
     * @return 处理器
     */
    Handler next();



    void exceptionOccurr(RuntimeException ex);
}
