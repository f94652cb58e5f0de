/*
 * Puts a RevealAnimator face on a platform Animator that is held only through a WeakReference.
 * Every call looks the animator up first. If the reference is cleared, setters and control calls
 * do nothing, isRunning is false and the getters return 0. start, cancel and end swallow any
 * Throwable from the animator. Callbacks are attached as CallbackAnimatorListener instances on the
 * wrapped animator.
 */
package com.zenralix.parallel;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@TargetApi(11)
final class WrappedRevealAnimator extends RevealAnimator {

	/**
	 * Weak, so this wrapper alone does not keep the platform animator alive.
	 */
	private WeakReference<Animator> animatorRef;

	WrappedRevealAnimator(Animator animator, RevealInfo revealInfo) {
		super(revealInfo);
		animatorRef = new WeakReference<Animator>(animator);
	}

	@Override
	public final void start() {
		Animator animator = animatorRef.get();
		if (animator != null) {
			try {
				animator.start();
			} catch (Throwable e) {
				// ignore
			}
		}
	}

	@Override
	public final Animator setDuration(long duration) {
		Animator animator = animatorRef.get();
		if (animator != null) {
			animator.setDuration(duration);
		}
		// Returns the wrapper, not the inner animator, so chained calls stay on the wrapper.
		return this;
	}

	@Override
	public final void setInterpolator(TimeInterpolator value) {
		Animator animator = animatorRef.get();
		if (animator != null) {
			animator.setInterpolator(value);
		}
	}

	@Override
	public final void setCallback(RevealAnimator.AnimationCallback callback) {
		Animator animator = animatorRef.get();
		if (animator != null) {
			// Passing null detaches every CallbackAnimatorListener on the animator, and leaves any
			// other listeners in place.
			if (callback == null) {
				ArrayList<Animator.AnimatorListener> listeners = animator.getListeners();
				if (listeners != null) {
					// Iterates over a copy because removeListener changes the animator's own list.
					for (Animator.AnimatorListener listener : new ArrayList<>(listeners)) {
						if (listener instanceof CallbackAnimatorListener) {
							animator.removeListener(listener);
						}
					}
				}
			} else {
				// Earlier callbacks are not removed first, so each non-null call adds another one
				// and all of them fire.
				animator.addListener(new CallbackAnimatorListener(callback));
			}
		}
	}

	@Override
	public final boolean isRunning() {
		Animator animator = animatorRef.get();
		return animator != null && animator.isRunning();
	}

	@Override
	public final void cancel() {
		Animator animator = animatorRef.get();
		if (animator != null) {
			try {
				animator.cancel();
			} catch (Throwable e) {
				// ignore
			}
		}
	}

	@Override
	public final void end() {
		Animator animator = animatorRef.get();
		if (animator != null) {
			try {
				animator.end();
			} catch (Throwable e) {
				// ignore
			}
		}
	}

	@Override
	public final long getStartDelay() {
		Animator animator = animatorRef.get();
		// A cleared reference reports a start delay of 0, the same as an animator with no delay.
		return animator != null ? animator.getStartDelay() : 0;
	}

	@Override
	public final void setStartDelay(long startDelay) {
		Animator animator = animatorRef.get();
		if (animator != null) {
			animator.setStartDelay(startDelay);
		}
	}

	@Override
	public final long getDuration() {
		Animator animator = animatorRef.get();
		return animator != null ? animator.getDuration() : 0;
	}

	@Override
	public final void setupStartValues() {
		Animator animator = animatorRef.get();
		if (animator != null) {
			animator.setupStartValues();
		}
	}

	@Override
	public final void setupEndValues() {
		Animator animator = animatorRef.get();
		if (animator != null) {
			animator.setupEndValues();
		}
	}
}
