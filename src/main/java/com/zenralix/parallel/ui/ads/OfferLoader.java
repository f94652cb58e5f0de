package com.zenralix.parallel.ui.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.zenralix.parallel.ads.OfferCache;
import com.zenralix.parallel.model.Offer;

/**
 * Loads the home page's offer from the cache; the callback hears onOfferReady when there is one
 * and onOfferSkipped when there is none.
 */
public final class OfferLoader extends AsyncTaskLoader<Offer> {

    public interface OfferCallback {
        void onOfferReady(Offer offer);

        void onOfferSkipped(Offer offer);
    }

    public OfferLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Offer loadInBackground() {
        return OfferCache.getInstance().getOffer("com.zenralix.homepage");
    }

    public static final class OfferLoaderCallbacks implements LoaderManager.LoaderCallbacks<Offer> {
        private final Context context;
        private final OfferCallback callback;

        public OfferLoaderCallbacks(Context context, OfferCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public Loader<Offer> onCreateLoader(int id, Bundle args) {
            return new OfferLoader(context);
        }

        @Override
        public void onLoadFinished(Loader<Offer> loader, Offer offer) {
            if (offer != null) {
                callback.onOfferReady(offer);
            } else {
                callback.onOfferSkipped(offer);
            }
        }

        @Override
        public void onLoaderReset(Loader<Offer> loader) {
        }
    }
}
