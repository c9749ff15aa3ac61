/*
 * Decodes the varint byte groups written by EncodingVarint back into ints, with helpers for 4-byte
 * big-endian ints and 8-byte little-endian doubles. Varint2IntArray splits a byte array into
 * groups, VariantByte2Int repacks each group's 7-bit pieces into 4 bytes, and ZigZagUtil.decoding
 * undoes the sign mapping.
 */
package com.garralin.vtile.transform.tools.varint;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class DecodingVarint {


    /**
     * 把4字节转换为数字。
     * @param bytes
     * @return
     */
    public static int Byte2Int(byte[] bytes)  {
        return( (bytes[0]&0xFF)<<24)| ((bytes[1]&0xFF)<<16)
                | (( bytes[2]&0xFF)<<8)  |(bytes[3]&0xFF);
    }


    /**
     * 把流转换为数字数组。
     * @param out
     * @return
     */
    static public int[] VariantStream2IntArray(ByteArrayOutputStream out) throws Exception {
        byte[] bytes = out.toByteArray();
        out.close();
        return Varint2IntArray(bytes);
    }

    /**
     * 把 varint格式的字节数组 转化为整形数组。
     * @param data
     * @return
     */
    static public int[] Varint2IntArray(byte[] data){
        ByteBuffer bf = ByteBuffer.allocate(5);
        ByteBuffer intBuffer = ByteBuffer.allocate(data.length * 4);
        for (byte b : data) {
            // A byte with its top bit clear starts a new number, since the encoder sets 0x80 on
            // every byte after the first, so the group collected so far is finished here.
            byte t = (byte) (b >> 7);
            if (t == 0) {
                if (bf.position() > 0) {
                    intBuffer.put(VariantByte2Int(bf));
                    bf.clear();
                }
            }
            bf.put(b);
        }
        intBuffer.put(VariantByte2Int(bf));
        intBuffer.flip();
        int[] intarray = new int[intBuffer.limit() / 4];
        // Only the first value is absolute; each later one is decoded and added to the first, not
        // to its predecessor. Empty input still yields one element, decoded from four zero bytes.
        intarray[0] = ZigZagUtil.decoding(intBuffer.getInt(0));
        for(int i = 1 ; i < intarray.length ; i++){
            intarray[i] = intarray[0] + ZigZagUtil.decoding(intBuffer.getInt(i*4));
        }
        return intarray;
    }

    /**
     * 由varint格式字节数组得到4字节数据
     * @param bf
     * @return
     */
    static public byte[] VariantByte2Int(ByteBuffer bf){
        // The flip makes the written group readable, so the caller must pass a buffer in write
        // mode and clear it afterwards.
        bf.flip();
        byte[] t = {0,0,0,0};
        int j = t.length - 1;
        int pos = bf.limit() - 1;
        int offset = 0;
        byte high = 0;
        // Walks from the last byte back, each output byte taking 7 bits shifted right by offset
        // plus the low bits of the byte before shifted up. Example: group 0x01 0x85 gives t[3] =
        // 0x05 | 0x80 = 0x85 and t[2] = 0, so 133.
        for (int i = pos; i >= 0; i--) {
            if(i - 1 >= 0){
                high = (byte) (bf.get(i-1) << (7 - offset));
            }else{
                high = 0;
            }
            if(j == -1){
                break;
            }
            t[j] = (byte) ((bf.get(i) & 0x7f) >> offset | high);
            j--;
            offset++;
        }
        return t;
    }

    /**
     * 由varint格式字节数组得到4字节数据
     * @param data
     * @return
     */
    static public byte[] VariantByte2Int(byte[] data){
        byte[] t = {0,0,0,0};
        int j = t.length - 1;
        int pos = data.length - 1;
        int offset = 0;
        byte high = 0;
        for (int i = pos; i >= 0; i--) {
            if(i - 1 >= 0){
                high = (byte) (data[i-1] << (7 - offset));
            }else{
                high = 0;
            }
            if(j == -1){
                break;
            }
            t[j] = (byte) ((data[i] & 0x7f) >> offset | high);
            j--;
            offset++;
        }
        return t;
    }

    static public double bytes2Double(byte[] arr) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value |= ((long) (arr[i] & 0xff)) << (8 * i);
        }
        return Double.longBitsToDouble(value);
    }

    static public int varintToInt(byte[] data){
        return ZigZagUtil.decoding(Byte2Int(VariantByte2Int(data)));
    }

}
