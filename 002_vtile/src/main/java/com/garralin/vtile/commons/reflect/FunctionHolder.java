/*
 * Exposes a reflected Method and a hash code, plus int markers for static and instance functions.
 */
package com.garralin.vtile.commons.reflect;

import java.lang.reflect.Method;

/**
 * 函数持有器
 */
public interface FunctionHolder {
  public Method getInvoker();
  
  public int getHashCode();
  
  public final static int FUNCTION_TYPE_STATIC = 1 ;
  
  public final static int FUNCTION_TYPE_NOTSTATIC = 2 ;
}
