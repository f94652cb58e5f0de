/*
 * Turns a bitmap into a grid of explosion particles, one for each 8-pixel square of the given
 * bounds. Each particle takes its colour from the bitmap at the matching spot. Random size, speed,
 * arc, start delay and fade-out are fixed here for each ExplosionParticle, and its update method
 * later plays them out against animation progress. The result is a row-major array indexed
 * [row][column], and the bounds are copied into a field for the rest of the call.
 */
package com.zenralix.parallel;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.widgets.explosion.ExplosionUtils;

import java.util.Random;

public final class BitmapExplosionGenerator extends ExplosionGenerator {

	/**
	 * Radii and spread are converted from dp to pixels once, when the class loads; baseRadius is
	 * public because ExplosionParticle grows each radius from it.
	 */
	private static float maxRadius = ExplosionUtils.dpToPx(5);
	private static float spread = ExplosionUtils.dpToPx(20);
	public static final float baseRadius = ExplosionUtils.dpToPx(2);
	private static float minRadius = ExplosionUtils.dpToPx(1);
	private Rect bounds;

    @Override
	public final Particle[][] generate(Bitmap bitmapSrc, Rect bounds) {
		this.bounds = new Rect(bounds);
		// Cell size in pixels. The target positions below use a shift by 3, which matches this
		// value only while it stays 8.
		int sqrSize = 8;
		int dWidth = bounds.width();
		int dHeight = bounds.height();
		Random random = new Random();

		// Bounds under 8 px in either direction still get one column or row, so the divisions below
		// never divide by zero.
		int numCols = Math.max(1, dWidth / sqrSize), numRows = Math.max(1, dHeight / sqrSize);
		// Sampling step in the bitmap. For example, bounds of 100 x 40 give 12 columns and 5 rows,
		// and a 200 x 80 bitmap then gives steps of 16, so cell (x=2, y=1) reads pixel (32, 16). A
		// bitmap narrower than the column count yields a step of 0, and every column then samples
		// x = 0.
		int pixelWidth = bitmapSrc.getWidth() / numCols;
		int pixelHeight = bitmapSrc.getHeight() / numRows;

		// Vertical distance handed to each particle as its floor offset: screen height minus the
		// nav bar height, minus twice the bounds' top, minus the bounds' height.
		final int targetOffsetY = DAApp.getInstance().getResources().getDisplayMetrics().heightPixels - DisplayUtils.getDimensionPixelSize(DAApp.getInstance(), R.dimen.nav_bar_height) - this.bounds.top * 2 - dHeight;
		final Particle[][] particles = new Particle[numRows][numCols];
		for (int y = 0; y < numRows; y++) {
			for (int x = 0; x < numCols; x++) {
				int color = bitmapSrc.getPixel(x * pixelWidth, y * pixelHeight);
				float targetX =  bounds.left + (x << 3), targetY = bounds.top + (y << 3);

				Particle[] row = particles[y];
				ExplosionParticle particle = new ExplosionParticle(targetOffsetY);
				particle.color = color;
				particle.radius = baseRadius;
				// About one particle in five grows to between baseRadius and maxRadius; the rest
				// end between minRadius and baseRadius.
				if (random.nextFloat() < 0.2f) {
					particle.targetRadius = baseRadius + (maxRadius - baseRadius) * random.nextFloat();
				} else {
					particle.targetRadius = minRadius + (baseRadius - minRadius) * random.nextFloat();
				}
				float speedFactor = random.nextFloat();
				// Vertical speed is 0.2 to 0.38 times the bounds' height. Particles whose
				// speedFactor is at least 0.2 (about 80%) get up to 20% more.
				particle.velocityY = this.bounds.height() * (0.18f * random.nextFloat() + 0.2f);
				particle.velocityY = speedFactor < 0.2f ? particle.velocityY : particle.velocityY + particle.velocityY * 0.2f * random.nextFloat();
				// Horizontal speed spans plus or minus 0.9 times the height. The same speedFactor
				// then keeps it whole below 0.2, scales it by 0.6 below 0.8, and by 0.3 above
				// that.
				particle.velocityX = this.bounds.height() * (random.nextFloat() - 0.5f) * 1.8f;
				particle.velocityX = speedFactor < 0.2f ? particle.velocityX : speedFactor < 0.8f ? particle.velocityX * 0.6f : particle.velocityX * 0.3f;
				// Coefficients of the parabola that ExplosionParticle uses for height against
				// horizontal offset; both divide by velocityX.
				particle.arcLinear = 3f * particle.velocityY / particle.velocityX;
				particle.arcQuad = particle.arcLinear / particle.velocityX * 0.8f;
				particle.x = particle.originX = this.bounds.centerX() + spread * (random.nextFloat() - 0.5f);
				particle.y = particle.originY = this.bounds.centerY() + spread * (random.nextFloat() - 0.5f);
				// Up to 14% of the run passes before the particle appears, and up to 40% is cut
				// off at the end.
				particle.delayFraction = 0.14f * random.nextFloat();
				particle.fadeOutFraction = 0.4f * random.nextFloat();
				particle.alpha = 1f;
				// These four assignments replace the spread-out centre positions set just above,
				// so each particle both starts and is anchored at its grid cell.
				particle.originX = targetX;
				particle.originY = targetY;
				particle.x = targetX;
				particle.y = targetY;
				row[x] = particle;
			}
		}
		return particles;
	}
}
