/*
 * Animator base for reveal effects, observed through an AnimationCallback instead of Animator
 * listeners. end and the start and end value setup do nothing unless a subclass overrides them.
 */
package com.zenralix.parallel;

import android.animation.Animator;

import java.lang.ref.WeakReference;

public abstract class RevealAnimator extends Animator {

	public static abstract class AnimationCallback {

		public void onStart() {
		}

		public void onEnd() {
		}
	}

	public abstract void setCallback(AnimationCallback callback);

	public RevealAnimator(RevealInfo info) {
		new WeakReference<RevealInfo>(info);
	}

	@Override
	public abstract void start();

	@Override
	public void end() {

	}

	@Override
	public void setupStartValues() {

	}

	@Override
	public void setupEndValues() {

	}

}
