package com.zenralix.parallel.utility;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a key constant of SPConstant with the type its value is stored as; the defaults that
 * ConfigPreferences.DefaultConfigValues gives are taken from it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface SpKey
{
    ValueType type();
}
