package com.zenralix.parallel;

/**
 * The app's default curve for view animations: fast out, slow in.
 */
public class AnimationInterpolator extends FastOutSlowInEasing {
}
