package com.cegedim.clm.cryptolib.model;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * STAND-IN for the outside card library's CPS card, read from a reader: no card or reader can be had here.
 * The card's certificate (PEM or DER) is read from the file that the system property
 * cpscard.certificate names.
 */
public class CPSCard {

    private final X509Certificate certificate;

    public CPSCard(String readerName) throws Exception {
        String file = System.getProperty("cpscard.certificate");
        if (file == null)
            throw new IOException("No card in reader " + readerName + " (cpscard.certificate not set)");
        try (InputStream in = new FileInputStream(file)) {
            this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
