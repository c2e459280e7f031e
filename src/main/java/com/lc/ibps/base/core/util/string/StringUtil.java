/*
 * Joins values into one string and checks strings for emptiness through Hutool.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

public class StringUtil {

    public static String build(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // A null element appends the text "null", because StringBuilder.append(Object) writes
            // that for null.
            sb.append(value);
        }
        return sb.toString();
    }

    public static boolean isEmpty(String str) {
        return StrUtil.isEmpty(str);
    }
}
