/*
 * Contract for objects that can be returned to their initial state through reset.
 */
package com.zenralix.parallel;

public interface Resettable {

	public void reset();

}
