/* Stand-in for the host table framework's cell being rendered: its field, raw value, the other fields of
   its row, its column configuration and view; the renderer sets the value shown. */
package com.zoho.yali.component.table.types;

import com.zoho.yali.core.view.ViewContext;

import java.util.Map;

public class ColumnTransformerContext {
    private final String fieldName;
    private final Map<String, Object> row;
    private final ColumnConfig columnConfig;
    private final ViewContext view;
    private Object transformedValue;

    public ColumnTransformerContext(String fieldName, Map<String, Object> row, String menuItem, ViewContext view) {
        this.fieldName = fieldName;
        this.row = row;
        this.columnConfig = new ColumnConfig(menuItem);
        this.view = view;
    }

    public String fieldName() {
        return fieldName;
    }

    public Object actualValue() {
        return row.get(fieldName);
    }

    public Object valueOf(String field) {
        return row.get(field);
    }

    public ColumnConfig columnConfig() {
        return columnConfig;
    }

    public ViewContext viewContext() {
        return view;
    }

    public void setTransformedValue(Object value) {
        transformedValue = value;
    }

    public Object getTransformedValue() {
        return transformedValue;
    }

    public static class ColumnConfig {
        private final String menuItem;

        ColumnConfig(String menuItem) {
            this.menuItem = menuItem;
        }

        public String menuItem() {
            return menuItem;
        }
    }
}
