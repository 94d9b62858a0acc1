// Part of the stand-in for the usage-metrics library com.al3x.HStats: it sends nothing.
package com.al3x;

public class HStats {
    public HStats(String pluginId, String version) {
    }
}
