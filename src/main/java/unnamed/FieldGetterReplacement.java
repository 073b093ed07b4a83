package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Parallel tables of field names, the getters that replace them and the getters' parameter types; read at run time. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FieldGetterReplacement {
    String[] fullFieldNames();
    String[] replacerNames();
    String[] replacerArgs();
}
