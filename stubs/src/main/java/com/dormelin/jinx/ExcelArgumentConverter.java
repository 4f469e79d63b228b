// Stand-in for the Excel add-in host's API: marks a static method that turns a cell's value into
// the type it returns.
package com.dormelin.jinx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A converter from a cell value to an argument type, registered by its return type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExcelArgumentConverter {
}
