package com.lc.ibps.base.core.util;

import org.springframework.core.env.StandardEnvironment;

public class EnvUtil {

    private static final StandardEnvironment environment = new StandardEnvironment();

    /**
     * The property from the JVM system properties, then the environment variables, else the default.
     */
    public static String getProperty(String key, String defaultValue) {
        return environment.getProperty(key, defaultValue);
    }
}
