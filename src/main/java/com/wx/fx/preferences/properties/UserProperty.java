package com.wx.fx.preferences.properties;

/**
 * A key of a {@link com.wx.fx.preferences.UserPreferences}. Callers usually implement it with an enum, whose class
 * they pass to the {@link com.wx.fx.preferences.UserPreferences} constructor.
 */
public interface UserProperty {
    /**
     * @return The name under which the value is stored in the {@link java.util.prefs.Preferences}.
     */
    String key();

    /**
     * @return The default value and default arguments of this key.
     */
    PropertyCore core();
}
