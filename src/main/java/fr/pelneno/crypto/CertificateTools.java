/*
 * Checks X.509 certificates for expiry and for revocation against CRLs, and, when run as a timer
 * task, keeps a local disk copy of each known CRL fresh. Revocation checks read the certificate's
 * CRL distribution point URIs and register them in a shared set. They then consult a per-CRL
 * in-memory cache of earlier verdicts before parsing the CRL file from disk. Each timer run walks
 * the registered points and starts a background download for HTTP, HTTPS or FTP points whose file
 * is missing or older than 24 hours. Files are named by the MD5 hex of their URL, written to a
 * download subfolder, then moved into the CRL folder, so a CRL first met during a check is only
 * readable after a later run has fetched it.
 */
package fr.pelneno.crypto;

import fr.pelneno.crypto.beans.CertificateStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Process validity and revocation (CRL) for certificates
 */
public class CertificateTools extends TimerTask {

	final public static Logger logger = LogManager.getLogger(CertificateTools.class);

	// Programme
	private static final String CONST_APP_PATH = System.getProperty("user.dir") +
			System.getProperty("file.separator");

	/**
	 * Root folder for stored CRL files, under the process working directory; its download
	 * subfolder holds files still being fetched.
	 */
	private static final String CONST_CRL_FOLDER = CONST_APP_PATH + "security";

	/**
	 * Registered distribution point URLs, shared by every instance; the set collapses duplicates
	 * and is reached only through the two synchronized accessors below.
	 */
	private static HashSet<String> lstDPoints = new HashSet<String>();

	// Stockage en mémoire des certificats et CRL pour éviter les temps de
	// traitement (partagé entre les vérifications et le nettoyage du timer)
	private static Map<String, List<CertificateStatus>> cacheCRLCertificat = new ConcurrentHashMap<>();

	/**
	 * Returns a copy, so the download pass can iterate while concurrent revocation checks keep
	 * adding points.
	 */
	public synchronized static List<String> getLstDistributionPoints() {
		return new ArrayList<String>(lstDPoints);
	}

	public synchronized static void addDistributionPoint(String distributionPoint) {
		lstDPoints.add(distributionPoint);
	}

	/**
	 * Because the set is static, every instance adds this same point to one shared set.
	 */
	public CertificateTools() {
		addDistributionPoint("http://igc-sante.esante.gouv.fr/CRL/ACI-FO-PP.crl");
	}

	@Override
	public void run() {
		// A run only performs the download pass; the cleaning pass happens inside a download when
		// a file is found expired.
		downloadCRLTask();

	}

