/*
 * Unchecked exception with only the implicit no-argument constructor, so it has no message.
 */
package com.garralin.vtile.exception;

public class NotSupport extends RuntimeException {

}
