/* Stand-in for the host's licence server. No licence server can be reached here, so it always refuses:
   the module then falls back to its own default limit. */
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield {
    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    public Properties getModuleProperties(String module) {
        throw new IllegalStateException("Licence server refused the request for module " + module);
    }
}
