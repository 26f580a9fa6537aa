/*
 * Adds a query that tells whether a drawable component is active.
 */
package com.aldazo.mid;

public interface Sprite extends Compnent {

	boolean isActive();
}
