/*
 * Declares an empty package-private interface that carries no methods or constants.
 */
package com.valmelix.transformer.wrapper;

interface WrapperMarker {
}
