package com.zenralix.parallel;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener with every callback empty; subclasses override the ones they need.
 */
public class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
