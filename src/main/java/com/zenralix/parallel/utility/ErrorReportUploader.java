/*
 * Runnable that posts a map of parameters as a UTF-8 form to the error-report URL from
 * ConfigStore, using Apache DefaultHttpClient. On WAP networks the request goes through a fixed
 * proxy. An https scheme is registered whose SSL factory is built from a keystore holding the CA
 * certificate in the "ca.crt.der" asset. Every exception is swallowed, and the connection manager
 * is shut down whenever a client was created.
 */
package com.zenralix.parallel.utility;

import android.content.Context;

import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.DAApp;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

final class ErrorReportUploader implements Runnable
{
    private Context context;
    /**
     * Resolved at the start of each run, not in the constructor.
     */
    private String reportUrl;
    private Map<String, String> params;
    
    public ErrorReportUploader(Context context,Map<String, String> params)
    {
        this.context = context;
        this.params = params;
    }
    
    @Override
    public final void run()
    {
        DefaultHttpClient client = null;
        try
        {
            this.reportUrl = ConfigStore.getUrl(this.context, "errorReport");
            client = new DefaultHttpClient();
            if(DisplayUtils.isWapNetwork(this.context))
            {
                // On WAP networks this fixed host on port 80 is set as the client's default route.
                HttpHost proxy = new HttpHost("10.0.0.172", 80);
                client.getParams().setParameter("http.route.default-proxy",proxy);
            }
            HttpPost post = new HttpPost(this.reportUrl);
            List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
            // Each map entry becomes one form field; the map must not be null.
            for (String key : this.params.keySet())
            {
                nameValuePairs.add(new BasicNameValuePair(key, this.params.get(key)));
            }
            // The keystore is passed as the trust store for port-443 https connections made by
            // this client.
            SSLSocketFactory socketFactory = new SSLSocketFactory(loadCaCertificate(DAApp.getInstance()));
            Scheme scheme = new Scheme("https",socketFactory,443);
            client.getConnectionManager().getSchemeRegistry().register(scheme);
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            // The response is ignored. Any exception from the steps above is dropped by the empty
            // catch.
            client.execute(post);
        }
        catch (Exception e)
        {
            // do nothing
        }
        finally
        {
            if (client != null)
            {
                client.getConnectionManager().shutdown();
            }
        }
    }
    
    /**
     * Builds an empty keystore of the default type and stores the asset certificate in it under
     * alias "ca". Returns null if any step fails.
     */
    private static KeyStore loadCaCertificate(Context context)
    {
        KeyStore ks;
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream certInput = new BufferedInputStream(context.getAssets().open("ca.crt.der"));
            Certificate ca;
            try
            {
                ca = cf.generateCertificate(certInput);
            }
            finally
            {
                // Closes the asset stream even when parsing the certificate throws.
                certInput.close();
            }
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty keystore, which setCertificateEntry requires.
            ks.load(null,null);
            ks.setCertificateEntry("ca",ca);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ks = null;
        }
        return ks;
    }
}
