/*
 * Declares persistence operations for SettingValue records, looked up by key.
 */
package com.tortetor.utils;

import java.util.List;

interface SettingsStore {
    void save(SettingValue setting);
    List<SettingValue> getAll();
    SettingValue findByKey(String key);
    void delete(SettingValue setting);

}
