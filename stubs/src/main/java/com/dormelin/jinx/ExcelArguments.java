// Stand-in for the Excel add-in host's API: the arguments of a worksheet function, in order.
package com.dormelin.jinx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The described arguments of a worksheet function.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExcelArguments {
    ExcelArgument[] value();
}
