/*
 * Static pass-throughs that load and save settings tables and raw text under a store name. Text is
 * stored as bytes in the platform default charset.
 */
package com.ralnerex.messenger;

import unnamed.ConfigTable;
import unnamed.RecordStoreUtil;
import unnamed.SettingsStore;

public final class SettingsFiles {

    public static ConfigTable readSettings(final String storeName) {
        return SettingsStore.loadSettings(storeName);
    }

    public static void writeSettings(final ConfigTable settings, final String storeName) {
        SettingsStore.saveSettings(settings, storeName);
    }

    public static void saveText(final String text, final String storeName) {
        RecordStoreUtil.saveBytes(storeName, text.getBytes());
    }

}
