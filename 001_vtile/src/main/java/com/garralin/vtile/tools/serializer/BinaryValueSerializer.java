/*
 * Fastjson serializer that writes a byte array as a Base64 string, the form the matching
 * deserializer's lexer decodes back into bytes.
 */
package com.garralin.vtile.tools.serializer;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Base64;

public class BinaryValueSerializer implements ObjectSerializer {
    public void write(JSONSerializer jsonSerializer, Object object, Object fieldName, Type type, int features) throws IOException {
        // A null input returns without writing anything.
        if (object == null) {
            return;
        }
        // Any non-null value must be a byte array, or this cast throws.
        byte[] value = (byte[])object;
        // 字节数组以 Base64 字符串形式输出
        jsonSerializer.write(Base64.getEncoder().encodeToString(value));
    }
}
