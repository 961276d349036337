/*
 * Looks up English texts in a Properties table loaded once from a UTF-8 resource chosen by
 * language number. Texts that are not found, and every text in English, come back as given. It
 * also supplies a per-language SimpleDateFormat whose times use dots instead of colons.
 */
package dalvaRex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * Translates the program's English texts into the language chosen in the startup dialog:
 * 0 English, 1 Chinese, 2 German. The tables are the UTF-8 .properties resources
 * messages_zh.properties and messages_de.properties next to this class; English needs none.
 */
class Translator {
    static final int ENGLISH = 0, CHINESE = 1, GERMAN = 2;

    final int language;
    private final Properties table = new Properties();

    Translator(int language) {
        this.language = language;
        // English, or any number other than 1 or 2, loads no table, so translate returns every
        // text unchanged.
        String name = language == CHINESE ? "messages_zh.properties"
                : language == GERMAN ? "messages_de.properties" : null;
        if (name != null) {
            try (InputStream in = Translator.class.getResourceAsStream(name)) {
                // A missing resource leaves the table empty instead of failing.
                if (in != null) {
                    // Read through a UTF-8 Reader; Properties.load on a raw InputStream would
                    // decode the bytes as ISO-8859-1.
                    Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                    table.load(reader);
                }
            } catch (IOException e) {
                System.out.println("Translation table " + name + " not read: " + e);
            }
        }
    }

    /** The text in this language; a text without a translation is returned unchanged. */
    String translate(String text) {
        if (text == null)
            return null;
        // The English text is the key, and it is also the default when no entry exists.
        return table.getProperty(text, text);
    }

    /**
     * The date and time format for the peak list, the overlay and the PNG snapshot names. It holds
     * no ':' or '/', so the result can be part of a file name.
     */
    SimpleDateFormat getDateFormat() {
        // Each call builds a new SimpleDateFormat. That class is not thread-safe, so callers do
        // not share one instance.
        switch (language) {
        case CHINESE:
            return new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 HH.mm.ss.SSS", Locale.CHINA);
        case GERMAN:
            return new SimpleDateFormat("dd.MM.yyyy HH.mm.ss,SSS", Locale.GERMANY);
        default:
            return new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS", Locale.US);
        }
    }
}
