/*
 * Adapts a RevealAnimator.AnimationCallback to an Animator.AnimatorListener, passing on start and
 * end and dropping cancel and repeat.
 */
package com.zenralix.parallel;

import android.animation.Animator;

final class CallbackAnimatorListener implements Animator.AnimatorListener {

	private RevealAnimator.AnimationCallback callback;

	CallbackAnimatorListener(RevealAnimator.AnimationCallback callback){
		this.callback = callback;
	}

	@Override
	public final void onAnimationStart(Animator animation) {
		callback.onStart();
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		// Animator also reports an end after a cancel, so the callback sees onEnd in both cases.
		callback.onEnd();
	}

	@Override
	public final void onAnimationCancel(Animator animation) {
	}

	@Override
	public final void onAnimationRepeat(Animator animation) {
	}
}
