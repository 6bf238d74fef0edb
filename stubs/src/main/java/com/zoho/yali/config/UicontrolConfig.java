/* Stand-in for the host table framework's UI control configuration. */
package com.zoho.yali.config;

public class UicontrolConfig {
}
