/*
 * Extends AdLifecycle with access to the source as an ObjectWrapper, and is marked deprecated.
 */
package com.zenralix.parallel;

@Deprecated
public interface LegacyAdSource extends AdLifecycle {
	ObjectWrapper getSource();
}
