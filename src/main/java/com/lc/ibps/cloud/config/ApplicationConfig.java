/*
 * Holds two load-balancing switches and a host-to-weight map, and gives the map back as a new map
 * ordered by descending weight.
 */
package com.lc.ibps.cloud.config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The load-balancing settings, set by the program's configuration.
 */
public class ApplicationConfig {

    private boolean ribbonProxy = false;
    private boolean ribbonLocalProxy = false;
    /** host to weight */
    private Map<String, Integer> weight = new HashMap<String, Integer>();

    public boolean isRibbonProxy() {
        return ribbonProxy;
    }

    public void setRibbonProxy(boolean ribbonProxy) {
        this.ribbonProxy = ribbonProxy;
    }

    public boolean isRibbonLocalProxy() {
        return ribbonLocalProxy;
    }

    public void setRibbonLocalProxy(boolean ribbonLocalProxy) {
        this.ribbonLocalProxy = ribbonLocalProxy;
    }

    /**
     * The map is stored as given, not copied, so later changes to it show in the next
     * getOrderedWeight call; a null map makes that call throw.
     */
    public void setWeight(Map<String, Integer> weight) {
        this.weight = weight;
    }

    /**
     * The weight entries ordered by weight, highest first.
     */
    public Map<String, Integer> getOrderedWeight() {
        Map<String, Integer> ordered = new LinkedHashMap<String, Integer>();
        weight.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEachOrdered(e -> ordered.put(e.getKey(), e.getValue()));
        return ordered;
    }
}
