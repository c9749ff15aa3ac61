/*
 * Unchecked exception naming a class for which no converter exists.
 */
package com.garralin.vtile.type;

public class TypeNotFindException extends RuntimeException {
    public TypeNotFindException(Class<?> clazz) {
        super("没有找到" + clazz.toString() + "的转换器");
    }
}
