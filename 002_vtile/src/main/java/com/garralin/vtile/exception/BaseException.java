/*
 * Business exceptions built on this class carry a message and, optionally, a Chinese description
 * picked from an exception class. The two-argument constructor passes that class's toString
 * through getMessageByExceptionName and keeps the text in ex, which getMessage appends after a
 * space.
 */
package com.garralin.vtile.exception;

import com.garralin.vtile.commons.util.StringUtility;

/**
 * 所有业务异常类的父类
 *
 */
public class BaseException extends Exception {

    private String ex = "";

    public BaseException(String name)
    {
        super(name);
    }
    public BaseException(Throwable throwable)
    {
        super(throwable);
    }

    public BaseException(String name, Class errorClass)
    {
        super(name);
        // Class.toString gives text such as "class java.lang.NoSuchMethodException", so matching
        // works by substring; a class that matches nothing adds an empty string.
        this.ex += this.getMessageByExceptionName(errorClass.toString());
    }

    @Override
    public String getMessage()
    {
        if(this.ex != null)
        {
            return super.getMessage() + " " + this.ex;
        }
        else
        {
            return super.getMessage();
        }
    }

    /**
     * Tests the names in a fixed order and returns the first match, treating -1 from
     * StringUtility.indexOf as absent; a name matching none yields an empty string.
     */
    public String getMessageByExceptionName(String name)
    {
        if(StringUtility.indexOf(name,"InstantiationException").intValue() != -1)
        {
            return "实例化异常";
        }
        if(StringUtility.indexOf(name,"IllegalAccessException").intValue() != -1)
        {
            return "安全权限异常,请查看是否调用非公有接口";
        }
        if(StringUtility.indexOf(name,"ClassNotFoundException").intValue() != -1)
        {
            return "没有找到该类";
        }
        if(StringUtility.indexOf(name,"NoSuchMethodException").intValue() != -1)
        {
            return "没有找到方法";
        }
        if(StringUtility.indexOf(name,"InvocationTargetException").intValue() != -1)
        {
            return "调用方法或构造方法异常";
        }
        if(StringUtility.indexOf(name,"SecurityException").intValue() != -1)
        {
            return "SecurityException 错误";
        }
        if(StringUtility.indexOf(name,"IllegalArgumentException").intValue() != -1)
        {
            return "参数错误";
        }

        return "";
    }
}
