package fr.pelneno.crypto.beans;

import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Statut de révocation d'un certificat (0 : révoqué, 1 : non révoqué)
 */
@AllArgsConstructor
@Data
public class CertificateStatus {

    private X509Certificate certificate;
    private int revocationStatus;
}
