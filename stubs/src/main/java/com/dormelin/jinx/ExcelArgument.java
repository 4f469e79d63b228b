// Stand-in for the Excel add-in host's API: describes one argument of a worksheet function.
package com.dormelin.jinx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Name and help text of one worksheet function argument.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcelArgument {
    String value();

    String description() default "";
}
