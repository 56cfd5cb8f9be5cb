// Stand-in for Mixin's @Constant: present only because MixinExtras' @WrapOperation names it; Nortefen never uses it.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Constant {
}
