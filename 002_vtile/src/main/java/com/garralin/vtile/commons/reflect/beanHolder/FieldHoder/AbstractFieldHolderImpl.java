/*
 * Describes one bean property and gives uniform read and write access to it through two Invoker
 * objects. One constructor wraps a raw Field and reads or writes it directly after making it
 * accessible. The other starts from an introspected PropertyDescriptor and looks for a backing
 * field, first in the class and then up its superclasses. It routes reads and writes through the
 * property's getter and setter via the shared invoker manager. getValue and setValue only delegate
 * to whichever invoker exists.
 */
package com.garralin.vtile.commons.reflect.beanHolder.FieldHoder;

import com.garralin.vtile.commons.reflect.BeanHolder;
import com.garralin.vtile.commons.reflect.FieldHolder;
import com.garralin.vtile.commons.reflect.Invoker;
import com.garralin.vtile.commons.reflect.Reflect;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * FIELD 持有器
 */
public abstract class AbstractFieldHolderImpl<T> implements FieldHolder {

	protected BeanHolder<T> beanHolder;

	/**
	 * Keyed by annotation type; stays empty for a property with no backing field.
	 */
	protected Map<Class<?>, Annotation> annotationMap = new HashMap<Class<?>, Annotation>();

	protected String fieldName;

	protected Invoker readerInvoker;

	protected Invoker writeInvoker;

	protected Field field;

	protected Class<?> fieldType;

	/**
	 * FIELD_TYPE_NATURE when a backing Field exists, FIELD_TYPE_ABSTRACT for a getter/setter-only
	 * property; read by isAbstract.
	 */
	protected int natureType;

	/**
	 * FIELD_TYPE_SELF when the backing field is declared on the bean class itself,
	 * FIELD_TYPE_PARENT otherwise, including when no field exists at all.
	 */
	protected int classType;

	public AbstractFieldHolderImpl(final Field field, Class<T> clazz, BeanHolder<T> beanHolder) {
		this.beanHolder = beanHolder;
		this.fieldName = field.getName();
		this.classType = FIELD_TYPE_SELF;
		this.natureType = FIELD_TYPE_NATURE;
		this.field = field;
		// Lets the invokers below read and write private or protected fields without access checks
		// failing.
		this.field.setAccessible(true);
		this.fieldType = field.getType();
		Annotation[] annotations = this.field.getAnnotations();
		for (Annotation annotation : annotations) {
			annotationMap.put(annotation.annotationType(), annotation);
		}
		this.readerInvoker = new Invoker() {

			@Override
			public Method method() {
				// A raw-field invoker has no accessor method behind it, so callers of method()
				// must expect null.
				return null;
			}

			@Override
			public Object invoke(Object host, Object[] args) {
				try {
					// args is ignored; reflection errors are rethrown unchecked.
					return field.get(host);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		};
		this.writeInvoker = new Invoker() {

			@Override
			public Method method() {
				return null;
			}

			@Override
			public Object invoke(Object host, Object[] args) {
				try {
					// Uses only args[0]; setValue passes a one-element array.
					field.set(host, args[0]);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return null;
			}
		};
	}

	public AbstractFieldHolderImpl(PropertyDescriptor propertyDescriptor, Class<T> clazz,
			BeanHolder<T> beanHolder) {
		this.beanHolder = beanHolder;
		this.fieldName = propertyDescriptor.getName();
		// Example: for property name on class B extends A, where only A declares name, B lacks it,
		// classType becomes PARENT, and the search in A finds it, so natureType is NATURE.
		Field f = getFieldByName(clazz, false);
		if (f == null) {
			this.classType = FIELD_TYPE_PARENT;
			f = getFieldByName(clazz.getSuperclass(), true);
		} else {
			this.classType = FIELD_TYPE_SELF;
		}
		if (f == null) {
			// No field anywhere in the chain: the property exists only through its accessors, so
			// field and fieldType stay null.
			this.natureType = FIELD_TYPE_ABSTRACT;
		} else {
			this.natureType = FIELD_TYPE_NATURE;
		}
		// 如果是真实的属性
		if (this.natureType == FIELD_TYPE_NATURE) {
			this.field = f;
			this.fieldType = f.getType();
			// Annotations come from the backing field, not from the getter or setter.
			Annotation[] annotations = field.getAnnotations();
			for (Annotation annotation : annotations) {
				annotationMap.put(annotation.annotationType(), annotation);
			}
			// 获得读写方法
			Method readMethod = propertyDescriptor.getReadMethod();
			// A read-only or write-only property leaves the missing invoker null, which getValue
			// or setValue then reports as an exception.
			if (readMethod != null) {
				readMethod.setAccessible(true);
				this.readerInvoker = Reflect.getInvokerManager().newInvoker(readMethod);
			}
			Method writeMethod = propertyDescriptor.getWriteMethod();
			if (writeMethod != null) {
				writeMethod.setAccessible(true);
				this.writeInvoker = Reflect.getInvokerManager().newInvoker(writeMethod);
			}
		} else {
			// 获得读写方法
			Method readMethod = propertyDescriptor.getReadMethod();

			if (readMethod != null) {
				readMethod.setAccessible(true);
				this.readerInvoker = Reflect.getInvokerManager().newInvoker(readMethod);
			}
			Method writeMethod = propertyDescriptor.getWriteMethod();
			if (writeMethod != null) {
				writeMethod.setAccessible(true);
				this.writeInvoker = Reflect.getInvokerManager().newInvoker(writeMethod);
			}
		}
	}

	protected Field getFieldByName(Class<?> clazz, Boolean findParent) {
		Field f = null;
		if (clazz == null)
			return null;
		try {
			// Only this.fieldName is searched; SecurityException is printed and rethrown, and a
			// missing field yields null unless findParent continues upward.
			f = clazz.getDeclaredField(this.fieldName);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw e;
		} catch (NoSuchFieldException e) {
			// 找父类
			if (findParent) {
				f = getFieldByName(clazz.getSuperclass(), findParent);
			}
		}
		return f;
	}

	public <T extends Annotation> Map<Class<T>, Annotation> getAnnotations() {
		// The double cast hands back the same map without copying; its keys are annotation types.
		return (Map<Class<T>, Annotation>) (Map<?, Annotation>) this.annotationMap;
	}

	public BeanHolder<?> getBeanHolder() {
		return this.beanHolder;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	public Invoker getReaderInvoker() {
		return this.readerInvoker;
	}

	public Invoker getWriteInvoker() {
		return this.writeInvoker;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Annotation> T getAnnotation(Class<T> T) {
		// Returns null when the annotation is absent or the property has no backing field.
		return (T) annotationMap.get(T);
	}

	@Override
	public Class<?> getFieldType() {
		return fieldType;
	}

	@Override
	public Boolean isAbstract() {
		// Always false for holders built from a raw Field, since that constructor sets NATURE.
		if (this.natureType == FIELD_TYPE_NATURE)
			return false;
		else
			return true;
	}

	public void setValue(Object o, Object value) throws Exception {
		Invoker invoker = getWriteInvoker();
		if (invoker == null)
			throw new Exception("字段" + this.fieldName + "不支持写入方法");
		invoker.invoke(o, new Object[] { value });
	}

	public Object getValue(Object o) throws Exception {
		Invoker invoker = getReaderInvoker();
		if (invoker == null)
			throw new Exception("字段" + this.fieldName + "不支持读取方法");
		// The raw-field reader ignores the argument array, so null is passed.
		return invoker.invoke(o, null);

	}

}
