package com.zenralix.parallel.ui.ads;

import android.app.Activity;

/**
 * The full-screen ad card. Its media image is as high as aspectRatio times its width, the
 * height-to-width ratio of the landscape banner images ad networks serve (about 1:1.91).
 */
public class InsetAdActivity extends Activity {
    public static final float aspectRatio = 0.52f;
}
