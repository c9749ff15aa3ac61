package com.garralin.vtile.commons.reflect.invoker;

import com.garralin.vtile.commons.reflect.FunctionHolder;
import com.garralin.vtile.commons.reflect.Invoker;
import com.garralin.vtile.commons.reflect.InvokerManager;
import com.garralin.vtile.commons.reflect.Reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

/**
 * Invoker manager over java.lang.reflect: invokers call Method.invoke, and the interface-typed
 * invokers are JDK dynamic proxies that forward to a static method of the source class.
 */
public class InvokerManagerImpl implements InvokerManager {

	/**
	 * Finds the public method of target's class by name and the runtime classes of the arguments
	 * (a null argument matches any non-primitive parameter), and calls it.
	 */
	@Override
	public Object invokePublic(Object target, String methodName, Object... param)
			throws NoSuchMethodException {
		Object[] args = param == null ? new Object[0] : param;
		Class<?>[] argClasses = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			argClasses[i] = args[i] == null ? null : args[i].getClass();
		}
		FunctionHolder holder = Reflect.getFunctionHolderManager().getFunctionHolder(target.getClass(),
				methodName, argClasses);
		if (holder == null) {
			throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
		}
		return newInvoker(holder.getInvoker()).invoke(target, args);
	}

	/**
	 * Exceptions thrown by the method come out as they are when unchecked, otherwise wrapped in a
	 * RuntimeException.
	 */
	@Override
	public Invoker newInvoker(final Method method) {
		return new Invoker() {

			@Override
			public Method method() {
				return method;
			}

			@Override
			public Object invoke(Object source, Object[] args) {
				try {
					return method.invoke(source, args);
				} catch (InvocationTargetException e) {
					throw unwrap(e.getTargetException());
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	@Override
	public <T> T newInvoker(Class<T> t, Class<?> source, String methodName, Class<?>[] paramClass,
			Class<?> retClass) {
		if (!t.isInterface()) {
			throw new IllegalArgumentException(t.getName() + " 不是接口");
		}
		final Method target;
		try {
			target = source.getMethod(methodName, paramClass);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("没有找到" + source.getName() + "." + methodName, e);
		}
		if (!Modifier.isStatic(target.getModifiers())) {
			throw new IllegalArgumentException(source.getName() + "." + methodName + " 不是静态方法");
		}
		if (retClass != null && !wrap(retClass).isAssignableFrom(wrap(target.getReturnType()))) {
			throw new IllegalArgumentException(source.getName() + "." + methodName + " 返回类型不是"
					+ retClass.getName());
		}
		final Invoker invoker = newInvoker(target);
		Object proxy = Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[] { t },
				(p, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						switch (method.getName()) {
							case "equals":
								return p == args[0];
							case "hashCode":
								return System.identityHashCode(p);
							default:
								return t.getName() + "->" + source.getName() + "." + methodName;
						}
					}
					if (method.isDefault()) {
						return InvocationHandler.invokeDefault(p, method, args);
					}
					return invoker.invoke(null, args);
				});
		return t.cast(proxy);
	}

	/**
	 * Parameter and return classes are taken from the single abstract method of t.
	 */
	@Override
	public <T> T newInvoker(Class<T> t, Class<?> source, String methodName) {
		Method m = singleAbstractMethod(t);
		return newInvoker(t, source, methodName, m.getParameterTypes(), m.getReturnType());
	}

	/**
	 * The static method of source has the same name as the single abstract method of t.
	 */
	@Override
	public <T> T newInvoker(Class<T> t, Class<?> source) {
		return newInvoker(t, source, singleAbstractMethod(t).getName());
	}

	private static Method singleAbstractMethod(Class<?> t) {
		Method found = null;
		for (Method m : t.getMethods()) {
			if (!Modifier.isAbstract(m.getModifiers()) || isObjectMethod(m)) {
				continue;
			}
			if (found != null) {
				throw new IllegalArgumentException(t.getName() + " 含有多个抽象方法");
			}
			found = m;
		}
		if (found == null) {
			throw new IllegalArgumentException(t.getName() + " 没有抽象方法");
		}
		return found;
	}

	private static boolean isObjectMethod(Method m) {
		try {
			Object.class.getMethod(m.getName(), m.getParameterTypes());
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive()) {
			return c;
		}
		return java.lang.invoke.MethodType.methodType(c).wrap().returnType();
	}

	private static RuntimeException unwrap(Throwable cause) {
		if (cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		}
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		return new RuntimeException(cause);
	}
}
