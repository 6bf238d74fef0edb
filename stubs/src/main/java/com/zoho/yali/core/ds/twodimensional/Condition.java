/* Stand-in for the host table framework's row condition: field, comparator and value. */
package com.zoho.yali.core.ds.twodimensional;

import java.util.Arrays;

public class Condition<T> {
    public enum Operator { AND }

    private final String fieldName;
    private final String comparatorName;
    private final Object value;

    private Condition(String fieldName, String comparatorName, Object value) {
        this.fieldName = fieldName;
        this.comparatorName = comparatorName;
        this.value = value;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return fieldName + " " + comparatorName + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
    }

    public static class Builder {
        private String fieldName;
        private String comparatorName;
        private Object value;

        public Builder fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder comparatorName(String comparatorName) {
            this.comparatorName = comparatorName;
            return this;
        }

        public Builder value(Object value) {
            this.value = value;
            return this;
        }

        public <T> Condition<T> build() {
            return new Condition<>(fieldName, comparatorName, value);
        }
    }
}
