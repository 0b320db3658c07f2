package com.fenrato.testingextension;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the command that a descriptor runs, and the parameters that the command must carry.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HandlesCommand {
    /**
     * The "cmd" value that selects this descriptor.
     */
    String value();

    /**
     * Only the presence of each key is checked before the descriptor runs.
     */
    String[] requiredParams() default {};
}
