/*
 * Catch-all type: isType accepts every value, including null, and valueToString always gives
 * "ANY". All conversions throw NotSupport. Because its Java class is null, TypeManager's scan
 * leaves it out of typeSet and classTypeMap, so the generated lookup never returns it.
 */
package com.garralin.vtile.type;

import com.garralin.vtile.exception.NotSupport;

public class TypeAny extends AbstractType implements Type {


    public static final TypeAny INSTANCE = new TypeAny();

    public TypeAny() {
        super(Types.TYPE_ENUM.Any);
    }

    @Override
    public Class<?> getJavaClass() {
        return null;
    }

    @Override
    public boolean isType(Object obj) {
        return true;
    }

    @Override
    public Object strToType(String str) {
        throw new NotSupport();
    }

    @Override
    public String valueToString(Object value) {
        return "ANY";
    }

    @Override
    public Object toType(Object obj) {
        throw new NotSupport();
    }

    @Override
    public Boolean isTypePrimitive(Object target) {
        throw new NotSupport();
    }

    @Override
    Object nativeChange(Object target) {
        throw new NotSupport();
    }

    @Override
    Object numberChange(Number target) {
        throw new NotSupport();
    }
}
