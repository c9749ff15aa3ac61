package com.garralin.vtile.exception;

/**
 * 代表一般的服务异常。
 *
 */
public class ServiceException extends BaseException
{

    /**
     * @param className 异常信息
     */
    public ServiceException(String className)
    {
        super(className);
    }

    /**
     * @param className 异常信息
     * @param errorClass 用于补充异常说明的异常类
     */
    public ServiceException(String className, Class errorClass)
    {
        // The description appended comes from BaseException.getMessageByExceptionName. className
        // is used only as message text.
        super(className, errorClass);
    }

}
