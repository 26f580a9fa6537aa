/*
 * Declares a single action that takes no arguments and returns nothing.
 */
package com.aldazo.mid;

public interface MyCommand {

	void execute();
}
