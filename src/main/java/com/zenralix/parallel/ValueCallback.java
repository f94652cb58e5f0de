/*
 * Single-method callback that hands back a result of type T.
 */
package com.zenralix.parallel;

public interface ValueCallback<T> {
	public void onResult(T result);
}
