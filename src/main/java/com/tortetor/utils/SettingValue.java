/*
 * Holds one setting under a final key, with nullable typed value fields that stay null unless
 * assigned.
 */
package com.tortetor.utils;

class SettingValue {
    public final String key;

    public Integer intValue = null;
    public Float floatValue= null;
    public Long longValue= null;
    public Long otherLongValue= null;
    public String stringValue= null;
    public Boolean booleanValue= null;

    public SettingValue(String key)
    {
        this.key = key;
    }

}
