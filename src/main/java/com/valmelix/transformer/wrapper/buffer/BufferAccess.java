/*
 * Joins the readable and writable channel interfaces into one type, adding no members.
 */
package com.valmelix.transformer.wrapper.buffer;

public interface BufferAccess extends ReadableChannel2, WritableChannel {
}
