package com.garralin.vtile.commons.reflect;

import java.lang.reflect.Method;

/**
 * 方法调用器管理器
 */
public interface InvokerManager {
  /**
   * 静态方式
   * 
   * @param target
   * @param methodName
   * @param param
   * @return
   */
  public Object invokePublic(Object target, String methodName, Object... param)
      throws NoSuchMethodException;

  /**
   * class方式
   * 
   * @param method
   * @return
   */
  public Invoker newInvoker(Method method);

  /**
   * 动态代理方式
   * 
   * @param t
   * @param source
   * @param methodName
   * @param paramClass
   * @param retClass
   * @return
   */
  public <T> T newInvoker(final Class<T> t, Class<?> source, String methodName,
      Class<?>[] paramClass, Class<?> retClass);

  /**
   * 动态代理方式
   * 
   * @param t
   * @param source
   * @param methodName
   * @return
   */
  public <T> T newInvoker(final Class<T> t, Class<?> source, String methodName);

  /**
   * 动态代理方式
   * 
   * @param t
   * @param source
   * @return
   */
  public <T> T newInvoker(final Class<T> t, Class<?> source);
}
