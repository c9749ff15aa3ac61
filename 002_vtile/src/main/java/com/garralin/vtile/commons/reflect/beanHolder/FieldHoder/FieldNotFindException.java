/*
 * Unchecked exception whose message puts a fixed prefix before the missing field name.
 */
package com.garralin.vtile.commons.reflect.beanHolder.FieldHoder;

public class FieldNotFindException extends RuntimeException {
  private static final long serialVersionUID = 2629782729639032783L;

  public FieldNotFindException(String fieldName) {
    super("没有找到" + fieldName);
  }
}
