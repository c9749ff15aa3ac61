/*
 * Fastjson deserializer returning the current JSON value as bytes decoded by the lexer, then
 * moving the parser past that value.
 */
package com.garralin.vtile.tools.serializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

public class BinaryValueDeserializer implements ObjectDeserializer {
    @Override
    public byte[] deserialze(DefaultJSONParser defaultJSONParser, Type type, Object fieldName) {
        // 由词法分析器将当前的 Base64 字符串值解码为字节数组
        byte[] base64Content = defaultJSONParser.getLexer().bytesValue();
        // Without this advance, the parser would read the consumed value again as its next token.
        defaultJSONParser.getLexer().nextToken();
        return base64Content;
    }


    public int getFastMatchToken() {
        return 0;
    }
}
