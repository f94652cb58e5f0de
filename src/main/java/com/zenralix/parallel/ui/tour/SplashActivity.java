package com.zenralix.parallel.ui.tour;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.ads.placement.InterstitialPlacement2;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.ui.HomeActivity;
import com.zenralix.parallel.utility.ConfigPreferences;

/**
 * The launcher. Until the guide tour has been shown once (has_show_guide_page, set by the tour
 * itself) it opens the tour, which ends in Home; after that it opens Home. When the interstitial
 * placement allows a show (the gesture panel and Home restart through here for it), the splash
 * image stays on screen for SPLASH_MILLIS first. The extras it was started with (launch source,
 * start_callback) go on to the next screen.
 */
public class SplashActivity extends LBEActivity {
    private static final long SPLASH_MILLIS = 2000L;

    private final Handler handler = new Handler();
    private final Runnable openNext = new Runnable() {
        @Override
        public final void run() {
            openNext();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        InterstitialPlacement2 placement = new InterstitialPlacement2(getApplicationContext());
        if (!placement.isCacheAvailable()) {
            openNext();
            return;
        }
        setContentView(R.layout.view_splash_interstitial_onlyres);
        ImageView image = (ImageView) findViewById(R.id.splash_image);
        Bitmap bitmap = placement.getSplashBitmap();
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setBackgroundResource(R.drawable.lockerspace_card_splash);
        }
        placement.markShown();
        handler.postDelayed(openNext, SPLASH_MILLIS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(openNext);
    }

    final void openNext() {
        if (isFinishing()) {
            return;
        }
        boolean tourShown = ConfigPreferences.getInstance().getBooleanWithDefault("has_show_guide_page");
        Intent intent = new Intent(this, tourShown ? HomeActivity.class : NewGuideTourActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
