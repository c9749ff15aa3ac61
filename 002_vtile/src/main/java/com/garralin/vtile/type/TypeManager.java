/*
 * Builds the type registry once, in the static initializer. It finds every concrete Type in
 * com.garralin.vtile.type, reads each class's static INSTANCE, and records those with a non-null
 * Java class in typeSet and classTypeMap. It then uses Javassist to compile a GetType class whose
 * method is a chain of instanceof tests, one per registered type, and stores one instance in
 * GET_TYPE. Any failure becomes a RuntimeException, which leaves the class unusable. The wrapper
 * helpers map between primitive classes and their boxed classes.
 */
package com.garralin.vtile.type;

import com.garralin.vtile.commons.reflect.Bean;
import com.garralin.vtile.commons.util.PackageUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

class TypeManager {

    static List<Type> _TMP_TYPE_LIST = new ArrayList<>();

    /**
     * The generated instanceof tests follow this HashSet's iteration order, so if one registered
     * Java class is a subtype of another, the order does not decide which type wins.
     */
    static Set<Type> typeSet = new HashSet<>();

    /**
     * If two types share a Java class, the one scanned later replaces the earlier entry.
     */
    static HashMap<Class<?>, Type> classTypeMap = new HashMap<>();

    static GetType GET_TYPE;

    static {
        try {
            Set<Class<?>> classSet = PackageUtil.findClassByInterface(new String[]{"com.garralin.vtile.type"}, Type.class);
            classSet.forEach(clazz -> {
                try {
                    //判断是否是抽象类
                    if (Bean.isAbstract(clazz)) {
                        return;
                    }
                    Field field = clazz.getDeclaredField("INSTANCE");
                    Type type = (Type) field.get(null);
                    // Types with no Java class, such as TypeAny and TypeUnknown, cannot form an
                    // instanceof test and are left out.
                    if(type.getJavaClass()!=null){
                        typeSet.add(type);
                        classTypeMap.put(type.getJavaClass(), type);
                    }
                    return;
                } catch (Exception e) {
                    throw new RuntimeException("类" + clazz.getName() + " 没有找到静态属性INSTANCE,TYPES创建失败");
                }
            });
            //生成动态代码类
            StringBuilder stringBuilder = new StringBuilder();
            ClassPool pool = ClassPool.getDefault();
            // The random suffix gives each load a class name that is not already in the default
            // ClassPool.
            CtClass ctClass = pool.makeClass("com.garralin.vtile.temp.getType" + UUID.randomUUID().toString());
            ctClass.setInterfaces(new CtClass[]{pool.makeInterface(GetType.class.getName())});

            String methodName = null;
            Method[] methods = GetType.class.getDeclaredMethods();
            for (Method m : methods) {
                // The generated method is named after the declared GetType method that returns
                // Type, so renaming getType needs no change here.
                if (m.getGenericReturnType().equals(Type.class)) {
                    methodName = m.getName();
                }
            }

            if (methodName == null) {
                throw new RuntimeException("GetType 接口中没有对应的函数");
            }
            stringBuilder.append("public ").append(Type.class.getName()).append(' ').append(methodName).append("(java.lang.Object obj){");
            for (Type type : typeSet) {
                CannotTranstype cannotTranstype = type.getClass().getAnnotation(CannotTranstype.class);
                if (cannotTranstype != null) {
                    continue;
                }
                type.getJavaClass();
                String javaClassName = type.getJavaClass().getName();
                // Class.getName gives "[B" for byte[], which is not valid source text; other array
                // types are not rewritten.
                if ("[B".equals(javaClassName)) {
                    javaClassName = "byte[]";
                }
                stringBuilder.append("if(obj instanceof ").append(javaClassName).append("){").append(type.getIsTypeScript()).append("};");
            }
            stringBuilder.append("return com.garralin.vtile.type.TypeUnknown.INSTANCE;}");
            // Javassist's no-argument toClass defines the class through the context class loader,
            // so this makes GetType and the type classes visible to the generated class.
            Thread.currentThread().setContextClassLoader(GetType.class.getClassLoader());
            CtMethod method = CtNewMethod.make(stringBuilder.toString(), ctClass);
            ctClass.addMethod(method);
            Class<?> clazz = ctClass.toClass();
            GET_TYPE = (GetType) clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        TYPE_LIST = Collections.unmodifiableList(_TMP_TYPE_LIST);
    }

    /**
     * Returns the primitive class for a wrapper, including Void to void; any other class comes
     * back unchanged, e.g. String.class gives String.class.
     */
    static Class<?> getPrimitiveType(Class<?> wraperClass) {
        if (wraperClass.equals(Integer.class)) {
            return int.class;
        }

        if (wraperClass.equals(Short.class)) {
            return short.class;
        }

        if (wraperClass.equals(Long.class)) {
            return long.class;
        }

        if (wraperClass.equals(Float.class)) {
            return float.class;
        }

        if (wraperClass.equals(Double.class)) {
            return double.class;
        }

        if (wraperClass.equals(Byte.class)) {
            return byte.class;
        }

        if (wraperClass.equals(Character.class)) {
            return char.class;
        }

        if (wraperClass.equals(Boolean.class)) {
            return boolean.class;
        }

        if (wraperClass.equals(Void.class)) {
            return void.class;
        }
        return wraperClass;
    }

    /**
     * Inverse of getPrimitiveType: primitives map to their wrappers, and non-primitive classes are
     * returned as is.
     */
    static Class<?> getWraper(Class<?> toClass) {
        /*(1)int—>Integer
        (2)float—>Float
        (3)double—>Double
        (4)boolean—>Boolean
        (5)char—>Character
        (6)byte—>Byte
        (7)short—>Short
        (8)long—>Long*/
        if (toClass.equals(int.class)) {
            return Integer.class;
        }

        if (toClass.equals(short.class)) {
            return Short.class;
        }

        if (toClass.equals(long.class)) {
            return Long.class;
        }

        if (toClass.equals(float.class)) {
            return Float.class;
        }

        if (toClass.equals(double.class)) {
            return Double.class;
        }

        if (toClass.equals(byte.class)) {
            return Byte.class;
        }

        if (toClass.equals(char.class)) {
            return Character.class;
        }

        if (toClass.equals(boolean.class)) {
            return Boolean.class;
        }

        if (toClass.equals(void.class)) {
            return Void.class;
        }

        return toClass;
    }

    /**
     * True only for the eight primitive wrappers and Void.
     */
    static boolean isWraper(Class<?> toClass) {
        /*(1)int—>Integer
        (2)float—>Float
        (3)double—>Double
        (4)boolean—>Boolean
        (5)char—>Character
        (6)byte—>Byte
        (7)short—>Short
        (8)long—>Long*/
        if (toClass.equals(Integer.class)) {
            return true;
        }

        if (toClass.equals(Short.class)) {
            return true;
        }

        if (toClass.equals(Long.class)) {
            return true;
        }

        if (toClass.equals(Float.class)) {
            return true;
        }

        if (toClass.equals(Double.class)) {
            return true;
        }

        if (toClass.equals(Byte.class)) {
            return true;
        }

        if (toClass.equals(Character.class)) {
            return true;
        }

        if (toClass.equals(Boolean.class)) {
            return true;
        }

        if (toClass.equals(Void.class)) {
            return true;
        }

        return false;
    }

    /**
     * Assigned at the end of the static block as an unmodifiable view of _TMP_TYPE_LIST.
     */
    static final List<Type> TYPE_LIST;

}
