/*
 * Keeps string keys and values in a sorted TreeMap behind synchronized methods, so any thread may
 * read or write. The typed getters parse on read and return the given default when a key is
 * missing or malformed. The put overloads format numbers and remove line breaks, so every entry
 * stays on one line. The same map is written out either as a text file by save or as a binary
 * header by writeTo, and readHeader replaces the whole map from such a header. Without a file,
 * load and save do nothing.
 */
package dalvaRex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * A store of named values, kept as text. It serves two purposes: the settings file (one
 * "key=value" line per entry, sorted by key, UTF-8) and the header of a .bin log file, which holds
 * the data.* entries that describe the rows after it.
 *
 * Header layout, all big-endian as DataOutputStream writes it: the int MAGIC, the int entry
 * count, then for each entry writeUTF(key) and writeUTF(value). The audio/image rows written by
 * BX.writeLogBlock follow directly.
 */
class PrefsStore {
    /** "BXHD": marks the start of a .bin header. */
    static final int MAGIC = 0x42584844;

    /**
     * The TreeMap keeps keys sorted, which fixes the line order in save and the entry order in
     * writeTo.
     */
    private final TreeMap<String, String> values = new TreeMap<String, String>();
    private final File file;

    /** An empty store with no file, as used for the .bin header. */
    PrefsStore() {
        file = null;
    }

    /**
     * A store backed by the text file path; a relative path is taken inside dir. Nothing is read
     * until load().
     */
    PrefsStore(String dir, String path) {
        File f = new File(path);
        if (!f.isAbsolute() && dir != null)
            f = new File(dir, path);
        file = f;
    }

    /** Reads the settings file. A missing or unreadable file leaves the store as it is. */
    synchronized void load() {
        if (file == null)
            return;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int eq = line.indexOf('=');
                // Lines with no '=' or starting with '=' are skipped; the key is trimmed, and
                // everything after the first '=' is kept untrimmed as the value.
                if (eq <= 0)
                    continue;
                // A later line with the same key overrides an earlier one, and entries already in
                // the store survive unless the file repeats their key.
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
        } catch (FileNotFoundException e) {
            // no settings yet: the defaults apply
        } catch (IOException e) {
            System.out.println("Settings not read from " + file + ": " + e);
        }
    }

    /** Writes every entry to the settings file, one sorted "key=value" line each. */
    synchronized void save() throws IOException {
        if (file == null)
            return;
        // FileOutputStream truncates the file, so keys no longer in the store disappear from it.
        try (BufferedWriter out = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                out.write(e.getKey() + "=" + e.getValue());
                out.newLine();
            }
        }
    }

    synchronized double getDouble(String key, double defaultValue) {
        String s = values.get(key);
        if (s == null)
            return defaultValue;
        try {
            // Trimming tolerates stray spaces; text such as "abc" returns the default instead of
            // throwing.
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    synchronized String getString(String key, String defaultValue) {
        String s = values.get(key);
        return s == null ? defaultValue : s;
    }

    synchronized boolean getBoolean(String key, boolean defaultValue) {
        String s = values.get(key);
        if (s == null)
            return defaultValue;
        s = s.trim();
        // Only "true" and "false" count, in any letter case; "1" or "yes" give the default.
        if (s.equalsIgnoreCase("true"))
            return true;
        if (s.equalsIgnoreCase("false"))
            return false;
        return defaultValue;
    }

    /**
     * Whole numbers (the int and long values that widen to double here) are written without a
     * fraction, e.g. 640 rather than 640.0, so the file reads naturally; getDouble reads both.
     */
    synchronized void put(String key, double value) {
        String s;
        // Example: 640.0 is written as 640 and 0.5 as 0.5; whole values of 1e15 or more, NaN and
        // the infinities go through Double.toString, and getDouble reads all of them back.
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            s = Long.toString((long) value);
        else
            s = Double.toString(value);
        values.put(key, s);
    }

    /** Line breaks become spaces, since each entry is one line of the settings file. */
    synchronized void put(String key, String value) {
        if (value == null)
            values.remove(key);
        else
            values.put(key, value.replace('\r', ' ').replace('\n', ' '));
    }

    synchronized void put(String key, boolean value) {
        values.put(key, Boolean.toString(value));
    }

    /**
     * Reads a .bin header from the start of the stream, consuming exactly its bytes, and replaces
     * this store's entries with the header's. Returns false when the stream does not start with a
     * header (wrong magic number, or the data ends inside it).
     */
    synchronized boolean readHeader(DataInputStream in) {
        try {
            // A wrong magic number has already consumed four bytes from the stream.
            if (in.readInt() != MAGIC)
                return false;
            // count is not checked; zero or a negative count reads no entries and leaves an empty
            // store.
            int count = in.readInt();
            // Entries are collected in a separate map first, so a header that ends early leaves
            // the existing entries untouched.
            TreeMap<String, String> read = new TreeMap<String, String>();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                // If a key repeats in the header, its last value wins.
                read.put(key, in.readUTF());
            }
            values.clear();
            values.putAll(read);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes this store as a .bin header to data (a DataOutputStream over os) and flushes it.
     * Returns false if writing fails.
     */
    synchronized boolean writeTo(OutputStream os, DataOutputStream data) {
        try {
            // When data is given it is used instead of wrapping os, so the header goes through the
            // same stream as the rows after it, and os is ignored.
            DataOutputStream out = data != null ? data : new DataOutputStream(os);
            out.writeInt(MAGIC);
            out.writeInt(values.size());
            for (Map.Entry<String, String> e : values.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue());
            }
            // Pushes the buffered header bytes down to the underlying stream before any rows
            // follow.
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
