/*
 * Turns strings into lowercase hexadecimal digests. MD5 and EncoderByMd5 both hash the UTF-8 bytes
 * with MD5 and yield the same 32-character text. getSha1 yields a 40-character SHA-1 text. Each
 * static method builds its own MessageDigest per call and shares no state. MD5 returns "" if the
 * digest can't be created, while getSha1 returns null for null or empty input or for any
 * exception.
 */
package com.norvera.videocall.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5Tool 哈希加密工具
 *
 */
public class MD5Tool {

    public static String MD5(String string) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // The string is hashed as its UTF-8 bytes, as EncoderByMd5 does.
        byte[] hash = md.digest(string.getBytes(StandardCharsets.UTF_8));
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, so -1 becomes 255 and prints as
            // "ff" rather than a negative number.
            int a = hash[i] & 0XFF;
            // toHexString drops leading zeros, so values below 16 need a "0" first: 10 gives "0a",
            // keeping every byte at two characters.
            if (a < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(a));
        }
        return hex.toString();
    }

    /**
     * 字符串MD5加密
     *
     * @param originStr 原始字符串
     * @return 加密字符串
     */
    public static String EncoderByMd5(String originStr) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(originStr.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] byteArray = md5.digest();
        StringBuffer md5StrBuff = new StringBuffer("");
        for (int i = 0; i < byteArray.length; i++) {
            // Same padding rule: a one-digit hex string such as "7" is written as "07".
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }

        return md5StrBuff.toString();
    }

    /**
     * 字符串SHA-1加密
     *
     * @param originStr 原始字符串
     * @return 加密字符串
     */
    public static String getSha1(String originStr) {
        // Null and empty input are rejected before hashing and give null instead of a digest.
        if (null == originStr || 0 == originStr.length()) {
            return null;
        }
        char[] hexDigits = {'0', '1', '2', '3', '4',
                '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'};

        try {
            MessageDigest mdTemp = MessageDigest.getInstance("SHA1");
            mdTemp.update(originStr.getBytes("UTF-8"));

            byte[] md = mdTemp.digest();
            int j = md.length;
            // Two hex characters per byte, so SHA-1's 20 bytes fill 40 chars.
            char buf[] = new char[j * 2];
            int k = 0;

            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is widened to int with its sign, so the mask is needed: -1 becomes
                // 0xFFFFFFFF, >>> 4 gives 0x0FFFFFFF, & 0xf gives 15, which is 'f'.
                buf[k++] = hexDigits[byte0 >>> 4 & 0xf];
                buf[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(buf);
        } catch (Exception e) {
            return null;
        }
    }
}
