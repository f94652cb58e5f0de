/*
 * Field annotation kept at runtime, so that reflection can read the ValueType a field is stored
 * as.
 */
package com.zenralix.parallel.utility;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public abstract @interface PrefField
{
    public abstract ValueType type();
}
