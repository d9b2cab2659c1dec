package com.dalvator.songs;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide settings. enabledNetworks turns an ad network off by its key ("admob") with false; a
 * network that is not named stays enabled.
 */
public final class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    public final Map<String, Boolean> enabledNetworks = new HashMap<String, Boolean>();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }
}
