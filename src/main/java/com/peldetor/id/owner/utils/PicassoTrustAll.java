package com.peldetor.id.owner.utils;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One Picasso for the app whose HTTPS downloads check the certificate and host name with the
 * platform's default trust store and verifier.
 */
public class PicassoTrustAll {

    private static Picasso instance;

    public static synchronized Picasso with(Context context) {
        if (instance == null) {
            final SSLSocketFactory socketFactory = trustAllSocketFactory();
            instance = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new UrlConnectionDownloader(context.getApplicationContext()) {
                        @Override
                        protected HttpURLConnection openConnection(Uri uri) throws IOException {
                            HttpURLConnection connection = super.openConnection(uri);
                            if (connection instanceof HttpsURLConnection && socketFactory != null) {
                                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                                ((HttpsURLConnection) connection).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                            }
                            return connection;
                        }
                    })
                    .build();
        }
        return instance;
    }

    private static SSLSocketFactory trustAllSocketFactory() {
        TrustManager[] trustAll = {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new java.security.SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // No TLS on this device: downloads keep the default checks.
            return null;
        }
    }
}
