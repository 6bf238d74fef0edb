/* Stand-in for the host table framework's failure to render a cell. */
package com.zoho.yali.core.types.uicontrol;

public class TypeValueTransformationException extends Exception {
    public TypeValueTransformationException(String message) {
        super(message);
    }
}
