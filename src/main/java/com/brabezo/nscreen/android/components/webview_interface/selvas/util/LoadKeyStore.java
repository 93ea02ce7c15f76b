/*
 * Opens the raw resource through the context's resources, parses one certificate from it, and
 * stores it in a new key store of the platform's default type. Any read or parse error is thrown
 * to the caller, and the stream closes either way.
 */
package com.brabezo.nscreen.android.components.webview_interface.selvas.util;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

/**
 * Builds a trust store from an X.509 certificate kept as a raw resource.
 */
public class LoadKeyStore {
    private final Context mContext;

    public LoadKeyStore(Context context) {
        mContext = context;
    }

    public KeyStore LoadCrt(int rawId) throws Exception {
        try (InputStream in = mContext.getResources().openRawResource(rawId)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty store; entries cannot be
            // set on a store that has not been loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
            return keyStore;
        }
    }
}
