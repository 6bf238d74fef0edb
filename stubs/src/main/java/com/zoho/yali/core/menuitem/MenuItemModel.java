/* Stand-in for the host table framework's menu item of a cell. */
package com.zoho.yali.core.menuitem;

public class MenuItemModel {
    private final String id;

    public MenuItemModel(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "menu-item " + id;
    }
}
