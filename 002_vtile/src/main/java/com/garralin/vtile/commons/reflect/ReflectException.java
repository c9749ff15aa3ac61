/*
 * Reflection error type built on CommonException, made from a message, a wrapped cause, or a
 * message plus the class concerned.
 */
package com.garralin.vtile.commons.reflect;

import com.garralin.vtile.exception.CommonException;

public class ReflectException extends CommonException {
  private static final long serialVersionUID = 1L;

  public ReflectException(String s) {
    super(s);
  }

  public ReflectException(Throwable e) {
    super(e);
  }
  
  public ReflectException(String message, Class<?> sourceClass){
    super(message, sourceClass);
  }
}
