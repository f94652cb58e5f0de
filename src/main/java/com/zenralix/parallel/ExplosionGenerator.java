/*
 * Base type for code that turns a bitmap and its bounds into a grid of particles.
 */
package com.zenralix.parallel;

import android.graphics.Bitmap;
import android.graphics.Rect;

public abstract class ExplosionGenerator {
	public abstract Particle[][] generate(Bitmap bitmap, Rect bounds);
}
