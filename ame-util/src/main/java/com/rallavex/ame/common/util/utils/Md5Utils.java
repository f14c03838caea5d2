/*
 * Hashes a string with MD5 after appending "/" and a fixed salt, returning the digest as lowercase
 * hex.
 */
package com.rallavex.ame.common.util.utils;

import org.springframework.util.DigestUtils;

public class Md5Utils {

    private static final String SALT = "rallavex_ame";

    /**
     * MD5 encoder
     */
    public static String md5(String str) {
        String base = str + "/" + SALT;
        return DigestUtils.md5DigestAsHex(base.getBytes());
    }
}
