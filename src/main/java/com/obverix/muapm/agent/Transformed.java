/*
 * Marker annotation with no members; with no retention given, it is not visible through
 * reflection.
 */
package com.obverix.muapm.agent;

public @interface Transformed {
}
