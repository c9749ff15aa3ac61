/*
 * Wraps sun.misc.Unsafe and reflectively opened java.nio.Bits copy routines behind one shared
 * instance, for raw off-heap memory work and array copies. The static block pulls the Unsafe
 * singleton out of its private theUnsafe field and caches array base offsets plus the offset of
 * the String value field; instance methods then hand addresses and offsets straight to Unsafe. The
 * constructor looks up four Bits methods once and stores them in methodMap, and each copy method
 * fetches one by name and invokes it statically. Callers must supply valid native addresses and
 * lengths.
 */
package com.garralin.vtile.commons.util;

import com.garralin.vtile.commons.reflect.Bean;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import sun.misc.Unsafe;
import sun.nio.ch.DirectBuffer;

public class UnsafeFuntion {
	public static Unsafe unsafe = null;
	/**
	 * Built during class initialization before the static block runs, so the constructor must not
	 * use unsafe or the offset constants, which are still unset at that point.
	 */
	private static UnsafeFuntion _UnsafeFuntion = new UnsafeFuntion();

	/**
	 * 在单例模式中使用
	 */
	public static UnsafeFuntion get() {
		return _UnsafeFuntion;
	}

	/**
	 * A failed lookup becomes a RuntimeException, and because the instance is created in a static
	 * initializer, the whole class then fails to initialize.
	 */
	public UnsafeFuntion() {
		try {
			copyFromLongArrayMethod();
			copyFromArrayMethod();
			copyFromCharArrayMethod();
			copyToArrayMethod();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Byte offset of element 0 inside each array type; add index times element size to it when
	 * addressing array contents through Unsafe.
	 */
	public static final long byteArrayOffset;
	public static final long longArrayOffset;
	public static final long doubleArrayOffset;
	public static final long charArrayOffset;
	public static final long StringCharArrayOffset;

	static {
		try {
			java.lang.reflect.Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			unsafe = (Unsafe) field.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		byteArrayOffset = unsafe.arrayBaseOffset(byte[].class);
		longArrayOffset = unsafe.arrayBaseOffset(long[].class);
		doubleArrayOffset = unsafe.arrayBaseOffset(double[].class);
		charArrayOffset = unsafe.arrayBaseOffset(char[].class);
		
		Field valueInString = null;
		try {
			// The offset of this field lets string2char read the String backing array directly.
			valueInString = String.class.getDeclaredField("value");
		} catch (NoSuchFieldException | SecurityException e) {
			System.out.println("JVM错误,没有在String中找到字段vlaue[]");
			e.printStackTrace();
		}
		StringCharArrayOffset = unsafe.objectFieldOffset(valueInString);
	}

	public static long objectFieldOffset(Field field) {
		return unsafe.objectFieldOffset(field);
	}

	public static boolean compareAndSwapInt(Object o, long inputStateOffset, int c, int nextc) {
		return unsafe.compareAndSwapInt(o, inputStateOffset, c, nextc);
	}

	/**
	 * Filled only by the constructor; the keys are the Bits method names used by the copy wrappers
	 * below.
	 */
	private HashMap<String, Method> methodMap = new HashMap<String, Method>();

	@SuppressWarnings("restriction")
	private void copyFromLongArrayMethod() throws NoSuchMethodException, SecurityException, ClassNotFoundException {
		Method method = Class.forName("java.nio.Bits").getDeclaredMethod("copyFromLongArray", Object.class, long.class,
				long.class, long.class);
		method.setAccessible(true);
		methodMap.put("copyFromLongArray", method);
	}

	@SuppressWarnings("restriction")
	private void copyFromArrayMethod() throws NoSuchMethodException, SecurityException, ClassNotFoundException {
		Method method = Class.forName("java.nio.Bits").getDeclaredMethod("copyFromArray", Object.class, long.class,
				long.class, long.class, long.class);
		method.setAccessible(true);
		methodMap.put("copyFromArray", method);
	}

	@SuppressWarnings("restriction")
	private void copyFromCharArrayMethod() throws NoSuchMethodException, SecurityException, ClassNotFoundException {
		Method method = Class.forName("java.nio.Bits").getDeclaredMethod("copyFromCharArray", Object.class, long.class,
				long.class, long.class);
		method.setAccessible(true);
		methodMap.put("copyFromCharArray", method);
	}

	@SuppressWarnings("restriction")
	private void copyToArrayMethod() throws NoSuchMethodException, SecurityException, ClassNotFoundException {
		Method method = Class.forName("java.nio.Bits").getDeclaredMethod("copyToArray", long.class, Object.class,
				long.class, long.class, long.class);
		method.setAccessible(true);
		methodMap.put("copyToArray", method);
	}

	public void copyFromLongArray(Object src, long srcPos, long dstAddr, long length)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		// The null receiver works because the Bits methods are static; anything they throw arrives
		// wrapped in InvocationTargetException.
		methodMap.get("copyFromLongArray").invoke(null, src, srcPos, dstAddr, length);
	}

	public void copyFromCharArray(Object src, long srcPos, long dstAddr, long length)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		methodMap.get("copyFromCharArray").invoke(null, src, srcPos, dstAddr, length);
	}

	public void copyFromArray(Object src, long srcBaseOffset, long srcPos, long dstAddr, long length)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		methodMap.get("copyFromArray").invoke(null, src, srcBaseOffset, srcPos, dstAddr, length);
	}

	public void copyToArray(long srcAddr, Object dst, long dstBaseOffset, long dstPos, long length)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		methodMap.get("copyToArray").invoke(null, srcAddr, dst, dstBaseOffset, dstPos, length);
	}

	/**
	 * Returns the object held in the String value field itself, not a copy.
	 */
	public Object string2char(String str) {
		return unsafe.getObject(str, StringCharArrayOffset);
	}

	/**
	 * allocateInstance runs no constructor or instance initializer, so every field of the result
	 * holds its default value; any failure is rethrown with only the class in the message.
	 */
	public <T> T createInstance(Class<T> clazz) {
		try {
			return (T) unsafe.allocateInstance(clazz);
		} catch (Exception e) {
			throw new RuntimeException(
					"cannot instantiate " + clazz + " bypassing default constructor");
		}
	}

	public void setMemory(long offset, long bytes, byte value) {
		unsafe.getAddress(offset);
		unsafe.setMemory(offset, bytes, value);
	}

	public void copyMemory(Object srcBase, long srcOffset, Object destBase, long destOffset, long bytes) {
		unsafe.copyMemory(srcBase, srcOffset, destBase, destOffset, bytes);
	}

	/**
	 * Releases through the buffer cleaner when it has one, otherwise frees the raw address read
	 * from its address field; the buffer must not be used afterwards.
	 */
	public void freeDirectBuffer(DirectBuffer directBuffer) {
		long address = (long) Bean.getObjectValueByFieldName(directBuffer, "address");    
		jdk.internal.ref.Cleaner cleaner = directBuffer.cleaner();
		directBuffer = null;
		if (cleaner != null) {
			cleaner.clean();
		} else {
			unsafe.freeMemory(address);
		}
	}

	/**
	 * The argument is a native address, passed straight to freeMemory.
	 */
	public void free(long offset) {
		unsafe.freeMemory(offset);
	}

}