	/**
	 * Remove expired CRL
	 */
	private void cleaningCRLFolder() {
		// First deletes every .crl file in the download folder. Then, in the CRL folder, deletes
		// each .crl file older than 24 hours, or whose attributes cannot be read, together with
		// its cache entry.
		try {
			// Nettoyage du répertoire Download
			File repertoireDownload = new File(CONST_CRL_FOLDER + "/download");

			if (repertoireDownload.exists()) {
				File[] fichiersTemp = repertoireDownload.listFiles();

				for (int i = 0; i < fichiersTemp.length; i++) {
					try {
						if (fichiersTemp[i].getName().toLowerCase().endsWith(".crl")) {
							fichiersTemp[i].delete();
						}
					} catch (Exception e) {

					}
				}
			}

			// Nettoyage du répertoire des CRL
			File repertoireCRL = new File(CONST_CRL_FOLDER);

			if (repertoireCRL.exists()) {
				File[] fichiersCRL = repertoireCRL.listFiles();

				for (int i = 0; i < fichiersCRL.length; i++) {
					try {
						if (fichiersCRL[i].getName().toLowerCase().endsWith(".crl")) {
							if (fileIsExpired(fichiersCRL[i].getAbsolutePath())) {
								try {
									// The cache key is the file name, the MD5 hex of the URL plus
									// ".crl", so the cached verdicts go together with the file
									// they came from.
									cacheCRLCertificat.remove(fichiersCRL[i].getName());
									fichiersCRL[i].delete();
								} catch (Exception e) {

								}
							}
						}
					} catch (Exception e) {
						// A failure while reading the file's age is handled like expiry: the entry
						// and the file are both dropped.
						try {
							cacheCRLCertificat.remove(fichiersCRL[i].getName());
							fichiersCRL[i].delete();
						} catch (Exception ex) {

						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Impossible de nettoyer le répoertoire des CRL ! ", e);
		}
	}

	/**
	 * Check if a file is expired (>24 hours)
	 * 
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	private boolean fileIsExpired(String fileName) throws Exception {
		// Starts true, so a missing file counts as expired, and that triggers a download.
		boolean isExpired = true;

		File fic = new File(fileName);
		if(fic.exists()) {
			Path crlFileCheck = Paths.get(fileName);
			BasicFileAttributes attributs = Files.readAttributes(crlFileCheck, BasicFileAttributes.class);
			LocalDateTime lastModified = LocalDateTime.ofInstant(attributs.lastModifiedTime().toInstant(), ZoneId.systemDefault());
			LocalDateTime dateJour = LocalDateTime.now();

			// Example: a file modified at 10:00 yesterday, checked at 10:01 today, gives 10:00
			// today, which is before now, so it is expired; at exactly 24 hours it is not yet
			// before now and is kept.
			if(lastModified.plusHours(24).isBefore(dateJour)) {
				isExpired = true;
				logger.info(fileName + " is expired (" + lastModified + ")");
			} else {
				isExpired = false;
				logger.debug(fileName + " is not expired (" + lastModified + ")");
			}
		}

		return isExpired;
	}


	/**
	 * Download CRL Task
	 */
	private void downloadCRLTask() {
		List<String> lstDistributionPoints = getLstDistributionPoints();

		for (String distributionPoint : lstDistributionPoints) {
			String crlURLCompare = distributionPoint.toLowerCase();

			try {
				// LDAP points are skipped, and points with any other scheme fall through both
				// branches and are ignored.
				if (crlURLCompare.startsWith("ldap://")) {
					// LDAP distribution points are not downloaded to disk
				} else if (crlURLCompare.startsWith("http://") || crlURLCompare.startsWith("https://") ||
						crlURLCompare.startsWith("ftp://")) {
					downloadToDiskCRLFromWeb(distributionPoint);
				}
			} catch (Exception e) {
				// A failure on one point is logged and the loop moves on to the next.
				logger.warn("CRL downloaded - FAILED ", e);
			}
		}
	}

	/**
	 * Download CRL from LDAP
	 * 
	 * @param url
	 * @throws Exception
	 */
	private void downloadToDiskCRLFromLDAP(String url) throws Exception {
		// Synchronous counterpart of the web download: reads the attribute
		// certificateRevocationList;binary from the LDAP entry named by the URL through JNDI, then
		// stages and moves it like the web version.
		logger.debug("Downloading Task -> CRL from LDAP : " + url);
		try {
			String fileName = DigestUtils.md5Hex(url) + ".crl";
			logger.debug("Checking file : " + fileName);

			// Check if file is exist and not expired
			boolean mustDownload = false;
			// Cleaning runs before the fetch, so when the stored copy was expired it is already
			// gone by the time moveFile, which refuses an existing target, puts the new one in
			// place.
			if (fileIsExpired(CONST_CRL_FOLDER + "/" + fileName)) {
				mustDownload = true;
				// Nettoyage du repertoire
				cleaningCRLFolder();
			}

			if (mustDownload) {
				Map<String, String> env = new Hashtable<String, String>();
				env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
				env.put(Context.PROVIDER_URL, url);

				DirContext ctx = new InitialDirContext((Hashtable<?, ?>) env);

				Attributes avals = ctx.getAttributes("");
				Attribute aval = avals.get("certificateRevocationList;binary");

				byte[] val = (byte[]) aval.get();
				if ((val == null) || (val.length == 0)) {
					// No CRL downloaded
				} else {
					logger.info("Downloading file : " + fileName);
					// Writing to the download folder first and moving afterwards means the CRL
					// folder only receives a file after its whole content has been written.
					FileUtils.copyToFile(new ByteArrayInputStream(val), new File(CONST_CRL_FOLDER + "/download/" + fileName));
					logger.info("Moving file : " + fileName);
					FileUtils.moveFile(FileUtils.getFile(CONST_CRL_FOLDER + "/download/" + fileName),
							FileUtils.getFile(CONST_CRL_FOLDER + "/" + fileName));
				}
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Download CRL from Web
	 * 
	 * @param url
	 * @throws Exception
	 */
	private void downloadToDiskCRLFromWeb(final String url) throws Exception {
		logger.debug("Downloading Task -> CRL from WEB   : " + url);
		try {
			// Building the URL first means a malformed address throws to the caller, which logs it
			// for that point.
			final URL urlLink = new URL(url);
			final String fileName = DigestUtils.md5Hex(url) + ".crl";
			logger.debug("Checking file : " + fileName);

			// Check if file is exist and not expired
			boolean mustDownload = false;
			if (fileIsExpired(CONST_CRL_FOLDER + "/" + fileName)) {
				mustDownload = true;
				// Nettoyage du repertoire
				cleaningCRLFolder();
			}

			if (mustDownload) {
				// The fetch runs on a new thread, so the timer run does not wait for the network;
				// failures there are only logged.
				new Thread() {
					@Override
					public void run() {
						super.run();
						try {
							logger.info("Downloading CRL from URL : " + url);
							logger.info("CRL File : " + fileName);
							// Connect timeout 1000 ms, read timeout 30000 ms.
							FileUtils.copyURLToFile(urlLink, new File(CONST_CRL_FOLDER + "/download/" + fileName), 1000, 30000);

							logger.info("Moving file : " + fileName);
							FileUtils.moveFile(FileUtils.getFile(CONST_CRL_FOLDER + "/download/" + fileName),
									FileUtils.getFile(CONST_CRL_FOLDER + "/" + fileName));
						} catch (Exception e) {
							logger.error("Error downloading CRL !", e);
						}
					}
				}.start();
			}

		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Parse the CRL file
	 * 
	 * @param crlUrl
	 * @return
	 */
	private X509CRL getCRL(String crlUrl) {
		try {
			// Reads only the disk copy under the same hashed name; it never downloads, and returns
			// null when the file is missing or cannot be parsed.
			String fileName = DigestUtils.md5Hex(crlUrl) + ".crl";
			File crlFile = new File(CONST_CRL_FOLDER + "/" + fileName);

			if (crlFile.exists()) {
				long tempsInit = System.currentTimeMillis();

				logger.info("Loading CRL : " + fileName);
				FileInputStream crlStream = new FileInputStream(crlFile);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509CRL x509crl = (X509CRL)cf.generateCRL(crlStream);
				crlStream.close();
				logger.info("CRL loaded in " + (System.currentTimeMillis() - tempsInit) + " ms");

				return x509crl;
			} else {
				logger.info("CRL not founded " + fileName + " from URL : " + crlUrl);
			}

		} catch (Exception e) {
			logger.error("Impossible de récupérer la CRL : " + crlUrl + " ! ", e);
		}

		return null;
	}

	/**
	 * Check the expiration date of the certificate
	 *
	 * @param cert
	 * @return
	 */
	public boolean expirationCheck(X509Certificate cert) {
		// Returns true when the certificate is not valid at this moment, whether expired or not
		// yet valid, and false otherwise.
		logger.info("Checking certificate validity : " + cert.getSubjectDN().toString());
		try {
			cert.checkValidity();
		} catch(CertificateExpiredException e) {
			logger.warn("Certificate is expired");
			return true;
		} catch(CertificateNotYetValidException e) {
			logger.warn("Certificate is not yet valid or is expired");
			return true;
		}
		return false;
	}


	/**
	 * Check if the certificate has been revoked
	 *
	 * @param cert
	 * @return
	 */
	public boolean revocationCheck(X509Certificate cert) {
		// Each distribution point URL is registered so later timer runs fetch it. A cached status
		// 0 returns true at once; status 1 counts the CRL as consulted and skips parsing.
		// Otherwise the disk CRL is parsed and its verdict cached. A certificate with no points
		// yields false, as does a failure reading its points.
		logger.info("Checking certificate revocation : " + cert.getSubjectDN().toString());
		boolean certificatRevoked = false;
		// Sans aucune CRL consultée (absente ou illisible), la révocation ne peut être écartée
		boolean crlConsultee = false;
		try {
			List<String> lstCrlUrls = getCRLDistributionPoints(cert);

			for (String crlUrl : lstCrlUrls) {
				try {
					String crlUrlHash = DigestUtils.md5Hex(crlUrl) + ".crl";
					addDistributionPoint(crlUrl);

					boolean checkCRL = true;

					// Looked up by the same hashed file name the cleaning pass removes, so an
					// expired CRL's verdicts disappear with it.
					List<CertificateStatus> lstCertificats = cacheCRLCertificat.get(crlUrlHash);

					if (lstCertificats != null) {
						// Revocation status: 0 = revoked, 1 = not revoked
						for (CertificateStatus certificateStatus : lstCertificats) {
							// Certificate equality compares the encoded certificates, so a
							// re-parsed copy of the same certificate matches.
							if (certificateStatus.getCertificate().equals(cert)) {
								if (certificateStatus.getRevocationStatus() == 0) {
									logger.warn("Certificate revoked by CRL (cache) : " + crlUrl);
									return true;
								} else if (certificateStatus.getRevocationStatus() == 1) {
									logger.info("Certificate not revoked by CRL (cache) : " + crlUrl);
									checkCRL = false;
									crlConsultee = true;
								}
								// Stops at the first entry for this certificate; a status other
								// than 0 or 1 leaves checkCRL true, so the CRL is parsed again.
								break;
							}
						}
					} else {
						// A concurrent list, since several checks may add verdicts to the same
						// CRL's list at once.
						lstCertificats = new CopyOnWriteArrayList<>();
						cacheCRLCertificat.put(crlUrlHash, lstCertificats);
					}

					if (checkCRL) {
						X509CRL crl = getCRL(crlUrl);
						if (crl != null) {
							crlConsultee = true;
							if (crl.isRevoked(cert)) {
								certificatRevoked = true;
								lstCertificats.add(new CertificateStatus(cert, 0));
								logger.warn("Certificate revoked by CRL : " + crlUrl);
								// Once one CRL revokes the certificate, the remaining URLs are not
								// checked.
								break;
							} else {
								logger.info("Certificate not revoked by CRL : " + crlUrl);
								lstCertificats.add(new CertificateStatus(cert, 1));
							}
						}
					}
				} catch (Exception e) {
					logger.error("CRL checking failed ! ", e);
				}
			}
			// Example: a certificate lists two URLs, neither cached nor on disk, so nothing is
			// consulted and it is reported as revoked; if one CRL parses and does not list it, the
			// result is not revoked.
			if (!crlConsultee && !lstCrlUrls.isEmpty()) {
				logger.warn("No CRL available : certificate considered as revoked");
				certificatRevoked = true;
			}
		} catch (Exception e) {
			logger.error("Checking certificate revocation failed ! ", e);
		}

		return certificatRevoked;
	}

	/**
	 * Get the CRL Distribution Points
	 * 
	 * @param cert
	 * @return
	 * @throws Exception
	 */
	private List<String> getCRLDistributionPoints(X509Certificate cert) throws Exception {
		// The extension value comes back wrapped in a DER OCTET STRING, so it is decoded twice:
		// first the wrapper, then the CRLDistPoint sequence inside it.
		byte[] crlDistributionPointDerEncodedArray = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		
		if(crlDistributionPointDerEncodedArray == null) {
			return new ArrayList<String>();
		}
		
		ASN1InputStream oAsnInStream = new ASN1InputStream(new ByteArrayInputStream(crlDistributionPointDerEncodedArray));
		ASN1Primitive derObjCrlDP = oAsnInStream.readObject();
		DEROctetString dosCrlDP = (DEROctetString) derObjCrlDP;
		oAsnInStream.close();

		byte[] crldpExtOctets = dosCrlDP.getOctets();
		ASN1InputStream oAsnInStream2 = new ASN1InputStream(new ByteArrayInputStream(crldpExtOctets));
		ASN1Primitive derObj2 = oAsnInStream2.readObject();
		CRLDistPoint distPoint = CRLDistPoint.getInstance(derObj2);
		oAsnInStream2.close();

		List<String> crlUrls = new ArrayList<String>();
		// Only URI entries of fullName names are collected; relative names and other general name
		// types are skipped, and order and duplicates are kept.
		for (DistributionPoint dp : distPoint.getDistributionPoints()) {
			DistributionPointName dpn = dp.getDistributionPoint();
			// Look for URIs in fullName
			if (dpn != null) {
				if (dpn.getType() == DistributionPointName.FULL_NAME) {
					GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
					// Look for an URI
					for (int j = 0; j < genNames.length; j++) {
						if (genNames[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
							String url = ASN1IA5String.getInstance(genNames[j].getName()).getString();
							crlUrls.add(url);
						}
					}
				}
			}
		}

		for (String url : crlUrls) {
			logger.info("CRL Distribution point URL : " + url);
		}
		return crlUrls;
	}

	/**
	 * Download CRL from LDAP
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private X509CRL downloadCRLFromLDAP(final String url) throws Exception {
		// Fetches and parses the CRL in memory on a single-thread executor, waiting at most 5
		// seconds. A timeout or task failure is rethrown, and shutdownNow in finally interrupts
		// the worker in every case.
		logger.info("Downloading CRL from LDAP  : " + url);
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Callable<X509CRL> task = new Callable<X509CRL>() {

			@Override
			public X509CRL call() throws Exception {
				Map<String, String> env = new Hashtable<String, String>();
				env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
				env.put(Context.PROVIDER_URL, url);

				DirContext ctx = new InitialDirContext((Hashtable<?, ?>) env);

				Attributes avals = ctx.getAttributes("");
				Attribute aval = avals.get("certificateRevocationList;binary");

				byte[] val = (byte[]) aval.get();
				if ((val == null) || (val.length == 0)) {
					// No CRL downloaded
					return null;
				} else {
					InputStream inStream = new ByteArrayInputStream(val);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					X509CRL x509crl = (X509CRL) cf.generateCRL(inStream);
					inStream.close();

					return x509crl;
				}
			}
		};
		
		Future<X509CRL> future = executor.submit(task);
		try {
			return future.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw e;
		} finally {
			executor.shutdownNow();
		}
	}

	/**
	 * Registers the point that the constructor then adds again; the set keeps a single copy. No
	 * timer is scheduled here.
	 */
	public static void main(String[] args) {
		addDistributionPoint("http://igc-sante.esante.gouv.fr/CRL/ACI-FO-PP.crl");
		new CertificateTools();
	}

}
