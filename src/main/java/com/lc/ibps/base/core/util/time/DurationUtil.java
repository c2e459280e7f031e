package com.lc.ibps.base.core.util.time;

import java.time.Duration;
import java.time.LocalDateTime;

public class DurationUtil {

    /**
     * The time from start to now, such as "12ms".
     */
    public static String createStr(LocalDateTime start) {
        return Duration.between(start, LocalDateTime.now()).toMillis() + "ms";
    }
}
