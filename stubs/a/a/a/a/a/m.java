// Stands in for the obfuscated (ProGuard-renamed) static-analysis suppression annotation that
// FieldWrappers is marked with: a = the suppressed bug patterns, b = the justification.
package a.a.a.a.a;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface m {
    String[] a() default {};
    String b() default "";
}
