/*
 * Carries one client's data for the current request: its IP and a string map of load-balancing
 * entries, where putting an existing key replaces the old value.
 */
package com.lc.ibps.cloud.request;

import java.util.HashMap;
import java.util.Map;

/**
 * The request-local context of one client.
 */
public class RequestLocalModel {

    private String ip;
    private Map<String, String> loadBalance = new HashMap<String, String>();

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void putLoadBalance(String key, String value) {
        loadBalance.put(key, value);
    }

    public String getLoadBalance(String key) {
        return loadBalance.get(key);
    }
}
