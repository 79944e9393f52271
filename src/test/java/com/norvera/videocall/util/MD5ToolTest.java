/*
 * Checks that MD5Tool.MD5 hashes Chinese text by its UTF-8 bytes into lowercase hex.
 */
package com.norvera.videocall.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5ToolTest {

    @Test
    public void chineseTextHashesItsUtf8Bytes() {
        assertEquals("10391069872fddbe3f9c7b24d0818d5e", MD5Tool.MD5("王芳"));
    }
}
