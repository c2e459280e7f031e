package com.lc.ibps.base.core.encrypt;

import org.springframework.util.DigestUtils;

public class EncryptUtil {

    /**
     * The lower-case hex MD5 of the bytes.
     */
    public static String encryptMd5(byte[] bytes) {
        return DigestUtils.md5DigestAsHex(bytes);
    }
}
