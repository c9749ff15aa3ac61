/*
 * Base for Type implementations that holds the enum constant naming the type and supplies shared
 * conversion helpers. numberToType converts a value into the subclass's type in this order: null
 * passes through, values already of the type are returned unchanged, booleans go through
 * TypeBoolean, and numbers found by Types.isNumber go to numberToNumber. Anything else is turned
 * into a string and parsed by strToType. numberToNumber calls nativeChange when isTypePrimitive
 * accepts the target and numberChange otherwise.
 */
package com.garralin.vtile.type;

import com.garralin.vtile.commons.reflect.Bean;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractType implements Type {
    final Types.TYPE_ENUM typeEnum;

    @Override
    public abstract Class<?> getJavaClass();


    @Override
    public abstract Boolean isTypePrimitive(Object target);

    @Override
    public abstract Object toType(Object target);

    @Override
    public abstract boolean isType(Object target);

    @Override
    public abstract Object strToType(String target);

    public AbstractType(Types.TYPE_ENUM typeEnum) {
        this.typeEnum = typeEnum;
    }

    @Override
    public Types.TYPE_ENUM getEnum() {
        return typeEnum;
    }


    @Override
    public String name() {
        return this.typeEnum.name();
    }

    @Override
    public boolean typeIsNumber() {
        Class<?> clazz = getJavaClass();
        // True when Bean.isExtends reports that the subclass's Java class extends Number.
        return Bean.isExtends(clazz, Number.class);
    }

    @Override
    public boolean typeIsGeometry() {
        return false;
    }

    /**
     * Treats null, the empty string and the word "null" in any letter case as a missing value.
     */
    boolean stringNull(String target) {
        if (target == null || "".equals(target) || "null".equalsIgnoreCase(target)) {
            return true;
        }
        return false;
    }

    /**
     * The message calls obj.toString(), so obj must be non-null when isType rejects it.
     */
    void testType(Type type, Object obj) {
        if (!type.isType(obj)) {
            throw new RuntimeException("类型错误;目标 " + obj.toString() + "不是类型" + type.name());
        }
    }

    abstract Object nativeChange(Object target);

    abstract Object numberChange(Number target);

    Object numberToNumber(Object target) {
        if (isTypePrimitive(target)) {
            return nativeChange(target);
        }
        Number o1 = (Number) target;
        return numberChange(o1);
    }

    /**
     * 处理e
     */
    static String parseNumberE(String str) {
        // Only an upper-case "E" is split on; "1.5e3" gives one part and is returned unchanged.
        String[] values = StringUtils.split(str, "E");
        if (str.startsWith("0E")) {
            return "0";
        }

        if (values.length == 2) {
            String E = values[1];
            // Negative exponent: "1.5E-3" has 1 fraction digit, so at least 3+1=4 fraction digits
            // are required and 0.0015 prints as "0.0015"; raising the minimum also lifts the
            // maximum.
            if (E.startsWith("-")) {
                String V = values[0];
                int length = StringUtils.substringAfter(V, ".").length();
                // The root-locale NumberFormat always uses '.' as the decimal separator; grouping is
                // turned off so no thousands separators appear.
                NumberFormat NF = NumberFormat.getInstance(Locale.ROOT);
                NF.setMinimumFractionDigits(Integer.valueOf(E.substring(1, E.length())) + length);
                NF.setGroupingUsed(false);
                return NF.format(Double.valueOf(str));
            } else {
                // Positive exponent: "1.5E3" allows up to 3+1=4 fraction digits, and 1500.0 prints
                // as "1500".
                String V = values[0];
                int length = StringUtils.substringAfter(V, ".").length();
                NumberFormat NF = NumberFormat.getInstance(Locale.ROOT);
                NF.setMaximumFractionDigits(Integer.valueOf(E) + length);
                NF.setGroupingUsed(false);
                return NF.format(Double.valueOf(str));
            }
        }
        return str;
    }

    Object numberToType(Object target) {
        if (target == null) {
            return null;
        }

        if (isType(target)) {
            return target;
        }

        //是否是布尔类型;布尔类型转numberType
        if (TypeBoolean.INSTANCE.isType(target)) {
            return TypeBoolean.INSTANCE.booleanToNumber(this, target);
        }

        Type type = Types.isNumber(target);
        if (type != null) {
            return numberToNumber(target);
        }
        return strToType(target.toString());
    }

    @Override
    public String getIsTypeScript() {
        // TypeManager pastes this fragment into the generated getType body, so every concrete
        // subclass must declare a static INSTANCE field.
        return " return " + this.getClass().getName() + ".INSTANCE;";
    }
}
