// Stand-in for the Excel add-in host's API: marks a static method that turns a returned object
// into a cell value.
package com.dormelin.jinx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A converter from a returned type to a cell value, registered by its parameter type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExcelReturnConverter {
}
