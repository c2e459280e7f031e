package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

public class BeanUtils {

    /**
     * Null, or an empty string, collection, map or array.
     */
    public static boolean isEmpty(Object o) {
        return ObjectUtil.isEmpty(o);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
