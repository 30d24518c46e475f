/*
 * Tests CRYPTO_CERTIFICAT_CPS and CertificateTools with certificates issued on the fly by a test
 * authority, whose CRL revokes serial 3 and is served by a local HTTP server. lireCertificat
 * writes a certificate to disk, points the cpscard.certificate property at it and returns the
 * expire and revoque flags from the answer. CertificateTools.run stores the downloaded CRL in the
 * security folder under the MD5 hex of its URL, and attendre polls for that file before the next
 * check. The test then checks the in-memory cache and that a CRL older than 24 hours is downloaded
 * again.
 */
package fr.pelneno.crypto;

import static fr.pelneno.TraitementSVTest.traiter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fr.pelneno.DemonMain;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Certificat de la carte CPS (lu par le CPSCard de remplacement) : validité et révocation par la CRL de son point de distribution
 */
class CertificatCPSTest {

    private static final X500Name AC = new X500Name("CN=AC de test");
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000; the L suffix keeps products such as
     * 365 * JOUR in long arithmetic.
     */
    private static final long JOUR = 24L * 3600 * 1000;

    /**
     * Issues a certificate from AC with subject "CN=PS <serial>", a new 2048-bit RSA key, the
     * given validity window and one non-critical CRL distribution point holding urlCrl as a URI.
     */
    private static X509Certificate certificat(ContentSigner signataire, long serie, long debut, long fin, String urlCrl) throws Exception {
        KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
        generateur.initialize(2048);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(AC, BigInteger.valueOf(serie), new Date(debut), new Date(fin), new X500Name("CN=PS " + serie),
                generateur.generateKeyPair().getPublic());
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, urlCrl))), null, null) }));
        return new JcaX509CertificateConverter().getCertificate(builder.build(signataire));
    }

    private static String lireCertificat(Path dossier, String lecteur, X509Certificate certificat) throws Exception {
        Path fichier = dossier.resolve(lecteur + ".cer");
        Files.write(fichier, certificat.getEncoded());
        // The property tells the CPSCard used here which file to read; the reader name also
        // becomes the CPS resource.
        System.setProperty("cpscard.certificate", fichier.toString());
        DemonMain.setRessourceLecteurCPS(lecteur);
        String buffer = traiter("CRYPTO_CERTIFICAT_CPS", "", "").getBuffer();
        // The answer starts with the Base64 DER certificate; 13 is the length of "</certificat>",
        // so what remains is the flags that follow it.
        assertTrue(buffer.startsWith("<certificat>" + Base64.getEncoder().encodeToString(certificat.getEncoded()) + "</certificat>"));
        return buffer.substring(buffer.indexOf("</certificat>") + 13);
    }

    private static void attendre(Path fichier, long apres) throws Exception {
        // Waits at most 100 × 100 ms, about ten seconds, for the file to exist with a modification
        // time later than apres, then returns either way; the assertions that follow catch a
        // timeout.
        for (int i = 0; i < 100 && !(Files.exists(fichier) && Files.getLastModifiedTime(fichier).toMillis() > apres); i++)
            Thread.sleep(100);
    }

    @Test
    void certificatValideExpireOuRevoqueParLaCrlTelechargee(@TempDir Path dossier) throws Exception {
        KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
        generateur.initialize(2048);
        KeyPair cleAC = generateur.generateKeyPair();
        ContentSigner signataire = new JcaContentSignerBuilder("SHA256withRSA").build(cleAC.getPrivate());
        long maintenant = System.currentTimeMillis();
        // The CRL is dated now and lists only serial 3, revoked for key compromise; serials 1 and
        // 2 are not listed.
        X509v2CRLBuilder crl = new X509v2CRLBuilder(AC, new Date(maintenant));
        crl.addCRLEntry(BigInteger.valueOf(3), new Date(maintenant), CRLReason.keyCompromise);
        byte[] crlDer = crl.build(signataire).getEncoded();
        AtomicInteger telechargements = new AtomicInteger();
        // Port 0 lets the system pick the port; the handler counts downloads so the test can tell
        // a new download from a cached file.
        HttpServer serveur = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serveur.createContext("/ac.crl", exchange -> {
            telechargements.incrementAndGet();
            exchange.sendResponseHeaders(200, crlDer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(crlDer);
            }
        });
        serveur.start();
        String url = "http://localhost:" + serveur.getAddress().getPort() + "/ac.crl";
        // Relative to the working directory: the security folder plus the MD5 hex of the URL with
        // a .crl suffix.
        Path fichierCrl = Paths.get("security", DigestUtils.md5Hex(url) + ".crl");
        try {
            // Tant que la CRL n'est pas téléchargée, la révocation ne peut être écartée
            X509Certificate valide = certificat(signataire, 1, maintenant - JOUR, maintenant + 365 * JOUR, url);
            assertEquals("<expire>0</expire><revoque>1</revoque>", lireCertificat(dossier, "Lecteur 1", valide));
            new CertificateTools().run();
            attendre(fichierCrl, 0);
            assertEquals("<expire>0</expire><revoque>0</revoque>", lireCertificat(dossier, "Lecteur 1", valide));
            // Serial 2 expired a day ago, so expire is 1, and it is not in the CRL, so revoque is
            // 0.
            assertEquals("<expire>1</expire><revoque>0</revoque>", lireCertificat(dossier, "Lecteur 2", certificat(signataire, 2, maintenant - 10 * JOUR, maintenant - JOUR, url)));
            // Serial 3 is still valid but is listed in the CRL.
            assertEquals("<expire>0</expire><revoque>1</revoque>", lireCertificat(dossier, "Lecteur 3", certificat(signataire, 3, maintenant - JOUR, maintenant + 365 * JOUR, url)));

            // Le même certificat dans une autre instance est trouvé dans le cache, sans relire la CRL
            Path deplacee = Files.move(fichierCrl, dossier.resolve("ac.crl"));
            // The certificate is parsed again with the BouncyCastle provider, which gives a
            // separate object with the same encoding; false means not revoked, and the CRL file is
            // moved back for the age test.
            assertFalse(new CertificateTools().revocationCheck((X509Certificate) CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
                    .generateCertificate(new ByteArrayInputStream(valide.getEncoded()))));
            Files.move(deplacee, fichierCrl);

            // Une CRL de plus de 24 heures est supprimée et téléchargée de nouveau
            long ancienne = maintenant - 25 * 3600 * 1000L;
            Files.setLastModifiedTime(fichierCrl, FileTime.fromMillis(ancienne));
            new CertificateTools().run();
            attendre(fichierCrl, ancienne);
            // Two downloads in all: the first run and the one after aging; the cache check made
            // none.
            assertEquals(2, telechargements.get());
            assertTrue(Files.getLastModifiedTime(fichierCrl).toMillis() > ancienne);
        } finally {
            // stop(0) closes the HTTP server without waiting, and the CPS resource is cleared for
            // later tests.
            serveur.stop(0);
            DemonMain.setRessourceLecteurCPS("");
        }
    }
}
