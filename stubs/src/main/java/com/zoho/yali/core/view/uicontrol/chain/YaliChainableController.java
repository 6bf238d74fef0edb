/* Stand-in for the host table framework's chainable view controller. */
package com.zoho.yali.core.view.uicontrol.chain;

import com.zoho.yali.config.UicontrolConfig;

public class YaliChainableController {
    public YaliChainableController(UicontrolConfig config) {
    }
}
