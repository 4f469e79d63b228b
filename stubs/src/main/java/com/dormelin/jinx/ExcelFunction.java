// Stand-in for the Excel add-in host's API: marks a method as a worksheet function.
package com.dormelin.jinx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A worksheet function, registered by the host under its name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExcelFunction {
    /** The name typed in a formula, e.g. "gbx.clock". */
    String value();

    String description() default "";

    String category() default "";

    boolean isVolatile() default false;

    boolean isHidden() default false;
}
