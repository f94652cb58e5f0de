package com.zenralix.parallel;

import com.zenralix.parallel.ads.formats.AdFormat;

/**
 * Implementers also provide load(Context, Bundle); only cancel() is declared here.
 */
public interface AdLoader<T extends AdFormat> {
	// Stops a pending delayed load
	void cancel();
}
