/*
 * Contract for one tile-cutting step: set up with init, then cut maps an input of type T to a
 * result R, and cancel and isCancel signal stopping.
 */
package com.garralin.vtile.transform.cell;

import com.garralin.vtile.transform.cell.options.TileCutOptions;

/** 切片运算类
 */
public interface ITileCutterCell<T,R> {

    default void setDown(int down) {
    }

    default Integer getDown() {
        return 0;
    }

    void init();


    R cut(T data, TileCutOptions options) throws Exception;

    void setMainLevel(Integer mainLevel);

    void cancel();
    boolean isCancel();
}
