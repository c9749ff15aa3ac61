/*
 * Describes a value type. A Type names itself by enum and name, exposes its Java class and tests
 * membership. It converts strings and other values into its own form and back to text, and
 * supplies the return fragment that TypeManager embeds in the generated lookup.
 */
package com.garralin.vtile.type;

public interface Type {

    /**
     * 获取类型枚举值
     */
    public Types.TYPE_ENUM getEnum();

    public boolean typeIsGeometry();

    public boolean typeIsNumber();

    public String name();

    public Class<?> getJavaClass();


    /**
     * 判断obj是不是属于该类型
     */
    public boolean isType(Object obj);

    /**
     * 字符串转为类型内存值;为空返回null
     */
    public Object strToType(String str);

    /**
     * 将类型值转成string
     */
    public String valueToString(Object value);

    /**
     * 将其他值转为当前类型
     */
    public Object toType(Object obj);

    /**
     * 是否是基本数据类型
     */
    public Boolean isTypePrimitive(Object target);


    public String getIsTypeScript();

}
