// Stand-in for Mixin's @At: an injection point ("HEAD", "RETURN", "TAIL", "INVOKE" with a target).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface At {
    String value();

    /** Descriptor of the invoked member, for "INVOKE". */
    String target() default "";
}
