package com.wx.fx.preferences;

import com.sun.javafx.binding.BidirectionalBinding;
import com.sun.javafx.binding.ExpressionHelper;
import com.wx.fx.preferences.properties.UserProperty;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.util.converter.BooleanStringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;
import javafx.util.converter.IntegerStringConverter;
import javafx.util.converter.LongStringConverter;

/**
 * A wrapper for {@link Preferences} that also exposes each entry of the {@link Preferences} as {@link ObservableValue}.
 * The entries are identified by {@link UserProperty} keys.
 */
public class UserPreferences<E extends UserProperty> {
    private final Preferences preferences;
    /**
     * One cached property per key, so repeated stringProperty calls return the same instance. Only
     * keys with an entry here are notified by fireChanged.
     */
    private final Map<E, PreferenceProperty> properties = new HashMap<>();
    /**
     * Set by every write, remove, clear and load, and cleared only by a save that completes
     * without throwing.
     */
    private boolean propertiesChanged = false;

    /**
     * Creates a new {@link UserPreferences} for the specified class.
     *
     * @param cls The class whose package will be used for the user preferences node.
     */
    public UserPreferences(Class<E> cls) {
        // The node is chosen per package, so key classes in the same package share one node and
        // must not reuse key names.
        this(Preferences.userNodeForPackage(cls));
    }

