/*
 * Gets, creates or registers a FunctionHolder identified by a class, a method name and its
 * parameter types; registration also takes an isReplace flag.
 */
package com.garralin.vtile.commons.reflect;

/**
 * JAVA 函数持有器管理接口
 */
public interface FunctionHolderManager {
  public FunctionHolder getFunctionHolder(Class clazz, String methodName,
      Class[] paramClass);
  
  public FunctionHolder createFunctionHolder(Class clazz, String methodName,
      Class[] paramClass);
  
  public void registerFunctionHolder(Class clazz, String methodName,
      Class[] paramClass, FunctionHolder functionHolder, Boolean isReplace);
}
