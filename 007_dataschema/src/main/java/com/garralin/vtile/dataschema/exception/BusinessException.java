/*
 * Unchecked exception carrying only a message, created without capturing a stack trace.
 */
package com.garralin.vtile.dataschema.exception;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException{

	public BusinessException(String s) {
		super(s);
	}

	@Override
	public Throwable fillInStackTrace()
	{
		//不记录堆栈信息
		return this;
	}
}
