package com.zenralix.parallel;

/**
 * Deprecated; implementers return the source through getSource().
 */
@Deprecated
public interface LegacyAdSource extends f {
	g getSource();
}
