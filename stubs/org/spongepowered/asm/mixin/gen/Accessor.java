// Stand-in for Mixin's @Accessor: the target class implements the accessor interface itself.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Accessor {
    /** Name of the target field. */
    String value() default "";
}
