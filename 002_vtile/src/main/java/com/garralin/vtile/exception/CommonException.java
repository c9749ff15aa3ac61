package com.garralin.vtile.exception;

/**
 * 代表一般的业务异常。
 *
 */
public class CommonException extends BaseException {
    private static final long serialVersionUID = 1L;

    /**
     * @param name 异常信息
     */
    public CommonException(String name)
    {
        super(name);
    }

    /**
     * @param throwable 引起该异常的原因
     */
    public CommonException (Throwable throwable)
    {
        super(throwable);
    }

    /**
     * @param name 异常信息
     * @param errorClass 用于补充异常说明的异常类
     */
    public CommonException(String name, Class errorClass)
    {
        // Appends a fixed description chosen from errorClass's name. Unknown classes add nothing
        // to the message.
        super(name, errorClass);
    }
}
