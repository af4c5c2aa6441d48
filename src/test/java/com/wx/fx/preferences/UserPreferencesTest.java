/*
 * Tests UserPreferences against a store that holds values between tests. Each test starts from a
 * fresh, cleared instance keyed by Key, which has one constant per supported value type. The tests
 * cover default fallback and typed round trips, placeholder substitution in text, and clearing.
 * They also cover saving to and loading from XML with the change flag, JavaFX properties kept in
 * step with the store in both directions, and the toString listing.
 */
package com.wx.fx.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wx.fx.preferences.properties.PropertyCore;
import com.wx.fx.preferences.properties.UserProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.InvalidPreferencesFormatException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserPreferencesTest {
    /**
     * TEXT has default arguments 3 and 7. FOLDER has a null default. TIMEOUT's Duration default is
     * read only through get with a parser.
     */
    enum Key implements UserProperty {
        NAME("anonymous"),
        TEXT("${0} of ${1}", 3, 7),
        FLAG(true),
        COUNT(5),
        SIZE(7L),
        RATIO(0.5f),
        SCALE(1.5),
        DATA(new byte[] {1, 2}),
        /**
         * The lone null binds to defaultValue, so FOLDER's defaultArgs is an empty array.
         */
        FOLDER(null),
        TIMEOUT(Duration.ofSeconds(1));

        private final PropertyCore core;

        Key(Object defaultValue, Object... defaultArgs) {
            core = new PropertyCore(defaultValue, defaultArgs);
        }

        @Override
        public String key() {
            return name().toLowerCase();
        }

        @Override
        public PropertyCore core() {
            return core;
        }
    }

    private UserPreferences<Key> prefs;

    /**
     * Clearing here keeps values written by one test, or by an earlier run, from changing what the
     * next test reads as defaults.
     */
    @BeforeEach
    void clean() throws Exception {
        prefs = new UserPreferences<>(Key.class);
        prefs.clearPreferences();
    }

    @Test
    void typedSettingsFallBackToTheirDefaults() {
        assertEquals("anonymous", prefs.getString(Key.NAME));
        assertTrue(prefs.getBoolean(Key.FLAG));
        assertEquals(5, prefs.getInt(Key.COUNT));
        assertEquals(7L, prefs.getLong(Key.SIZE));
        assertEquals(0.5f, prefs.getFloat(Key.RATIO));
        assertEquals(1.5, prefs.getDouble(Key.SCALE));
        assertArrayEquals(new byte[] {1, 2}, prefs.getByteArray(Key.DATA));
        // A null default yields a null path rather than an exception.
        assertNull(prefs.getPath(Key.FOLDER));
        assertEquals(Duration.ofSeconds(1), prefs.get(Key.TIMEOUT, Duration::parse));
        assertFalse(prefs.isSet(Key.NAME));

        prefs.setProperty(Key.NAME, "Ada");
        prefs.setProperty(Key.FLAG, false);
        prefs.setProperty(Key.COUNT, 9);
        // 1L << 40 is 1099511627776, beyond the int range, so a value cut to int would fail the
        // check.
        prefs.setProperty(Key.SIZE, 1L << 40);
        prefs.setProperty(Key.RATIO, 0.25f);
        prefs.setProperty(Key.SCALE, 2.75);
        prefs.setProperty(Key.DATA, new byte[] {3, 4, 5});
        prefs.setProperty(Key.FOLDER, new File("settings"));
        // The formatter writes "PT2M" and Duration::parse reads it back, so the formatter and the
        // parser must match.
        prefs.setProperty(Key.TIMEOUT, Duration.ofMinutes(2), Duration::toString);

        assertEquals("Ada", prefs.getString(Key.NAME));
        assertFalse(prefs.getBoolean(Key.FLAG));
        assertEquals(9, prefs.getInt(Key.COUNT));
        assertEquals(1L << 40, prefs.getLong(Key.SIZE));
        assertEquals(0.25f, prefs.getFloat(Key.RATIO));
        assertEquals(2.75, prefs.getDouble(Key.SCALE));
        assertArrayEquals(new byte[] {3, 4, 5}, prefs.getByteArray(Key.DATA));
        // A relative path comes back absolute, resolved against the working directory.
        assertEquals(new File("settings").getAbsoluteFile(), prefs.getPath(Key.FOLDER));
        assertEquals(Duration.ofMinutes(2), prefs.get(Key.TIMEOUT, Duration::parse));
        assertTrue(prefs.isSet(Key.NAME));

        prefs.remove(Key.NAME);
        assertFalse(prefs.isSet(Key.NAME));
        assertEquals("anonymous", prefs.getString(Key.NAME));

        // A null path removes the stored one.
        prefs.setProperty(Key.FOLDER, (File) null);
        assertFalse(prefs.isSet(Key.FOLDER));
        assertNull(prefs.getPath(Key.FOLDER));
    }

    @Test
    void templatedTextTakesGivenOrDefaultArguments() {
        // With no arguments given, the defaults 3 and 7 fill "${0} of ${1}". Given arguments 1 and
        // 2 replace them.
        assertEquals("3 of 7", prefs.getString(Key.TEXT));
        assertEquals("1 of 2", prefs.getString(Key.TEXT, 1, 2));
        prefs.setProperty(Key.TEXT, "${1}/${0}");
        // A stored text still takes the default arguments, and its placeholders may come in any
        // order: 3 and 7 make "7/3".
        assertEquals("7/3", prefs.getString(Key.TEXT));
        // A key without default arguments leaves its placeholders as they are.
        prefs.setProperty(Key.NAME, "${0}");
        assertEquals("${0}", prefs.getString(Key.NAME));
    }

    @Test
    void clearBringsEveryKeyBackToItsDefault() throws Exception {
        prefs.setProperty(Key.NAME, "Ada");
        prefs.setProperty(Key.COUNT, 9);
        prefs.clearPreferences();
        assertEquals("anonymous", prefs.getString(Key.NAME));
        assertEquals(5, prefs.getInt(Key.COUNT));
        // After a clear, toString lists no key.
        assertEquals("", prefs.toString());
    }

    @Test
    void saveAndLoadRoundTripThroughXml(@TempDir Path dir) throws Exception {
        File file = dir.resolve("settings.xml").toFile();
        prefs.setProperty(Key.NAME, "Ada");
        prefs.setProperty(Key.SCALE, 2.75);
        // The flag is true after writes, false after a save, and true again after a clear or a
        // load.
        assertTrue(prefs.propertiesChanged());
        prefs.saveToFile(file);
        assertFalse(prefs.propertiesChanged());
        // Each stored key becomes an XML entry named by key().
        assertTrue(Files.readString(file.toPath()).contains("<entry key=\"name\" value=\"Ada\"/>"));

        prefs.clearPreferences();
        assertTrue(prefs.propertiesChanged());
        // This save resets the flag after the clear, so the true checked next comes from the load
        // alone.
        prefs.save(new ByteArrayOutputStream());
        prefs.loadFromFile(file);
        assertTrue(prefs.propertiesChanged());
        assertEquals("Ada", prefs.getString(Key.NAME));
        assertEquals(2.75, prefs.getDouble(Key.SCALE));

        // Input that is not a preferences export is rejected with java.util.prefs' format
        // exception.
        byte[] notPreferences = "<settings/>".getBytes(StandardCharsets.UTF_8);
        assertThrows(InvalidPreferencesFormatException.class,
                () -> prefs.load(new ByteArrayInputStream(notPreferences)));
    }

    @Test
    void stringPropertyFollowsTheStore() throws Exception {
        StringProperty name = prefs.stringProperty(Key.NAME);
        // The same property object is returned for a key, so listeners added once keep hearing
        // changes.
        assertSame(name, prefs.stringProperty(Key.NAME));
        List<String> heard = new ArrayList<>();
        name.addListener((obs, oldValue, newValue) -> heard.add(newValue));

        prefs.setProperty(Key.NAME, "Ada");
        prefs.remove(Key.NAME);
        prefs.setProperty(Key.NAME, "Grace");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        prefs.save(saved);
        prefs.clearPreferences();
        prefs.load(new ByteArrayInputStream(saved.toByteArray()));
        // Ada is set. The remove falls back to anonymous. Grace is set. The save notifies nothing.
        // The clear gives anonymous, and the load brings Grace back.
        assertEquals(List.of("Ada", "anonymous", "Grace", "anonymous", "Grace"), heard);

        name.set("Linus");
        assertEquals("Linus", prefs.getString(Key.NAME));

        StringProperty source = new SimpleStringProperty("ignored");
        // Binding alone does not write the source's "ignored" to the store; only later changes of
        // the source reach it.
        name.bind(source);
        assertEquals("Linus", prefs.getString(Key.NAME));
        source.set("Ken");
        assertEquals("Ken", prefs.getString(Key.NAME));
        // A bound JavaFX property rejects set with a RuntimeException.
        assertThrows(RuntimeException.class, () -> name.set("Dennis"));
        name.unbind();
        source.set("Bjarne");
        // After unbinding, the source's changes no longer reach the store.
        assertEquals("Ken", prefs.getString(Key.NAME));
    }

    @Test
    void typedPropertiesAreBoundBothWays() {
        // COUNT is stored before its property exists, so the property must start from 9, not the
        // default 5.
        prefs.setProperty(Key.COUNT, 9);
        BooleanProperty flag = prefs.booleanProperty(Key.FLAG);
        IntegerProperty count = prefs.intProperty(Key.COUNT);
        LongProperty size = prefs.longProperty(Key.SIZE);
        FloatProperty ratio = prefs.floatProperty(Key.RATIO);
        DoubleProperty scale = prefs.doubleProperty(Key.SCALE);
        assertTrue(flag.get());
        assertEquals(9, count.get());
        assertEquals(7L, size.get());
        assertEquals(0.5f, ratio.get());
        assertEquals(1.5, scale.get());

        // Writes through the properties must reach the store.
        flag.set(false);
        count.set(11);
        size.set(13L);
        ratio.set(0.75f);
        scale.set(3.5);
        assertFalse(prefs.getBoolean(Key.FLAG));
        assertEquals(11, prefs.getInt(Key.COUNT));
        assertEquals(13L, prefs.getLong(Key.SIZE));
        assertEquals(0.75f, prefs.getFloat(Key.RATIO));
        assertEquals(3.5, prefs.getDouble(Key.SCALE));

        // Writes to the store must reach the existing properties.
        prefs.setProperty(Key.FLAG, true);
        prefs.setProperty(Key.COUNT, 2);
        prefs.setProperty(Key.SIZE, 4L);
        prefs.setProperty(Key.RATIO, 0.125f);
        prefs.setProperty(Key.SCALE, 6.5);
        assertTrue(flag.get());
        assertEquals(2, count.get());
        assertEquals(4L, size.get());
        assertEquals(0.125f, ratio.get());
        assertEquals(6.5, scale.get());
    }

    @Test
    void toStringListsEachStoredKey() {
        prefs.setProperty(Key.NAME, "Ada");
        prefs.setProperty(Key.COUNT, 9);
        String listing = prefs.toString();
        assertTrue(listing.contains("name = Ada\n"));
        assertTrue(listing.contains("count = 9\n"));
        // Only keys with a stored value are listed, one "key = value" line each, so two writes
        // give two lines.
        assertEquals(2, listing.lines().count());
    }
}
