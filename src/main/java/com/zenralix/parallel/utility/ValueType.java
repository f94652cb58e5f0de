/*
 * Kinds of value a preference field can hold, each tagged with an int code from 1 to 6.
 */
package com.zenralix.parallel.utility;

public enum ValueType
{
    INTEGER(1), 
    LONG(2), 
    FLOAT(3), 
    BOOLEAN(4), 
    STRING(5), 
    STRING_SET(6);
    
    final int value;
    
    private ValueType(int actualValue)
    {
        this.value = actualValue;
    }
}
