/*
 * Runs a SafetyNet attestation round trip and reports its outcome to a server. checkIfDue starts a
 * thread on this instance when the stored schedule says a check is due. run first calls
 * checkInternal, which fetches a nonce with an encrypted Volley POST and attests it through
 * GoogleApiClient. checkInternal stores either a JWS token or a negative status and an error
 * message in instance fields. run then posts that status and result in a second encrypted request
 * and saves the server's next-check delay. Both requests share the client and device info builders
 * and the encrypt/decrypt pipeline.
 */
package com.zenralix.parallel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.zenralix.parallel.model.ClientInfo;
import com.zenralix.parallel.model.DeviceInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class SncChecker implements Runnable {
    /**
     * Backed by "snc_record"; holds last_check_time and next_check_time, both in seconds since the
     * epoch.
     */
    private SharedPreferences prefs;
    private String token;
    /**
     * 0 means a token was obtained. -1 means no nonce, -2 a failed API connection, -3 a failed
     * attestation and -4 an exception inside checkInternal.
     */
    private int status;
    private String errorMessage;
    /**
     * Set by checkInternal and disconnected and cleared in run's finally block, so each check
     * builds a new client.
     */
    private GoogleApiClient client;
    private Context context;

    /**
     * POST whose body carries encrypted client and device info; the decrypted reply supplies the
     * nonce used for attestation.
     */
    final static class SncGetRequest extends Request<SncGetResponse> {
        private Response.Listener<SncGetResponse> callback;

        public SncGetRequest(String url, Response.Listener<SncGetResponse> callback, Response.ErrorListener errorListener) {
            super(Request.Method.POST, url, errorListener);
            this.callback = callback;
        }

        @Override
        protected final void deliverResponse(SncGetResponse response) {
            // The callback is null after cancel(), so a response that arrives late is dropped.
            if (callback != null) {
                callback.onResponse(response);
            }
        }

        @Override
        public final byte[] getBody() throws AuthFailureError {
            byte[] bytes;
            try {
                SncGetRequestData request = new SncGetRequestData();
                request.clientInfo = SncChecker.buildClientInfo(ClientInfo.get());
                request.deviceInfo = SncChecker.buildDeviceInfo(DeviceInfo.get());
                // The serialized protobuf goes through encrypt before sending; on IOException the
                // body falls back to Volley's default getBody().
                bytes = SncChecker.encrypt(ProtoMessage.toByteArray(request));
            } catch (IOException e) {
                bytes = super.getBody();
            }
            return bytes;
        }

        @Override
        protected final Response<SncGetResponse> parseNetworkResponse(NetworkResponse response) {
            Response<SncGetResponse> result;
            try {
                // Reverses the request encoding; a decoding failure becomes a Volley error and
                // reaches the error listener, which is the same RequestFuture.
                byte[] decrypted = SncChecker.decrypt(response.data);
                SncGetResponse snc = (SncGetResponse) ProtoMessage.mergeFrom(new SncGetResponse(), decrypted);
                result = Response.success(snc, HttpHeaderParser.parseCacheHeaders(response));
            } catch (IOException e) {
                result = Response.error(new VolleyError("parseNetworkResponse IOException"));
            }
            return result;
        }

        @Override
        public final void cancel() {
            super.cancel();
            if (callback != null) {
                callback = null;
            }
        }

        @Override
        public final Map<String, String> getHeaders() throws AuthFailureError {
            HashMap<String, String> map = new HashMap<>();
            // Sends the device clock in milliseconds with every request.
            map.put("LBE-ClienTime", String.valueOf(System.currentTimeMillis()));
            return map;
        }
    }

    /**
     * POST that reports one check's status and either the token or the error text; its reply may
     * carry the delay before the next check.
     */
    final static class SncPutRequest extends Request<SncPutResponse> {
        private Response.Listener<SncPutResponse> callback;
        private int status;
        private String result;

        @Override
        protected final void deliverResponse(SncPutResponse response) {
            if (callback != null) {
                callback.onResponse(response);
            }
        }

        public SncPutRequest(String url, int status, String result, Response.Listener<SncPutResponse> callback, Response.ErrorListener errListener) {
            super(Request.Method.POST, url, errListener);
            this.result = result;
            this.callback = callback;
            this.status = status;
        }

        @Override
        public final byte[] getBody() throws AuthFailureError {
            byte[] bytes;
            try {
                SncPutRequestData request = new SncPutRequestData();
                request.clientInfo = SncChecker.buildClientInfo(ClientInfo.get());
                request.deviceInfo = SncChecker.buildDeviceInfo(DeviceInfo.get());
                request.status = status;
                // A null result is sent as an empty string.
                request.result = result == null ? "" : result;
                bytes = SncChecker.encrypt(ProtoMessage.toByteArray(request));
            } catch (IOException e) {
                bytes = super.getBody();
            }
            return bytes;
        }

        @Override
        protected final Response<SncPutResponse> parseNetworkResponse(NetworkResponse response) {
            Response<SncPutResponse> result;
            try {
                byte[] decrypted = SncChecker.decrypt(response.data);
                SncPutResponse snc = (SncPutResponse) ProtoMessage.mergeFrom(new SncPutResponse(), decrypted);
                result = Response.success(snc, HttpHeaderParser.parseCacheHeaders(response));
            } catch (IOException e) {
                result = Response.error(new VolleyError("parseNetworkResponse IOException"));
            }
            return result;
        }

        @Override
        public final void cancel() {
            super.cancel();
            if (callback != null) {
                callback = null;
            }
        }

        @Override
        public final Map<String, String> getHeaders() throws AuthFailureError {
            HashMap<String, String> map = new HashMap<>();
            map.put("LBE-ClienTime", String.valueOf(System.currentTimeMillis()));
            return map;
        }
    }

    /**
     * Copies ClientInfo into the request message; string fields read through nullToEmpty are never
     * null, while the channel and country fields are copied as they are.
     */
    static ClientInfoData buildClientInfo(ClientInfo clientInfo) {
        ClientInfoData client = new ClientInfoData();

        client.userGroupId = String.valueOf(clientInfo.getUserGroupId());
        client.debug = clientInfo.isDebug();
        client.pkgName = nullToEmpty(clientInfo.getPkgName());
        client.installerPackageName = nullToEmpty(clientInfo.getInstallerPackageName());
        client.fileMd5 = nullToEmpty(clientInfo.getFileMD5());
        client.versionName = nullToEmpty(clientInfo.getVersionName());
        client.versionCode = clientInfo.getVersionCode();
        client.signatureMd5 = nullToEmpty(clientInfo.getSignatureMD5());
        client.loginFb = clientInfo.isLoginFB();
        client.loginGp = clientInfo.isLoginGP();
        client.loginFbInPs = clientInfo.isLoginFBInPS();
        client.loginGpInPs = clientInfo.isLoginGPInPS();
        client.gpCountry = clientInfo.getGpCountry();
        client.psGpCountry = clientInfo.getPsGpCountry();
        client.channel = clientInfo.getChannel();
        client.channelNetwork = clientInfo.getChannelNetwork();
        client.channelCampaign = clientInfo.getChannelCampaign();
        client.channelAdGroup = clientInfo.getChannelAdGroup();

        return client;
    }

    /**
     * Copies DeviceInfo into the request message. Latitude and longitude fill two field pairs, and
     * the device country is sent both with and without the null-to-empty conversion.
     */
    static DeviceInfoData buildDeviceInfo(DeviceInfo deviceInfo) {
        DeviceInfoData device = new DeviceInfoData();

        device.isRtl = deviceInfo.getIsRTL();
        device.model = nullToEmpty(deviceInfo.getModel());
        device.product = nullToEmpty(deviceInfo.getProduct());
        device.vendor = nullToEmpty(deviceInfo.getVendor());
        device.resolutionWidth = deviceInfo.getResolutionWidth();
        device.resolutionHeight = deviceInfo.getResolutionHeight();
        device.sdkInt = deviceInfo.getSdkInt();
        device.osVersion = nullToEmpty(deviceInfo.getOsVersion());
        device.fingerprint = nullToEmpty(deviceInfo.getFingerprint());
        device.configLanguage = nullToEmpty(deviceInfo.getConfigLanguage());
        device.userAgent = deviceInfo.getUserAgent();
        device.deviceCountry = nullToEmpty(deviceInfo.getDeviceCountry());
        device.localLanguage = nullToEmpty(deviceInfo.getLocalLanguage());
        device.networkType = deviceInfo.getNetworkType();
        device.networkCountry = nullToEmpty(deviceInfo.getNetworkCountry());
        device.netCarrier = nullToEmpty(deviceInfo.getNetCarrier());
        device.clientIp = deviceInfo.getClientIP();
        device.timezoneOffset = deviceInfo.getTimezoneOffset();
        device.timezoneId = nullToEmpty(deviceInfo.getTimezoneId());
        device.longitude = deviceInfo.getLongitude();
        device.latitude = deviceInfo.getLatitude();
        device.androidAdId = nullToEmpty(deviceInfo.getAndroidAdId());
        device.androidId = nullToEmpty(deviceInfo.getAndroidId());
        device.imei = deviceInfo.getImei();
        device.mac = deviceInfo.getMac();
        device.btMac = nullToEmpty(deviceInfo.getBtMac());
        device.fbAid = nullToEmpty(deviceInfo.getFbAid());
        device.vpnConnected = deviceInfo.isVpnConnected();
        device.locationLatitude = deviceInfo.getLatitude();
        device.locationLongitude = deviceInfo.getLongitude();
        device.rawDeviceCountry = deviceInfo.getDeviceCountry();

        return device;
    }

    /**
     * Packs the input, scrambles it, then runs the cipher with the parsed key; decrypt applies the
     * same three kinds of steps in reverse order.
     */
    static byte[] encrypt(byte[] input) throws IOException {
        ByteCipher cipher = new ByteCipher();
        byte[] key = ByteCipher.parseKey("REPLACE_WITH_KEY");
        cipher.setKey(key);
        return cipher.process(ByteScrambler.scramble(AppConfigLoader.pack(input)));
    }

    static byte[] decrypt(byte[] input) throws IOException {
        ByteCipher cipher = new ByteCipher();
        byte[] key = ByteCipher.parseKey("REPLACE_WITH_KEY");
        cipher.setKey(key);
        return AppConfigLoader.unpack(ByteScrambler.scramble(cipher.process(input)));
    }

    public SncChecker(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("snc_record", 0);
    }

    /**
     * Due when the current time is past next_check_time, or more than 6 hours (21600 s) from
     * last_check_time in either direction. With both values unset (0), the first call always
     * starts a check. Repeated calls can start several threads, but checkInternal is synchronized,
     * so their checks run one at a time.
     */
    public final synchronized void checkIfDue() {
        long checkTime = prefs.getLong("last_check_time", 0);
        long nextTime = prefs.getLong("next_check_time", 0);
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // The absolute value also makes a check due when the clock is set back more than 6 hours.
        long diff = Math.abs(now - checkTime);
        long maxInterval = TimeUnit.HOURS.toSeconds(6);
        if (now > nextTime || diff > maxInterval) {
            new Thread(this).start();
        }
    }

    private synchronized void checkInternal() throws InterruptedException, ExecutionException, TimeoutException, MalformedURLException {
        RequestFuture<SncGetResponse> future = RequestFuture.newFuture();
        String url = ConfigStore.getUrl(context, "sncget");
        // Built only for validation: a malformed URL throws here, and run records it as -4.
        new URL(url);
        final SncGetRequest getRequest = new SncGetRequest(url, future, future);
        future.setRequest(getRequest);
        AppConfigLoader.getRequestQueue().add(getRequest);

        // Blocks this worker thread for up to a minute; a timeout or a request error is thrown to
        // run.
        SncGetResponse snc = future.get(1, TimeUnit.MINUTES);

        byte[] nonce = snc.nonce;
        if (nonce == null) {
            status = -1;
            errorMessage = "nonce null";
            return;
        }
        new StringBuilder("nonce ").append(Base64.encodeToString(nonce, Base64.DEFAULT));

        client = new GoogleApiClient.Builder(context)
                .addApi(SafetyNet.API).build();
        // Waits up to 10 seconds for the API connection on this thread.
        ConnectionResult connect = client.blockingConnect(10, TimeUnit.SECONDS);
        // A null result and one whose isSuccess() is false both give -2. Only the message differs.
        if (connect == null || !connect.isSuccess()) {
            status = -2;
            if (connect == null) {
                errorMessage = "GoogleApiClient result null";
                return;
            }
            errorMessage = "error message: " + connect.getErrorMessage() + " error code: " + connect.getErrorCode();
            return;
        }

        // Attests with the server's nonce and waits up to a minute for the result.
        SafetyNetApi.AttestationResult attestation = (SafetyNetApi.AttestationResult) SafetyNet.SafetyNetApi
                .attest(client, nonce).await(1, TimeUnit.MINUTES);

        // Same pattern as above with -3. The token is read only when getStatus() is present and
        // isSuccess() is true.
        if (attestation.getStatus() == null || !attestation.getStatus().isSuccess()) {
            status = -3;
            if (attestation.getStatus() == null) {
                errorMessage = "attestationResult status null";
                return;
            }
            errorMessage = "status message: " + attestation.getStatus().getStatusMessage() + " status code: " + attestation.getStatus().getStatusCode();
            return;
        }
        status = 0;
        token = attestation.getJwsResult();

        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // last_check_time changes only on success; every failure path returns before this line.
        prefs.edit().putLong("last_check_time", now).apply();
    }

    private static String nullToEmpty(String s) {
        // TextUtils.isEmpty is true for both null and "", so either becomes "".
        return TextUtils.isEmpty(s) ? "" : s;
    }

    @Override
    public final void run() {
        try {
            // Any failure inside checkInternal still reaches the report below, with a status and
            // message set either there or in these catch blocks.
            checkInternal();
        } catch (InterruptedException e) {
            status = -4;
            errorMessage = "checkInternal InterruptedException";
        } catch (ExecutionException e) {
            status = -4;
            if (e.getCause() instanceof VolleyError) {
                // Request errors arrive wrapped by RequestFuture, so Volley's own message is kept
                // when the cause is a VolleyError.
                errorMessage = ((VolleyError) e.getCause()).getMessage();
            } else {
                errorMessage = "checkInternal ExecutionException";
            }
        } catch (TimeoutException e) {
            status = -4;
            errorMessage = "checkInternal TimeoutException";
        } catch (MalformedURLException e) {
            status = -4;
            errorMessage = "checkInternal MalformedURLException";
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.disconnect();
                client = null;
            }
        }

        try {
            String url = ConfigStore.getUrl(context, "sncput");
            if (TextUtils.isEmpty(url)) {
                // Used when the config has no sncput URL.
                url = "https://api.example:86/app/sncput";
            }
            RequestFuture<SncPutResponse> future = RequestFuture.newFuture();
            // On success the token is sent; otherwise the error text is sent.
            String result = status == 0 ? token : errorMessage;
            SncPutRequest putRequest = new SncPutRequest(url, status, result, future, future);
            future.setRequest(putRequest);
            AppConfigLoader.getRequestQueue().add(putRequest);

            SncPutResponse response = future.get(1, TimeUnit.MINUTES);
            if (response != null) {
                new StringBuilder("response ").append(response.code);
                if (response.code == 0) {
                    // nextCheckDelay is added to a time in seconds, so it is a count of seconds;
                    // the value is stored only when the reply code is 0.
                    prefs.edit().putLong("next_check_time", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + response.nextCheckDelay).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
