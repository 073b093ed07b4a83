package com.valmelix.transformer.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a getter that the rewriter puts in place of reads of the named field. */
@Target(ElementType.METHOD)
public @interface ReplacesFieldWithGetter {
    String value();
}
