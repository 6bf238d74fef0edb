/* Stand-in for the host table framework's view: its name and request parameters. */
package com.zoho.yali.core.view;

import java.math.BigDecimal;
import java.util.Map;

public class ViewContext {
    private final String viewName;
    private final Parameters parameters;

    public ViewContext(String viewName, Map<String, Object> parameters) {
        this.viewName = viewName;
        this.parameters = new Parameters(parameters);
    }

    public String viewName() {
        return viewName;
    }

    public Parameters viewParameters() {
        return parameters;
    }

    public static class Parameters {
        private final Map<String, Object> values;

        Parameters(Map<String, Object> values) {
            this.values = values;
        }

        public boolean hasKey(String key) {
            return values.containsKey(key);
        }

        public Long[] getAsLongArray(String key) {
            return (Long[]) values.get(key);
        }

        public BigDecimal getAsBigDecimal(String key) {
            return (BigDecimal) values.get(key);
        }
    }
}
