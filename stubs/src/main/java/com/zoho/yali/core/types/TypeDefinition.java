/* Stand-in for the host table framework's type definition of a column. */
package com.zoho.yali.core.types;

public class TypeDefinition {
}
