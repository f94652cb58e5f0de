/*
 * Collects configuration values, three ad-policy JSON strings, an optional package name and page
 * id, a URL-parameter map and a SHA-1 digest of the signing-certificate chain into a
 * ServiceParameter, then forwards it as an Intent for com.phantom.PhantomService through
 * ProcessClient. preload throttles callers to one run per minute using the static
 * lastPreloadTimeMillis, while preloadForPackage does the work on a fresh background thread on
 * every call with no throttle. Inside that thread the URL-parameter and certificate steps each
 * swallow their own exceptions, so the intent is still sent with those fields unset. Any other
 * exception is printed, and nothing is sent.
 */
package com.zenralix.parallel.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.model.AdRecord;
import com.phantom.ServiceParameter;
import com.phantom.model.Parameter;
import com.phantom.model.UrlParameterMap;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PhantomServiceLauncher {
    /**
     * Time of the last preload that got through; it starts at 0, so the first call passes.
     */
    private static long lastPreloadTimeMillis;
    /**
     * One minute, that is 60000 ms.
     */
    private static long preloadIntervalMillis = TimeUnit.MINUTES.toMillis(1);

    public static void preload(final Context context) {
        long current = System.currentTimeMillis();
        // Math.abs makes a backward clock change also count as recent: for example, last = 100000
        // and current = 130000 give 30000 < 60000, so the call returns.
        if (Math.abs(current - lastPreloadTimeMillis) < preloadIntervalMillis) {
            return;
        }
        lastPreloadTimeMillis = current;
        // A null package leaves packageName and pageId unset on the parameter.
        preloadForPackage(context, null);
    }

    public static void preloadForPackage(final Context context, final String pkg) {
        // Only the application context is captured by the thread, not the caller's context.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    ServiceParameter parameter = new ServiceParameter();
                    parameter.qaiConfig = ConfigStore.getValue(appContext, "qai");
                    parameter.qacConfig = ConfigStore.getValue(appContext, "qac");
                    parameter.qaoConfig = ConfigStore.getValue(appContext, "qao");
                    parameter.affReportConfig = ConfigStore.getValue(appContext, "affReport");
                    parameter.policyJson = AdManager.AdPolicy.getPolicy(appContext).toJson();
                    parameter.defaultPolicyJson = AdManager.AdPolicy.getDefaultPolicy().toJson();
                    parameter.localPolicyJson = AdManager.AdPolicy.getLocalPolicy(appContext).toJson();
                    // The package-specific fields are set only for a non-empty package name.
                    if(!TextUtils.isEmpty(pkg)){
                        String.format("preload with package %s", pkg);
                        parameter.packageName = pkg;
                        // The record is looked up by server flag and package. pageId is copied
                        // only when it is non-empty, otherwise it keeps its default.
                        AdRecord record = AppInstallManager.getInstance().getAdRecord(DAApp.getInstance().getMdServerFlag(), pkg);
                        if(record != null && !TextUtils.isEmpty(record.getPageId())){
                            parameter.pageId = record.getPageId();
                        }
                    }
                    // The map object is serialized even if the policy is null or reading it
                    // throws, in which case no entries are added here.
                    UrlParameterMap urlParameterMap = new UrlParameterMap();
                    try {
                        final PlacementManager.AdPolicy policy =
                                PlacementManager.getInstance(appContext).getPolicy2();
                        if (policy != null) {
                            final Map<String, PlacementManager.UrlParameter> parameterMap =
                                    policy.getUrlParameters();
                            Map<String, Parameter> saveMap = new HashMap<String, Parameter>();
                            // The map is attached before it is filled, so the puts below land in
                            // the map that urlParameterMap holds.
                            urlParameterMap.setParameterMap(saveMap);
                            // Each placement entry is copied field by field into a Parameter under
                            // the same key.
                            for (Map.Entry<String, PlacementManager.UrlParameter> entry : parameterMap.entrySet()) {
                                Parameter item = new Parameter();
                                String spKey = entry.getKey();
                                PlacementManager.UrlParameter urlParameter = entry.getValue();
                                item.setAid(urlParameter.getAid());
                                item.setGaid(urlParameter.getGaid());
                                item.setType(urlParameter.getType());
                                item.setTypeValue(urlParameter.getTypeValue());
                                saveMap.put(spKey, item);
                            }
                        }
                    } catch (Exception e) {
                        //ignored
                    }
                    parameter.urlParameterMapJson = urlParameterMap.toJSONString();
                    try {
                        Certificate[] chain = signingCertificates(appContext);
                        // A mutable list is needed because buildCertificateChain appends issuers
                        // to it in place.
                        List<Certificate> certChain = new ArrayList<Certificate>();
                        for (Certificate cer : chain) {
                            certChain.add(cer);
                        }
                        // Afterwards the last element is either self-signed or the topmost
                        // certificate with no issuer in the trust store. If the app has no
                        // signatures, the list is empty, get(-1) throws, and certificateDigest
                        // stays unset.
                        buildCertificateChain(certChain);
                        // SHA-1 fingerprint of the last (root-most) certificate in the chain
                        byte[] rootEncoded = certChain.get(certChain.size() - 1).getEncoded();
                        MessageDigest instance = MessageDigest.getInstance("SHA-1");
                        instance.update(rootEncoded);
                        parameter.certificateDigest = instance.digest();
                    } catch (Exception e) {
                        //ignored
                    }
                    Intent intent = new Intent();
                    // The component is set explicitly, so the intent names that exact class in
                    // package com.phantom.
                    intent.putExtra("extra_service_parameter", parameter);
                    intent.setComponent(new ComponentName(
                            "com.phantom", "com.phantom.PhantomService"));
                    // Delivery goes through ProcessClient with the server flag rather than a
                    // direct service start from here.
                    ProcessClient.getInstance(appContext)
                            .forwardIntent(DAApp.getInstance().getMdServerFlag(), intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // The certificates this app is signed with, as X.509 certificates.
    private static Certificate[] signingCertificates(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // One certificate per signature entry, in the same order that PackageInfo lists them.
        Certificate[] certificates = new Certificate[info.signatures.length];
        for (int i = 0; i < certificates.length; i++) {
            certificates[i] = factory.generateCertificate(
                    new ByteArrayInputStream(info.signatures[i].toByteArray()));
        }
        return certificates;
    }

    // Appends issuers from the system trust store until a self-signed certificate or an unknown issuer is reached.
    private static void buildCertificateChain(List<Certificate> certChain)
            throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException,
            KeyStoreException {
        // An empty list is left untouched.
        if (certChain.size() != 0) {
            X509TrustManager originTrustManager = null;
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore initialises the factory with the platform's default trust
            // store.
            trustManagerFactory.init((KeyStore) null);
            // If several X509TrustManagers are returned, the last one wins.
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    originTrustManager = (X509TrustManager) trustManager;
                }
            }

            if (originTrustManager == null) {
                throw new RuntimeException("None of the X.509 TrustManagers are X509TrustManager");
            }
            // Trust anchors are keyed by subject DN, so anchors that share a subject keep only the
            // last one seen.
            Map<Principal, X509Certificate> originalIssuers = new HashMap<Principal, X509Certificate>();
            for (X509Certificate org : originTrustManager.getAcceptedIssuers()) {
                originalIssuers.put(org.getSubjectDN(), org);
            }
            X509Certificate last;
            // Example: with a leaf issued by X, and X self-signed in the store, the first pass
            // appends X and the second breaks. A self-signed app certificate breaks at once and
            // leaves the list unchanged.
            while (true) {
                last = (X509Certificate) certChain.get(certChain.size() - 1);
                if (last.getSubjectDN().equals(last.getIssuerDN())) {
                    break;
                }
                // Removing the issuer rather than reading it means each anchor is appended at most
                // once, so the loop cannot cycle forever between issuers.
                X509Certificate issuer = originalIssuers.remove(last.getIssuerDN());
                if (issuer != null) {
                    certChain.add(issuer);
                } else {
                    break;
                }
            }
        }
    }
}
