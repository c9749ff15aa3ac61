/*
 * CommonException subtype built from a single message string.
 */
package com.garralin.vtile.commons.reflect;

import com.garralin.vtile.exception.CommonException;

public class ReflectFindException extends CommonException {
  public ReflectFindException(String massage) {
    super(massage);
  }
}
