// Stand-in for the AspectJ permission module's annotation (com.ralvalor.aspectjmodule, not available): marks a
// method that needs runtime permissions; XdjaPermissionAspect does what the woven aspect did.
package com.ralvalor.aspectjmodule.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XdjaPermission {
    String[] permissions();
}
