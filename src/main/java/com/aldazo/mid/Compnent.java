/*
 * Declares the paint contract that drawable parts such as Score implement.
 */
package com.aldazo.mid;

public interface Compnent {

	void paint(MyGraphic g);
}
