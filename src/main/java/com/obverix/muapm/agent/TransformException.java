/*
 * Unchecked exception type with no members of its own.
 */
package com.obverix.muapm.agent;

public class TransformException extends RuntimeException {
}
