// Part of the stand-in for the usage-metrics library com.al3x.HStats: it records the plugin id and version and sends nothing.
package com.al3x;

public class HStats {
    private final String pluginId;
    private final String version;

    public HStats(String pluginId, String version) {
        this.pluginId = pluginId;
        this.version = version;
    }

    public String getPluginId() { return pluginId; }
    public String getVersion() { return version; }
}
