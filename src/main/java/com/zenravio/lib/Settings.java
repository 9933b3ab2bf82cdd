/*
 * Stores an int array as record 1 of a named RMS record store and reads it back, and reads
 * application properties whose values are Base64-encoded UTF-8 text. The record holds a one-byte
 * count followed by the values as 4-byte ints, and load reads exactly that layout. Each method
 * reports failure by its return value (false or null), not by an exception.
 */
package com.zenravio.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Settings {

    /**
     * 将整数数组保存到记录存储
     *
     * @param params 要保存的数据
     * @param recordStoreName 储存名字
     * @return 是否成功
     */
    public static final boolean save(int[] params, String recordStoreName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(128);
        DataOutputStream da = new DataOutputStream(out);
        try {
            // The count is written as one byte, and load reads it back signed, so the layout holds
            // up to 127 values.
            da.writeByte(params.length);
            for (int i = 0; i < params.length; i++) {
                da.writeInt(params[i]);
            }
            byte[] data = out.toByteArray();
            RecordStore record = RecordStore.openRecordStore(recordStoreName, true);
            // The first save adds the record, and later saves overwrite record 1, so the store
            // holds one record.
            if (record.getNumRecords() == 0) {
                record.addRecord(data, 0, data.length);
            } else {
                record.setRecord(1, data, 0, data.length);
            }
            record.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 将数据加载进内存
     *
     * @param recordStoreName 储存名字,请唯一
     * @return 数据
     */
    public static final int[] load(String recordStoreName) {
        try {

            // With create set to false, a store that has never been saved makes this throw, and
            // load returns null.
            RecordStore record = RecordStore.openRecordStore(recordStoreName, false);

            byte[] data = record.getRecord(1);
            record.closeRecordStore();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream da = new DataInputStream(in);
            int len = da.readByte();
            int[] val = new int[len];
            for (int i = 0; i < len; i++) {
                val[i] = da.readInt();
            }
            return val;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 读取经 BASE64 编码的应用属性
     *
     * @param midlet MIDlet
     * @param name 属性名
     * @return 解码后的值，失败时返回null
     */
    public static final String getProperty(MIDlet midlet, String name) {
        // A missing property gives a null value, so toCharArray throws and the method returns
        // null. The decoder skips characters outside the Base64 alphabet.
        String val = midlet.getAppProperty(name);
        try {
            return new String(Base64.decode(val.toCharArray()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
