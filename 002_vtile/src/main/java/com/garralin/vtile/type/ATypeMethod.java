/*
 * Runtime-visible marker for methods, carrying the Types.TYPE_ENUM a method belongs to.
 */
package com.garralin.vtile.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})//使用范围
public @interface ATypeMethod {
    Types.TYPE_ENUM type();
}
