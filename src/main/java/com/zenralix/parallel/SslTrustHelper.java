/*
 * Holds two separate tools. createSettingsPopup builds a focusable popup that lists SettingsItem
 * rows through SettingsAdapter and SettingsViewHolder, which report taps to the given listener.
 * The lazily created singleton loads one CA certificate from the app assets into an in-memory
 * KeyStore. From it, createSslSocketFactory builds a TLS socket factory whose trust managers come
 * only from that KeyStore. If loading fails, the KeyStore stays null and every later factory
 * request throws.
 */
package com.zenralix.parallel;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenralix.parallel.model.SettingsItem;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.sdkui.DividerItemDecoration2;
import com.zenralix.parallel.widgets.OnListItemClickListener;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SslTrustHelper {
    private static SslTrustHelper instance = null;

	/**
	 * Inflates the popup layout, sets up a vertical RecyclerView with dividers, and fills it
	 * through a SettingsAdapter. The click listener is set before the items and the adapter, so
	 * every created holder receives it.
	 */
	public static PopupWindow createSettingsPopup(Activity activity, List<SettingsItem> list, OnListItemClickListener itemClickListener) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View rootView = inflater.inflate(R.layout.include_settings_popup_window, null);

		RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.listview_settings);
		listView.setHasFixedSize(true);
		listView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
		final int dividerHeight = DisplayUtils.getDimensionPixelSize(activity, R.dimen.common_1pt);
		final DisplayMetrics d = activity.getResources().getDisplayMetrics();
		// The divider drawable reports its bounds as its intrinsic size, so the decoration sees
		// the width and height set below.
		ColorDrawable cd = new ColorDrawable(activity.getResources().getColor(R.color.list_divider)) {
            @Override
            public final int getIntrinsicWidth() {
                return getBounds().width();
            }

            @Override
            public final int getIntrinsicHeight() {
                return getBounds().height();
            }
        };
		// The width is the larger screen dimension, so the divider spans the list in either
		// orientation. The height is the common_1pt dimension.
		cd.setBounds(0, 0, Math.max(d.widthPixels, d.heightPixels), dividerHeight);
		listView.addItemDecoration(new DividerItemDecoration2(cd));

		SettingsAdapter adapter = new SettingsAdapter(activity);
		adapter.setItemClickListener(itemClickListener);
		adapter.setItems(list);
		listView.setAdapter(adapter);
		listView.setMinimumWidth(DisplayUtils.dpToPx(activity, 180));

		// -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height. The popup sizes to
		// its list, which is at least 180 dp wide.
		PopupWindow popupWindow = new PopupWindow(rootView, -2, -2, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.setOnDismissListener(null);

		return popupWindow;
	}

    /**
     * The application context is kept so the singleton does not hold on to an activity. The asset
     * is read only on the first call.
     */
    public static SslTrustHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SslTrustHelper(context.getApplicationContext());
        }
        return instance;
    }

    private KeyStore keyStore;

    private SslTrustHelper(Context context) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The certificate asset is parsed as DER-encoded X.509. The stream is closed even if
            // parsing fails.
            InputStream caInput = new BufferedInputStream(context.getAssets().open("ca.crt.der"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before entries can be set. Loading with null creates an
            // empty store that holds just the one CA entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure leaves the KeyStore null, which createSslSocketFactory reports with a
            // RuntimeException instead of building a context.
            keyStore = null;
        }
    }

    public final SSLSocketFactory createSslSocketFactory() {
        try {
            if (keyStore == null) {
                throw new RuntimeException("No KeyStore");
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers come from this KeyStore alone, so servers must present a chain
            // ending in the loaded CA.
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and the null random source
            // lets the platform pick its default.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Throwable e) {
            // Checked exceptions from the factory and context setup leave this method unwrapped,
            // through rethrowUnchecked.
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as is. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Adapter over its own copy of the settings list. Each row shows an icon, a label and a check
     * mark that is visible only for checked CheckableSettingsItem entries.
     */
    public static final class SettingsAdapter extends RecyclerView.Adapter {
        private List<SettingsItem> items;
        private LayoutInflater inflater;
        private OnListItemClickListener itemClickListener;

        public final void setItems(List<SettingsItem> items) {
            // The given list is copied in, so later changes to the caller's list do not show until
            // setItems is called again.
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public final void setItemClickListener(OnListItemClickListener listener) {
            itemClickListener = listener;
        }

        public final SettingsItem getItem(int pos) {
            return items.get(pos);
        }

        public SettingsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<SettingsItem>();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View view = inflater.inflate(R.layout.list_item_settings, viewGroup, false);
            // Holders capture the listener current at creation, so a listener set later does not
            // reach rows already created.
            return new SettingsViewHolder(view, this, itemClickListener);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            SettingsViewHolder holder = (SettingsViewHolder) viewHolder;
            SettingsItem item = getItem(i);
            holder.icon.setImageResource(item.getIconRes());
            holder.label.setText(item.getLabel());
            if (item instanceof SettingsItem.CheckableSettingsItem) {
                SettingsItem.CheckableSettingsItem mutableItem = (SettingsItem.CheckableSettingsItem) item;
                holder.checkIndicator.setVisibility(mutableItem.isChecked() ? View.VISIBLE : View.GONE);
            } else {
                holder.checkIndicator.setVisibility(View.GONE);
            }
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }
    }

	@SuppressWarnings("unchecked")
    static final class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public ImageView icon;
		public TextView label;
		private View checkIndicator;
		private OnListItemClickListener clickListener;
		private RecyclerView.Adapter adapter;
		
		public SettingsViewHolder(View itemView, RecyclerView.Adapter adapter, OnListItemClickListener clickListener) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.imageview_item_icon);
			label = (TextView) itemView.findViewById(R.id.textview_item_label);
			checkIndicator = itemView.findViewById(R.id.imageview_item_check);

			this.clickListener = clickListener;
			this.adapter = adapter;
			itemView.setOnClickListener(this);
		}
		
		@Override
		public final void onClick(View v) {
			if (clickListener != null) {
				// itemView is passed rather than v; they are the same view, since the click
				// listener is registered on itemView.
				clickListener.onItemClick(adapter, getAdapterPosition(), itemView);
			}
		}
	}
	
}
