/*
 * Keeps the logger's values in a Java properties file whose path is in the system property
 * logger.stub.file. Tests read and edit it with get and set, and use starts a new one.
 */
package Hid;

import com.codeminders.hidapi.HIDManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/** The logger stand-in's file, as a person edits it. */
public class LoggerFile {

    /** A fresh logger with the stand-in's defaults, then the given key, value pairs. */
    public static void use(String... keyValues) throws IOException {
        // A new temporary name is chosen and its file deleted, yet set reads the file next, so it
        // must exist again after the device listing.
        File file = File.createTempFile("logger", ".properties");
        file.delete();
        System.setProperty("logger.stub.file", file.getPath());
        HIDManager.getInstance().listDevices();
        set(keyValues);
    }

    public static void set(String... keyValues) throws IOException {
        Properties p = read();
        // Pairs are key then value; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        File file = new File(System.getProperty("logger.stub.file"));
        File tmp = new File(file.getPath() + ".edit");
        // Written to a side file and moved over atomically, so a reader never sees a half-written
        // file.
        try (Writer out = new FileWriter(tmp)) {
            p.store(out, null);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static String get(String key) throws IOException {
        return read().getProperty(key);
    }

    private static Properties read() throws IOException {
        Properties p = new Properties();
        try (Reader in = new FileReader(System.getProperty("logger.stub.file"))) {
            p.load(in);
        }
        return p;
    }
}
