package com.garralin.vtile.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注解不包含其他类型可以转换为该类型;
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})//使用范围
public @interface CannotTranstype {
}
