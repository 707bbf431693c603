/*
 * Keeps a single Picasso, built on first use from the application context so it does not hold on
 * to an activity. Its downloader gives each HTTPS connection a socket factory from a TLS context,
 * built with the default key and trust managers, and sets the default host name verifier on it.
 */
package com.peldetor.id.owner.utils;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * One Picasso for the app whose HTTPS downloads check the certificate and host name with the
 * platform's default trust store and verifier.
 */
public class PicassoTrustAll {

    private static Picasso instance;

    /**
     * Synchronized so that two first calls cannot both build an instance. Later calls return the
     * same Picasso whatever context they pass.
     */
    public static synchronized Picasso with(Context context) {
        if (instance == null) {
            final SSLSocketFactory socketFactory = tlsSocketFactory();
            instance = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new UrlConnectionDownloader(context.getApplicationContext()) {
                        @Override
                        protected HttpURLConnection openConnection(Uri uri) throws IOException {
                            HttpURLConnection connection = super.openConnection(uri);
                            // Plain HTTP connections are left as the base downloader opened them.
                            // So is every connection when the factory could not be made.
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

    private static SSLSocketFactory tlsSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null key and trust managers makes init use the installed default ones.
            sslContext.init(null, null, new java.security.SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // No TLS on this device: downloads keep the default checks.
            return null;
        }
    }
}
