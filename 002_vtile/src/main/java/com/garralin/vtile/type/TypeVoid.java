/*
 * Type bound to java.lang.Void. Its non-null Java class puts it in TypeManager's registries and
 * gives it an "instanceof java.lang.Void" test in the generated lookup. Parsing and conversion
 * throw NotSupport.
 */
package com.garralin.vtile.type;

import com.garralin.vtile.exception.NotSupport;

public class TypeVoid extends AbstractType implements Type {


    public static final TypeVoid INSTANCE = new TypeVoid();

    public TypeVoid() {
        super(Types.TYPE_ENUM.VOID);
    }

    @Override
    public Class<?> getJavaClass() {
        return Void.class;
    }

    @Override
    public boolean isType(Object obj) {
        // Null is rejected here, while TypeAny accepts it.
        if(obj==null){
            return false;
        }
        return obj instanceof Void;
    }

    @Override
    public Object strToType(String str) {
        throw new NotSupport();
    }

    @Override
    public String valueToString(Object value) {
        // Null maps to null, and any other value maps to the fixed text "void".
        if(value==null){
            return null;
        }
        return "void";
    }

    @Override
    public Object toType(Object obj) {
        throw new NotSupport();
    }

    @Override
    public Boolean isTypePrimitive(Object target) {
        // Always false, so numberToNumber would never take the nativeChange path for this type.
        return false;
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
