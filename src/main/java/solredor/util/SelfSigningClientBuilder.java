/*
 * Each call to createClient builds a new OkHttpClient. It uses a trust manager whose checks return
 * without throwing, a TLS SSLContext initialised with that trust manager, and a hostname verifier
 * that returns true for every name. Both are handed to OkHttp's builder.
 */
package solredor.util;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Builds the OkHttpClient for the tracking server, whose certificate is usually self-signed: its
 * TLS accepts the server's chain and host as they are, so the connection is encrypted but the
 * server is not authenticated.
 */
public class SelfSigningClientBuilder {

    public static OkHttpClient createClient(Context context) {
        // Returning from a check without throwing CertificateException is how an X509TrustManager
        // accepts a chain.
        final X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // any chain, self-signed included
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty array names no issuers for client certificates.
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null random source
            // leaves the default SecureRandom in use.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            // OkHttp's builder takes the trust manager together with the socket factory made from
            // the same context.
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // Every host name is accepted, so the names in the certificate need
                            // not match the server address.
                            return true;
                        }
                    })
                    .build();
        } catch (GeneralSecurityException e) {
            // every platform has "TLS"
            throw new IllegalStateException(e);
        }
    }
}