    private UserPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Loads the settings from a {@link Preferences} XML file.
     *
     * @param file A readable file containing settings in XML format.
     * @throws IOException                     Thrown when an I/O error occurred while reading the file.
     * @throws InvalidPreferencesFormatException Thrown when the file does not contain a valid preferences
     *                                           document.
     * @see Preferences#importPreferences(InputStream)
     */
    public void loadFromFile(File file) throws IOException, InvalidPreferencesFormatException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            load(in);
        }
    }

    /**
     * Loads the settings from a {@link Preferences} XML file.
     *
     * @param in An input stream that contains settings in XML format.
     * @throws IOException                     Thrown when an I/O error occurred while reading the file.
     * @throws InvalidPreferencesFormatException Thrown when the stream does not contain a valid preferences
     *                                           document.
     * @see Preferences#importPreferences(InputStream)
     */
    public void load(InputStream in) throws IOException, InvalidPreferencesFormatException {
        // Preferences.importPreferences is static and writes into whatever nodes the document
        // names, so every cached property is invalidated, not just those whose keys appear in the
        // input.
        Preferences.importPreferences(in);
        // markInvalid notifies only properties that are currently valid, so listeners see at most
        // one invalidation until the value is read again.
        properties.values().forEach(PreferenceProperty::markInvalid);
        propertiesChanged = true;
    }

    /**
     * Saves the currently set settings in an XML file that can be loaded later with
     * {@link UserPreferences#loadFromFile(File)}.
     *
     * @param file A writable file. Its current contents will be deleted.
     * @throws IOException Thrown when an I/O error occurs while writing to the file.
     * @see Preferences#exportNode(OutputStream)
     */
    public void saveToFile(File file) throws IOException {
        // Passing false truncates the file instead of appending, so it holds exactly one exported
        // document.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file, false))) {
            save(out);
        }
    }

    /**
     * Saves the currently set settings in an XML file that can be loaded later with
     * {@link UserPreferences#load(InputStream)}.
     *
     * @param out The stream where the xml file representation of the {@link UserPreferences} will be written to.
     * @throws IOException Thrown when an I/O error occurs while writing to this stream.
     * @see Preferences#exportNode(OutputStream)
     */
    public void save(OutputStream out) throws IOException {
        try {
            // exportNode writes only this node's keys, not its child nodes.
            preferences.exportNode(out);
            // Reached only after the export returned. If it throws, the changed flag stays set.
            propertiesChanged = false;
        } catch (BackingStoreException e) {
            // BackingStoreException is wrapped so callers deal with a single checked exception
            // type.
            throw new IOException(e);
        }
    }

    /**
     * All settings will be removed.
     *
     * @throws BackingStoreException when the backing store cannot be cleared.
     */
    public void clearPreferences() throws BackingStoreException {
        // Only keys of this node are removed. Afterwards the getters return each property's
        // default value.
        preferences.clear();
        properties.values().forEach(PreferenceProperty::markInvalid);
        propertiesChanged = true;
    }

    /**
     * Removes a value from the preferences.
     *
     * @param prop The property specified by the key, that should be removed.
     * @throws NullPointerException when a key is <code>null</code>.
     * @see Preferences#remove(String)
     */
    public void remove(E prop) {
        preferences.remove(prop.key());
        // Listeners are notified even when the key held no value.
        fireChanged(prop);
    }

    /**
     * @return <code>true</code> if a value was set to this property, {@code false} if the default value is returned on
     * {@link #getString(UserProperty, Object...)}..., for example.
     */
    public boolean isSet(E prop) {
        // A null default separates an absent key from any stored string, including an empty one.
        return preferences.get(prop.key(), null) != null;
    }

    /**
     * Returns the specified entry as observable value. A change of the value or a reload of the preferences will
     * invalidate this property. If this property is invalidated and its value is requested, the new value is
     * returned and this property will be set to valid.
     *
     * @param key The key in the {@link UserPreferences}.
     */
    public StringProperty stringProperty(E key) {
        return properties.computeIfAbsent(key, this::createProperty);
    }

    private PreferenceProperty createProperty(E key) {
        // Holds no value of its own. Each read goes back to Preferences, and each write goes
        // through setProperty, so the key's listeners are notified.
        return new PreferenceProperty() {
            @Override
            String get0() {
                return getString(key);
            }

            @Override
            void set0(String value) {
                setProperty(key, value);
            }
        };
    }

    /**
     * Returns a bidirectional bound property for the {@link UserPreferences}.
     *
     * @param key The key in the {@link UserPreferences}.
     */
    public BooleanProperty booleanProperty(E key) {
        // The typed property starts from the stored or default value, so the binding's first sync
        // does not carry a false, zero or null placeholder. Keep a reference to the returned
        // property, because a bidirectional binding does not keep its ends alive.
        BooleanProperty prop = new SimpleBooleanProperty(getBoolean(key));
        BidirectionalBinding.bind(stringProperty(key), prop, new BooleanStringConverter());
        return prop;
    }

    /**
     * Returns a bidirectional bound property for the {@link UserPreferences}.
     *
     * @param key The key in the {@link UserPreferences}.
     */
    public DoubleProperty doubleProperty(E key) {
        // An object property is used because the string converters work on boxed values.
        // DoubleProperty.doubleProperty wraps it, and the wrapper reads a null as 0.0.
        Property<Double> prop = new SimpleObjectProperty<>(getDouble(key));
        BidirectionalBinding.bind(stringProperty(key), prop, new DoubleStringConverter());
        return DoubleProperty.doubleProperty(prop);
    }

    /**
     * Returns a bidirectional bound property for the {@link UserPreferences}.
     *
     * @param key The key in the {@link UserPreferences}.
     */
    public FloatProperty floatProperty(E key) {
        Property<Float> prop = new SimpleObjectProperty<>(getFloat(key));
        BidirectionalBinding.bind(stringProperty(key), prop, new FloatStringConverter());
        return FloatProperty.floatProperty(prop);
    }

    /**
     * Returns a bidirectional bound property for the {@link UserPreferences}.
     *
     * @param key The key in the {@link UserPreferences}.
     */
    public IntegerProperty intProperty(E key) {
        Property<Integer> prop = new SimpleObjectProperty<>(getInt(key));
        BidirectionalBinding.bind(stringProperty(key), prop, new IntegerStringConverter());
        return IntegerProperty.integerProperty(prop);
    }

    /**
     * Returns a bidirectional bound property for the {@link UserPreferences}.
     *
     * @param key The key in the {@link UserPreferences}.
     */
    public LongProperty longProperty(E key) {
        Property<Long> prop = new SimpleObjectProperty<>(getLong(key));
        BidirectionalBinding.bind(stringProperty(key), prop, new LongStringConverter());
        return LongProperty.longProperty(prop);
    }

    /**
     * Sets the specified property to a new value. <code>null</code> values are not supported, use
     * {@link #remove(UserProperty)} instead.
     *
     * @param key   The key specifying the property.
     * @param value The new value to be saved.
     * @throws NullPointerException when a key or value is <code>null</code>.
     * @see Preferences#put(String, String)
     */
    public void setProperty(E key, String value) {
        // Preferences.put rejects a null key or value with NullPointerException, and keys or
        // values over its length limits with IllegalArgumentException.
        preferences.put(key.key(), value);
        // Notify only after storing, so listeners that call get() see the new value.
        fireChanged(key);
    }

    /**
     * The flag is set before notifying. Typed properties learn of the change through the string
     * property they are bound to.
     */
    private void fireChanged(E key) {
        propertiesChanged = true;
        // A key with no cached property has no listeners, so there is nothing to notify.
        PreferenceProperty p = properties.get(key);
        if (p != null) {
            // This bypasses the valid flag, so change listeners hear about every write, not only
            // the first since the last read.
            p.fireValueChangedEvent();
        }
    }

    /**
     * Stores a {@link Boolean} value for the specified key in this {@link UserPreferences}.
     *
     * @param key   The key specifying the property.
     * @param value The new value to be saved.
     * @see Preferences#putBoolean(String, boolean)
     */
    public void setProperty(E key, boolean value) {
        preferences.putBoolean(key.key(), value);
        fireChanged(key);
    }

    /**
     * Stores a {@code byte[]} value for the specified key in this {@link UserPreferences}.
     *
     * @param key   The key specifying the property.
     * @param value The new value to be saved.
     * @see Preferences#putByteArray(String, byte[])
     */
    public void setProperty(E key, byte[] value) {
        // The array is stored as Base64 text, which limits its length to three quarters of the
        // maximum value length.
        preferences.putByteArray(key.key(), value);
        fireChanged(key);
    }

    /**
     * Stores a {@link Double} value for the specified key in this {@link UserPreferences}.
     *
     * @param key   The key specifying the property.
     * @param value The new value to be saved.
     * @see Preferences#putDouble(String, double)
     */
    public void setProperty(E key, double value) {
        preferences.putDouble(key.key(), value);
        fireChanged(key);
    }

    /**
     * Stores a {@link Float} value for the specified key in this {@link UserPreferences}.
     *
     * @param key   The key specifying the property.
     * @param value The new value to be saved.
     * @see Preferences#putFloat(String, float)
     */
    public void setProperty(E key, float value) {
        preferences.putFloat(key.key(), value);
        fireChanged(key);
    }

    /**
     * Stores an {@link Integer} value for the specified key in this {@link UserPreferences}.
     *
     * @param key   The key specifying the property.
     * @param value The new value to be saved.
     * @see Preferences#putInt(String, int)
     */
    public void setProperty(E key, int value) {
        preferences.putInt(key.key(), value);
        fireChanged(key);
    }

    /**
     * Stores a {@link Long} value for the specified key in this {@link UserPreferences}.
     *
     * @param key   The key specifying the property.
     * @param value The new value to be saved.
     * @see Preferences#putLong(String, long)
     */
    public void setProperty(E key, long value) {
        preferences.putLong(key.key(), value);
        fireChanged(key);
    }

    /**
     * Stores a value for the specified key in this {@link UserPreferences}.
     *
     * @param key   The key specifying the property.
     * @param value The new value to be saved.
     * @param caster Converts the <code>value</code> into a {@link String}.
     * @see Preferences#put(String, String)
     */
    public <T> void setProperty(E key, T value, Function<T, String> caster) {
        // The caster must not return null, since put rejects null values.
        preferences.put(key.key(), caster.apply(value));
        fireChanged(key);
    }

    /**
     * Stores a path of the specified key in this {@link UserPreferences}.
     *
     * @param key    The key specifying the property.
     * @param value  The new path to be saved, or <code>null</code> to remove the stored one.
     */
    public void setProperty(E key, File value) {
        // Preferences.put rejects null, so a null path removes the value instead. The absolute
        // path is stored, so the value does not depend on the working directory at the time it
        // is read back.
        if (value == null) {
            remove(key);
        } else {
            setProperty(key, value.getAbsolutePath());
        }
    }

    /**
     * Returns a string value from this {@link UserPreferences}.
     *
     * @param prop The property key that will be used.
     * @param args Arguments that will be inserted in the string, e.g. on the position of "${0}". If no arguments
     *             are given, the default arguments of the property are used.
     * @return The value stored in {@link UserPreferences}.
     * @see Preferences#get(String, String)
     * @see UserProperty
     */
    public String getString(E prop, Object... args) {
        // The default is turned into text, e.g. an Integer default of 5 is returned as "5". A null
        // default stays null rather than becoming the text "null".
        String value = preferences.get(prop.key(), Objects.toString(prop.core().getDefaultValue(), null));
        // An empty argument list falls back to the property's default arguments, which may be
        // null. The loop below skips that case.
        if (args.length == 0) {
            args = prop.core().getDefaultArgs();
        }

        if (value != null && args != null) {
            for (int i = 0; i < args.length; i++) {
                // Placeholders are replaced in index order. For "${0} of ${1}" with args 3 and 7
                // the result is "3 of 7". Each argument must be non-null. Text inserted for an
                // earlier index is searched again for later placeholders.
                value = value.replace("${" + i + "}", args[i].toString());
            }
        }
        return value;
    }

    /**
     * Returns a {@code boolean} value from this {@link UserPreferences}.
     *
     * @param prop The property that will be used.
     * @return The value from {@link UserPreferences}.
     * @see Preferences#getBoolean(String, boolean)
     */
    public boolean getBoolean(E prop) {
        // The default value must be a Boolean, or the cast throws ClassCastException. A stored
        // value other than "true" or "false", ignoring case, yields the default.
        return preferences.getBoolean(prop.key(), (boolean) prop.core().getDefaultValue());
    }

    /**
     * Returns a {@code byte[]} value from this {@link UserPreferences}.
     *
     * @param prop The property that will be used.
     * @return The value from {@link UserPreferences}.
     * @see Preferences#getByteArray(String, byte[])
     */
    public byte[] getByteArray(E prop) {
        // A stored value that is not valid Base64 yields the default.
        return preferences.getByteArray(prop.key(), (byte[]) prop.core().getDefaultValue());
    }

    /**
     * Returns a {@link Double} value from this {@link UserPreferences}.
     *
     * @param prop The property that will be used.
     * @return The value from {@link UserPreferences}.
     * @see Preferences#getDouble(String, double)
     */
    public double getDouble(E prop) {
        // The default must be a Double exactly: an Integer default fails the cast. Unparsable
        // stored text yields the default.
        return preferences.getDouble(prop.key(), (double) prop.core().getDefaultValue());
    }

    /**
     * Returns a {@link Float} value from this {@link UserPreferences}.
     *
     * @param prop The property that will be used.
     * @return The value from {@link UserPreferences}.
     * @see Preferences#getFloat(String, float)
     */
    public float getFloat(E prop) {
        // The default must be a Float exactly. Unparsable stored text yields the default.
        return preferences.getFloat(prop.key(), (float) prop.core().getDefaultValue());
    }

    /**
     * Returns an {@link Integer} value from this {@link UserPreferences}.
     *
     * @param prop The property that will be used.
     * @return The value from {@link UserPreferences}.
     * @see Preferences#getInt(String, int)
     */
    public int getInt(E prop) {
        // The default must be an Integer exactly. Unparsable stored text yields the default.
        return preferences.getInt(prop.key(), (int) prop.core().getDefaultValue());
    }

    /**
     * Returns a {@link Long} value from this {@link UserPreferences}.
     *
     * @param prop The property that will be used.
     * @return The value from {@link UserPreferences}.
     * @see Preferences#getLong(String, long)
     */
    public long getLong(E prop) {
        // The default must be a Long exactly. Unparsable stored text yields the default.
        return preferences.getLong(prop.key(), (long) prop.core().getDefaultValue());
    }

    /**
     * Returns a value from this {@link UserPreferences}.
     *
     * @param prop   The property that will be used.
     * @param caster A transformation for the obtained string value.
     * @return The default value of the property if the key has no value.
     * Otherwise, the obtained string is passed to <code>caster</code>.
     * @see Preferences#put(String, String)
     * @see Preferences#get(String, String)
     * @see #getString(UserProperty, Object...)
     */
    @SuppressWarnings("unchecked")
    public <T> T get(E prop, Function<String, T> caster) {
        String value = preferences.get(prop.key(), null);
        // The caster never sees the default, so the default must already be a T. A wrong type
        // fails only where the caller uses the result.
        return value == null ? (T) prop.core().getDefaultValue() : caster.apply(value);
    }

    /**
     * Returns a path from this {@link UserPreferences}.
     *
     * @param prop The property key that will be used by this method.
     * @param args Arguments that will be inserted in the string. If no arguments are given, the default arguments
     *             of the property are used.
     * @return <code>{@link File}({@link #getString(UserProperty, Object...)})</code>.
     */
    public File getPath(E prop, Object... args) {
        String path = getString(prop, args);
        return path == null ? null : new File(path);
    }

    /**
     * @return true if a value was set or removed, or {@link #clearPreferences()} or a load... method was called,
     * since the last successful save or the creation of this instance. This method is not thread safe, it has
     * unspecified behavior when set... or load... methods are called concurrently with this one.
     */
    public boolean propertiesChanged() {
        // A plain field with no synchronization.
        return propertiesChanged;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        try {
            // Only this node's keys are listed. Each value is read separately, so a key removed in
            // between shows as "null".
            for (String key : preferences.keys()) {
                result.append(key).append(" = ").append(preferences.get(key, null)).append("\n");
            }
        } catch (BackingStoreException e) {
            // A failure keeps the lines already built and appends the message instead of throwing.
            result.append(e.getMessage());
        }

        return result.toString();
    }

    /**
     * A StringProperty whose value lives in Preferences. The valid flag merges repeated
     * invalidations in the same way JavaFX's own properties do.
     */
    private abstract static class PreferenceProperty extends StringProperty {
        private ObservableValue<? extends String> observable = null;
        private Listener listener = null;
        private ExpressionHelper<String> helper = null;
        private boolean valid = true;

        @Override
        public void bind(ObservableValue<? extends String> newObservable) {
            if (newObservable == null) {
                throw new NullPointerException("Cannot bind to null");
            }

            // Binding again to the same observable does nothing.
            if (!newObservable.equals(observable)) {
                // Removes the listener from any previous observable before attaching to the new
                // one.
                unbind();
                observable = newObservable;
                if (listener == null) {
                    listener = new Listener(this);
                }
                observable.addListener(listener);
                // The observable's current value is not copied. Only its later changes reach set0
                // through the listener.
                markInvalid();
            }
        }

        private void markInvalid() {
            if (valid) {
                valid = false;
                fireValueChangedEvent();
            }
        }

        protected void fireValueChangedEvent() {
            // helper is null while there are no listeners. The static helper method handles that
            // case.
            ExpressionHelper.fireValueChangedEvent(helper);
        }

        @Override
        public void unbind() {
            if (observable != null) {
                observable.removeListener(listener);
                observable = null;
            }
        }

        @Override
        public boolean isBound() {
            return observable != null;
        }

        @Override
        public Object getBean() {
            return null;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String get() {
            // Reading marks the property valid, so the next change fires an invalidation again.
            valid = true;
            return get0();
        }

        abstract String get0();

        @Override
        public void set(String newValue) {
            if (isBound()) {
                // getBean and getName both return null here, so the message has no prefix.
                throw new RuntimeException((getBean() != null && getName() != null
                        ? getBean().getClass().getSimpleName() + "." + getName() + " : " : "")
                        + "A bound value cannot be set.");
            }

            // Store first so listeners that call get() see the new value.
            set0(newValue);
            markInvalid();
        }

        abstract void set0(String value);

        @Override
        public void addListener(InvalidationListener listener) {
            // ExpressionHelper may return a different helper instance, so the result must be
            // reassigned.
            helper = ExpressionHelper.addListener(helper, this, listener);
        }

        @Override
        public void removeListener(InvalidationListener listener) {
            helper = ExpressionHelper.removeListener(helper, listener);
        }

        @Override
        public void addListener(ChangeListener<? super String> listener) {
            helper = ExpressionHelper.addListener(helper, this, listener);
        }

        @Override
        public void removeListener(ChangeListener<? super String> listener) {
            helper = ExpressionHelper.removeListener(helper, listener);
        }
    }

    private static class Listener implements ChangeListener<String> {
        /**
         * A weak reference, so the observable this property is bound to does not keep it alive.
         * After it is collected, the listener removes itself on the next change.
         */
        private final WeakReference<PreferenceProperty> wref;

        public Listener(PreferenceProperty ref) {
            wref = new WeakReference<>(ref);
        }

        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            PreferenceProperty ref = wref.get();
            if (ref == null) {
                observable.removeListener(this);
            } else {
                // Uses set0 because set refuses to write while the property is bound.
                ref.set0(newValue);
            }
        }
    }
}
