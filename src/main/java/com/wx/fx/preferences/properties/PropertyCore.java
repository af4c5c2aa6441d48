/*
 * Holds one key's default value and default arguments, fixed at construction.
 */
package com.wx.fx.preferences.properties;

/**
 * The defaults of a {@link UserProperty}, used while its key has no value.
 */
public final class PropertyCore {
    private final Object defaultValue;
    private final Object[] defaultArgs;

    /**
     * @param defaultValue The value returned, cast or turned into text when the key has no value. May be
     *                     <code>null</code>.
     * @param defaultArgs  The arguments inserted into the text when the caller gives none, e.g. on the position of
     *                     "${0}". May be <code>null</code>.
     */
    public PropertyCore(Object defaultValue, Object... defaultArgs) {
        this.defaultValue = defaultValue;
        // The array is kept as given and returned as is, so changing it later changes these
        // defaults. Without arguments Java passes an empty array; it is null only if a caller
        // passes a null array.
        this.defaultArgs = defaultArgs;
    }

    /**
     * @return The value of the key while it has none stored. May be <code>null</code>.
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return The arguments of the text when the caller gives none. May be <code>null</code>.
     */
    public Object[] getDefaultArgs() {
        return defaultArgs;
    }
}
