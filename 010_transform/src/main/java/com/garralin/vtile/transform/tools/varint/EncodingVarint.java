/*
 * Writes ints as big-endian groups of 7 bits, skipping leading zero groups and setting 0x80 on
 * every byte after the first, so a clear top bit marks where a number starts. int2Variant
 * zigzag-maps the value first, while Int2VariantBuffer writes it unmapped.
 */
package com.garralin.vtile.transform.tools.varint;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class EncodingVarint {


    /**
     * 数组转变长编码
     * @param data
     * @return
     */
    static public byte[] IntArray2Variant(int[] data){
        // Five bytes per value is the most int2Variant emits, so this buffer cannot overflow.
        ByteBuffer buffer = ByteBuffer.allocate(data.length*5);
        for(int i : data){
            buffer.put(int2Variant(i));
        }
            buffer.flip();
            byte[] t = new byte[buffer.limit()];
            buffer.get(t);
            return t;
        }

    /**
     * 数组转化为变长编码的输出流
     * @param data
     * @return
     * @throws Exception
     */
    static public ByteArrayOutputStream IntArray2VariantStream(int[] data) throws  Exception{
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for(int i : data){
            stream.write(int2Variant(i));
        }
        return stream;
    }

    /**
     * 4字节形式的byte数组
     * @param num
     * @return
     */
    static public byte[] IntToByte(int num){
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((num >> 24) & 0xFF);
        bytes[1] = (byte) ((num >> 16) & 0xFF);
        bytes[2] = (byte) ((num >> 8) & 0xFF);
        bytes[3] = (byte) (num & 0xFF);
        return bytes;
    }

    /**
     * 转化4字节数据为变长编码字节数组
     * @param num
     * @return
     */
    static public byte[] int2Variant(int num){
        // Zero returns the single byte 0 before the zigzag step.
        if(num == 0){
            return new byte[]{0};
        }
        num = ZigZagUtil.encoding(num);
        ByteBuffer  buffer = ByteBuffer.allocate(5);
        byte high = 0;
        for(int i = 5 ; i > 0 ; i--){
            byte now = (byte) ((num >> ((i-1)*7)) & 0x7f);
            // A nonzero previous group means this byte continues the number, so its top bit is
            // set; that also keeps a zero middle group from being skipped.
            if(high != 0){
                now = (byte) (now | 0x80);
            }
            if(now != 0){
                buffer.put(now);
            }
            high = now;
        }

        buffer.flip();
        byte[] t = new byte[buffer.limit()];
        buffer.get(t);
        return t;
    }

    /**
     * 转化数字到变长编码字节buffer，此buffer，从索引0到limit是变长编码数据
     * @param num
     * @return
     */
    static public ByteBuffer Int2VariantBuffer(int num){
        if(num == 0){
            // Zero yields a one-byte buffer holding 0, with position 0 and limit 1, like the
            // flipped results below.
            return ByteBuffer.allocate(1);
        }
        ByteBuffer buffer = ByteBuffer.allocate(5);
        byte high = 0;
        // Same loop as int2Variant but without zigzag: 133 skips three zero groups, writes 0x01,
        // then 5 | 0x80 = 0x85.
        for(int i = 5 ; i > 0 ; i--){
            byte now = (byte) ((num >> ((i-1)*7)) & 0x7f);
            if(high != 0){
                now = (byte) (now | 0x80);
            }
            if(now != 0){
                buffer.put(now);
            }
            high = now;
        }
        buffer.flip();
        return buffer;
    }

}
