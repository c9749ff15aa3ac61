package com.garralin.vtile.type;

import com.garralin.vtile.exception.NotSupport;

/**
 * Fallback that the generated lookup returns when no registered class matches a value, including
 * null. isType rejects every value, and every conversion, including valueToString, throws
 * NotSupport. Its null Java class keeps it out of TypeManager's registries.
 */
public class TypeUnknown extends AbstractType implements Type {


    public static final TypeUnknown INSTANCE = new TypeUnknown();

    public TypeUnknown() {
        super(Types.TYPE_ENUM.Unknown);
    }

    @Override
    public Class<?> getJavaClass() {
        return null;
    }

    @Override
    public boolean isType(Object obj) {
        return false;
    }

    @Override
    public Object strToType(String str) {
        throw new NotSupport();
    }

    @Override
    public String valueToString(Object value) {
        throw new NotSupport();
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
