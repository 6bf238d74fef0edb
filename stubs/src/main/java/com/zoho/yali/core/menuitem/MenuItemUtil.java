/* Stand-in for the host table framework's menu item lookup. */
package com.zoho.yali.core.menuitem;

import com.zoho.yali.core.view.ViewContext;

public class MenuItemUtil {
    public static MenuItemModel getMenuItemModel(ViewContext view, String menuItemId) {
        return new MenuItemModel(menuItemId);
    }
}
