/*
 * Hosts a WebFragment as a child and shows a progress bar while a background loader asks AdPolicy
 * for a URL to open in it. onCreateView attaches the child, or reuses an existing one, and starts
 * the single loader. UrlLoader builds the request from client info, device info and the UI
 * language. onLoadFinished then hides the progress bar and either passes the returned URL to the
 * child or shows a network-error toast.
 */
package com.zenralix.parallel.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenralix.parallel.R;
import com.zenralix.parallel.DeviceInfo2;
import com.zenralix.parallel.UrlRequest;
import com.zenralix.parallel.UrlResponse;
import com.zenralix.parallel.base.WebFragment;
import com.zenralix.parallel.AdManager.AdPolicy;
import com.zenralix.parallel.utility.AbstractResultLoader;

import java.util.Locale;

public final class ProgressWebFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    /**
     * Id of the only loader this fragment starts; onCreateLoader ignores the id and always returns
     * a UrlLoader.
     */
    private static final int ID_LOAD_URL = 6;

    private ProgressBar progressBar;
    private WebFragment contentFragment;

    public static ProgressWebFragment newInstance() {
        final ProgressWebFragment fragment = new ProgressWebFragment();
        final Bundle args = null;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_progress_web, null);
        final FragmentManager fm = getChildFragmentManager();
        // After recreation, the child manager has already restored the WebFragment under its tag,
        // so the code reuses it instead of adding a second copy.
        Fragment f = fm.findFragmentByTag(WebFragment.class.getSimpleName());
        if (f == null) {
            contentFragment = WebFragment.newInstance();
            fm.beginTransaction().add(R.id.content, contentFragment, WebFragment.class.getSimpleName()).commit();
        } else {
            contentFragment = (WebFragment) f;
        }
        progressBar = (ProgressBar) view.findViewById(R.id.pb_arrow);

        // If a loader with this id already exists it is reused, and onLoadFinished is called again
        // when that loader already has data.
        getLoaderManager().initLoader(ID_LOAD_URL, null, this);
        return view;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        final UrlResponse response = (UrlResponse) data;
        // The result can arrive after the fragment is detached; in that case no view is touched.
        if (isAdded()) {
            progressBar.setVisibility(View.GONE);
            // A null response or any status other than 1 counts as failure; the progress bar is
            // hidden either way.
            if (response == null || response.status != 1) {
                Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            } else {
                Bundle bundle = new Bundle();
                // The URL reaches the child through applyArguments under this key, not through
                // setArguments.
                bundle.putString("com.zenralix.doubleagent.EXTRA_URL", response.url);
                contentFragment.applyArguments(bundle);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, final Bundle args) {
        return new UrlLoader(getActivity());
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Static, so the loader, which can outlive this fragment instance, holds no reference to it.
     */
    static final class UrlLoader extends AbstractResultLoader {
        public UrlLoader(Context context) {
            super(context);
        }

        @Override
        public Object loadInBackground() {
            final Context context = getContext();
            UrlRequest request = new UrlRequest();
            request.clientInfo = AdPolicy.getClientInfo();
            DeviceInfo2 deviceInfo = AdPolicy.createDeviceInfo();
            // Falls back to the default locale when the resources report none; only the language
            // code is sent.
            Locale locale = context.getResources().getConfiguration().locale;
            if (locale == null) {
                locale = Locale.getDefault();
            }
            deviceInfo.language = locale.getLanguage();
            request.deviceInfo = deviceInfo;
            // onLoadFinished treats a null result here as a network error.
            return AdPolicy.queryUrl(getContext(), request);
        }
    }
}
