package com.garralin.vtile.commons.reflect;

import java.lang.reflect.Method;

/**
 * 方法调用器
 */
public interface Invoker {
  /**
   * 获得调用的方法
   * 
   * @return
   */
  public Method method();

  /**
   * 方法执行
   * 
   * @param source
   * @param args
   * @return
   */
  public Object invoke(Object source, Object[] args);
}
