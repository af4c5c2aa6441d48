/*
 * Demonstrates a typed preferences store keyed by an enum, and a Future around a file read. main
 * clears stored values and prints the defaults through print. It then changes all three settings,
 * one through an observable property, writes them to the file named by the first argument, clears
 * the store and loads that file back, printing each stage. Finally it wraps two reads in Future,
 * one of a file that does not exist and one of the saved file, and shows whether each holds a
 * result or an exception.
 */
package example;

import com.wx.fx.preferences.UserPreferences;
import com.wx.fx.preferences.properties.PropertyCore;
import com.wx.fx.preferences.properties.UserProperty;
import com.wx.util.future.Future;

import java.io.File;
import java.nio.file.Files;

import javafx.beans.property.IntegerProperty;

/**
 * Shows {@link UserPreferences} and {@link Future} in use. The only argument is the path of the settings file to
 * write and read back.
 */
public class Example {
    /**
     * The keys of this example's settings, each with its default.
     */
    enum Setting implements UserProperty {
        /**
         * "guest" and 0 fill the two placeholders only when a caller gives no arguments; print
         * always passes "Ada" and 3, so the defaults print as "Hello Ada, you have 3 new
         * messages".
         */
        GREETING("Hello ${0}, you have ${1} new messages", "guest", 0),
        FONT_SIZE(12),
        DARK_MODE(false);

        private final PropertyCore core;

        /**
         * With varargs, FONT_SIZE and DARK_MODE can pass only a default, which leaves defaultArgs
         * an empty array.
         */
        Setting(Object defaultValue, Object... defaultArgs) {
            core = new PropertyCore(defaultValue, defaultArgs);
        }

        @Override
        public String key() {
            // The stored name is the lowercase constant name, e.g. "font_size", so renaming a
            // constant loses the values saved under its old name.
            return name().toLowerCase();
        }

        @Override
        public PropertyCore core() {
            return core;
        }
    }

    public static void main(String[] args) throws Exception {
        // The first argument is required; without one this throws ArrayIndexOutOfBoundsException.
        File file = new File(args[0]);
        UserPreferences<Setting> prefs = new UserPreferences<>(Setting.class);
        // Starts from the defaults, whatever an earlier run left in this user's preferences.
        prefs.clearPreferences();
        print("Defaults", prefs);

        prefs.setProperty(Setting.GREETING, "Welcome back ${0}, ${1} messages wait");
        // Keep a reference: the binding behind it does not keep the property alive.
        IntegerProperty fontSize = prefs.intProperty(Setting.FONT_SIZE);
        fontSize.addListener((obs, oldValue, newValue) ->
                System.out.println("font size changed from " + oldValue + " to " + newValue));
        // The listener prints "from 12 to 16", because the earlier clear left FONT_SIZE at its
        // default 12.
        fontSize.set(16);
        prefs.setProperty(Setting.DARK_MODE, true);
        print("Set", prefs);

        prefs.saveToFile(file);
        System.out.println("Saved to " + file + ":\n" + prefs);
        prefs.clearPreferences();
        print("Cleared", prefs);
        prefs.loadFromFile(file);
        print("Loaded", prefs);

        // The read throws NoSuchFileException, an IOException, which the Future keeps instead of
        // throwing, so isValid is false.
        Future<String> missing = Future.future(() -> Files.readString(new File(file.getPath() + ".missing").toPath()));
        System.out.println("Reading a missing file: valid = " + missing.isValid()
                + ", exception = " + missing.getException());
        Future<String> saved = Future.future(() -> Files.readString(file.toPath()));
        // getSafe throws NoSuchElementException on an invalid Future; here the file was just
        // saved, so it returns the text.
        System.out.println("Reading the settings file: valid = " + saved.isValid()
                + ", " + saved.getSafe().length() + " characters");
    }

    private static void print(String title, UserPreferences<Setting> prefs) {
        System.out.println(title + ": greeting = \"" + prefs.getString(Setting.GREETING, "Ada", 3)
                + "\", font size = " + prefs.getInt(Setting.FONT_SIZE)
                + ", dark mode = " + prefs.getBoolean(Setting.DARK_MODE));
    }
}
