// Stand-in for Titanium's org.appcelerator.kroll.annotations.Kroll (the binding annotations its
// build reads to generate the module bootstraps).
package org.appcelerator.kroll.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public @interface Kroll {
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface module {
        String name() default "";
        String id() default "";
    }

    /**
     * Titanium's method annotation takes a name and more, but this one has no elements.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface method {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface argument {
        boolean optional() default false;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface onAppCreate {
    }
}
