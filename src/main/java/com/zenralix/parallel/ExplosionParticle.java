/*
 * One dot of the explosion. update maps animation progress to position, radius and alpha, and draw
 * paints a circle from the result. The fields are public so the generator can fill them directly,
 * while floorOffset comes in through the constructor. While progress moves forward, the dot
 * follows a parabola from its origin. When progress runs backwards, the dot mirrors the arc and is
 * pulled toward a floor line that meets the origin as progress reaches 1.
 */
package com.zenralix.parallel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class ExplosionParticle extends Particle {

	public int color;
	public float radius = 8;
	private float startOffsetY;
	public float originY;
	public float velocityY;
	public float originX;
	public float velocityX;
	public float arcQuad;
	public float arcLinear;
	public float targetRadius;
	public float x;
	public float y;
	public float delayFraction;
	public float fadeOutFraction;
	private float lastProgress;
	public float alpha;
	private float floorOffset;

	public ExplosionParticle(int floorOffset) {
		this.floorOffset = floorOffset;
	}

	@Override
	protected final void draw(Canvas canvas, Paint paint) {
		paint.setColor(color);
		// Alpha is set after setColor because setColor also replaces the paint's alpha. The
		// colour's own alpha is scaled by the fade value.
		paint.setAlpha((int) (Color.alpha(color) * alpha));
		canvas.drawCircle(x, y, radius, paint);
	}

	@Override
	protected final void update(float progress) {
		// Progress that fell since the previous frame means the animation is running in reverse.
		boolean goingDown = lastProgress - progress > 0;
		lastProgress = progress;

		// Example: delayFraction 0.1, fadeOutFraction 0.2 and progress 0.7 give 0.5 here. That
		// lies inside [0.1, 0.8], so it is rescaled to (0.5 - 0.1) / 0.7 = 0.571, and
		// scaledProgress becomes 0.8.
		float interpProgress = progress / 1.4f;
		if (interpProgress < delayFraction || interpProgress > 1 - fadeOutFraction) {
			alpha = 0f;
		} else {
			interpProgress = (interpProgress - delayFraction) / (1 - delayFraction - fadeOutFraction);
			float scaledProgress = interpProgress * 1.4f;

			// fade out over the last 30% of the progress
			alpha = interpProgress < 0.7f ? 1f : 1f - (interpProgress - 0.7f) / 0.3f;

			// update x, y based on progress
			float offsetX = velocityX * scaledProgress;
			x = originX + offsetX;

			float arcLocation = (float) (arcQuad * Math.pow(offsetX, 2) + offsetX * arcLinear);

			if (goingDown) {
				// The offset at the first reverse frame is captured once and then reused for every
				// later reverse frame.
				if (startOffsetY == 0f) {
					startOffsetY = y - originY;
				}
				y = originY + 2f * startOffsetY - arcLocation;
				float targetY = originY + floorOffset * (1f - progress);
				if (y < targetY) {
					y = targetY;
				} else if (y > targetY) {
					y -= (y - targetY) * (1 - progress);
				}
			} else {
				y = originY + arcLocation;
			}

			// increase size
			radius = BitmapExplosionGenerator.baseRadius + (targetRadius - BitmapExplosionGenerator.baseRadius) * scaledProgress;
		}
	}
}
