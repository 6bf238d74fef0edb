/* Stand-in for the host framework's message lookup: reads the module's CIEMResources.properties from the
   class path and fills {0}-style arguments. An unknown key, or any failure, gives back the key. */
package com.adventnet.i18n;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class I18N {
    private static final Properties MESSAGES = new Properties();

    static {
        try (InputStream in = I18N.class.getResourceAsStream("/CIEMResources.properties")) {
            if (in != null) {
                MESSAGES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(I18N.class.getName()).warning("Messages not loaded: " + e);
        }
    }

    public static String getMsg(String key, Object... args) {
        String text = MESSAGES.getProperty(key, key);
        try {
            return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
