/*
 * Declares destroy, pause and resume callbacks that the ad adapter interfaces inherit, plus a
 * builder that packs a capabilities flag into a Bundle.
 */
package com.zenralix.parallel;

import android.os.Bundle;

public interface AdLifecycle {
    void onDestroy();
    void onPause();
    void onResume();

    final class Builder{
        /**
         * Stays 0 unless withCapabilities sets it to 1; toBundle writes the current value into a
         * new Bundle on each call.
         */
        private int capabilities;

        public final Builder withCapabilities(){
            this.capabilities = 1;
            return this;
        }

        public final Bundle toBundle(){
            final Bundle _bundle = new Bundle();
            _bundle.putInt("capabilities", this.capabilities);
            return _bundle;
        }
    }
}
