package com.valmelix.transformer.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a wrapper whose argument the rewriter treats as coming from outside the app. */
@Target(ElementType.METHOD)
public @interface AssumeExternal {
}
