/*
 * Base of a drawable particle. drawFrame always runs update for the given progress before draw, so
 * each frame paints freshly computed state.
 */
package com.zenralix.parallel;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Particle {

	public final void drawFrame(Canvas canvas, Paint paint, float progress) {
		update(progress);
		draw(canvas, paint);
	}

	protected abstract void update(float progress);

	protected abstract void draw(Canvas canvas, Paint paint);
}
