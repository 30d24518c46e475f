/*
 * Starts and runs a card-reader daemon. main picks a log4j2 configuration, handles the
 * command-line options and then builds a DemonMain, whose constructor runs the startup steps in
 * order: version, splash screen, environment, configuration, reader resource tables from galss.ini
 * and pcsc.xml, background timers, optional web servers and GUI frames. It then loops on a server
 * connection, over WebSocket or socket, until shutdown. Static fields hold the configuration and
 * the selected reader names, which other classes read through the static getters. The constructor
 * ends the process with System.exit(0) unless a non-Exception Throwable escapes.
 */
package fr.pelneno;

import fr.pelneno.cardreader.client.CardReaderActivity;
import fr.pelneno.cardreader.client.websocket.WebSocketClientEndpoint;
import fr.pelneno.cardreader.tools.DaemonTools;
import fr.pelneno.crypto.CertificateTools;
import fr.pelneno.fse.tools.fsv.library.FsvWrapper;
import fr.pelneno.gui.DaemonGuiTools;
import fr.pelneno.gui.GuiConfiguration;
import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.gui.visualEditor.FRM_ProgressBar;
import fr.pelneno.gui.windowBuilder.FRM_BusyFrame;
import fr.pelneno.socket.ConnexionSocket_Demon;
import jnasmartcardio.Smartcardio;
import fr.pelneno.utils.TaskScanPCSC;
import fr.pelneno.utils.ini.IniUtils;
import fr.pelneno.webserver.ListeningThread_WS;
import fr.pelneno.webserver.TomcatTools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.awt.Window;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.cef.CefApp;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DemonMain {

	/**
	 * Shared by all instances and created by whichever constructor runs first; static methods that
	 * log in their catch blocks need a constructor to have run before them.
	 */
	static public Logger logger = null;
	/**
	 * Default value; getDaemonVersion overwrites it when version.properties supplies a non-empty
	 * version.
	 */
	static public String CONST_DAEMON_VERSION = "3.35";
	/**
	 * Ends with the separator, so file names are appended directly, as in CONST_APP_PATH +
	 * "socle.properties".
	 */
	public final String CONST_APP_PATH = System.getProperty("user.dir") + System.getProperty("file.separator");
	/**
	 * When true, the look-and-feel is left unchanged and no DemonFrame is built, so DaemonGuiTools
	 * receives a null frame.
	 */
	public static boolean modeService = false;
	public static DaemonConfiguration configuration = null;
	public static CefApp cefApp = null;
	private SplashScreen splash = null;
	private Graphics2D splashG2D = null;
	DemonMain demonMainObj = null;
	/**
	 * Polled by both connection loops; setShutdown(true) stops the loop only after its current
	 * pass finishes.
	 */
	private boolean shutdown = false;
	private boolean daemonClient_startup = true;
	/**
	 * Values compared with configuration.modeLecteur; only CONST_MODE_LECTEUR_SPECIFIE changes
	 * startup, where DemonFrame lists the readers.
	 */
	public static final int CONST_MODE_LECTEUR_STANDARD = 0;
	public static final int CONST_MODE_LECTEUR_PCSC_DOUBLE = 1;
	public static final int CONST_MODE_LECTEUR_SPECIFIE = 2;
	public void setShutdown(boolean value) { shutdown = value; }
	public boolean getShutdown() { return shutdown; }

	/**
	 * Raw reader names chosen for each card type; empty until set. The getters below may translate
	 * them into an API resource name.
	 */
	private static String ressourceLecteurCPS = "";
	private static String ressourceLecteurVitale = "";
	public static String evpUrl = "https://www.evp-service.example/sparamV2/";

	public ConnexionSocket_Demon sckDemon = null;
	/**
	 * Both flags pass unchanged to ListeningThread_WS and DemonFrame.
	 */
	private boolean useProgramDataConfigFile = false;
	private boolean saveIntoProgramData = false;

	public DemonMain() {
		if (logger == null)
			logger = LogManager.getLogger(DemonMain.class);
	}

	/**
	 * Logs the runtime environment, forces the French default locale and registers the PC/SC
	 * provider before any reader is used. It then deletes leftover JVM crash logs (hs_err_pid*)
	 * from the application folder.
	 */
	private void loadConfiguration() throws Exception {

		logger.info("VERSION : " + CONST_DAEMON_VERSION);
		logger.info("JAVA    : " + java.lang.System.getProperty("java.version"));
		logger.info("RUNTIME : " + java.lang.System.getProperty("java.runtime.name"));
		logger.info("OS      : " + java.lang.System.getProperty("os.name"));
		logger.info("OS ARCH : " + java.lang.System.getProperty("os.arch"));
		logger.info("ARCH    : " + java.lang.System.getProperty("sun.arch.data.model") + " bits");

		Locale.setDefault(Locale.FRANCE);

		// Security.addProvider appends the provider at the lowest priority, so providers already
		// registered keep precedence in lookups that do not name a provider.
		Security.addProvider(new Smartcardio());

		GuiConfiguration gc = new GuiConfiguration();
		/**
		 * SUPPRESSION DES FICHIERS hs_err_pid
		 */
		try {
			// listFiles returns null when the folder cannot be read; that failure, like any failed
			// delete, only logs the warning below and startup continues.
			File[] ficHS = new File(CONST_APP_PATH + ".").listFiles();
			for (int i = 0; i < ficHS.length; i++) {
				if (ficHS[i].isFile() && ficHS[i].getName().toLowerCase().startsWith("hs_err_pid")) {
					ficHS[i].delete();
				}
			}
		} catch (Exception e) {
			logger.warn("Impossible de supprimer les fichier hs_err_pid !\n", e);
		}
	}

	/**
	 * Creates the splash Graphics2D on the first call. Any exception is swallowed, so calls made
	 * without a splash, or after it has closed, do nothing visible.
	 */
	public void renderSplashFrame(String loadingString) {
		try {
			if ((splashG2D == null) && (splash != null))
				splashG2D = splash.createGraphics();
			if (splashG2D != null) {
				splashG2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				// With the Clear composite, fillRect erases to transparent. Band 30..480 ×
				// 320..370 contains the status baseline at y=350, and band 10..40 contains the
				// version at y=20, so each new message replaces the old one.
				splashG2D.setComposite(AlphaComposite.Clear);
				splashG2D.fillRect(30, 320, 450, 50);
				splashG2D.fillRect(30, 10, 450, 30);
				// Restores normal painting after the clear so the text below is actually drawn.
				splashG2D.setPaintMode();
				splashG2D.setColor(new Color(0x00, 0x9F, 0xCB));
				splashG2D.setFont(new Font("Tahoma", Font.BOLD, 12));
				splashG2D.drawString(loadingString, 30, 350);
				splashG2D.setFont(new Font("Tahoma", Font.BOLD, 10));
				splashG2D.drawString("Version " + CONST_DAEMON_VERSION, 400, 20);
				splash.update();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Démarre le lecteur de cartes et boucle sur la connexion au serveur
	 */

	public DemonMain(String[] args, String specifiedConfigurationFile) {
		// Either constructor may run first, so each creates the logger if it is still missing.
		if (logger == null)
			logger = LogManager.getLogger(DemonMain.class);
		ListeningThread_WS threadWebServer = null;
		String actionToDo = "";
		boolean crash = false;

		logger.info("Programme de gestion du lecteur de carte ");

		// Runs before the splash and logs so that both show the version read from the resource.
		getDaemonVersion();
		manageSplashScreen(args);

		try {
			// The same step label feeds the log and the splash text, so the fatal log can be read
			// against the last step shown.
			actionToDo = "Chargement de la configuration";
			logger.info(actionToDo);
			renderSplashFrame("Démarrage du lecteur de cartes : " + actionToDo);
			loadConfiguration();

			actionToDo = "Initialisation des services";
			logger.info(actionToDo);
			renderSplashFrame("Démarrage du lecteur de cartes : " + actionToDo);
			demonMainObj = this;

			// The system look-and-feel is applied only for OS type 1 outside service mode; a
			// failure is logged and startup goes on.
			int OSType = DaemonTools.getOSType();
			if (OSType == 1 && (!modeService)) {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) {
					logger.error("", e);
				}
			}
			DaemonConfiguration.checkLibraries();

			// The configuration must exist before generateJsDaemonId, which reads serialNumber,
			// and before the Tomcat and client sections, which read its fields.
			configuration = new DaemonConfiguration(this, specifiedConfigurationFile);
			generateJsDaemonId();
			String galssIni = DaemonConfiguration.getGalssIniFile();
			// Fills the reader resource tables and mapPCSC before the scan timer starts.
			readGalss(galssIni);
			/**
			 * lancement du timer de scan des lecteurs
			 */
			Timer timerScanPCSC = new Timer(true);
			// Daemon timers do not keep the JVM alive. The PC/SC scan runs immediately and then
			// every 1000 ms; the CRL task runs immediately and then every 3600000 ms, that is
			// hourly.
			timerScanPCSC.schedule(new TaskScanPCSC(), 0, 1000);

			/**
			 * lancement du timer de téléchargement de la CRL
			 */
			Timer timerCRLDownload = new Timer(true);
			timerCRLDownload.schedule(new CertificateTools(), 0, 3600000);

			// Tomcat
			if (configuration.tomcat_startup) {
				renderSplashFrame("Démarrage du lecteur de cartes : initialisation du service web Tomcat");
				// The multi-mode file is written only when multiMode is on and a port upper bound
				// above zero is configured.
				if (configuration.multiMode && configuration.tomcatPortMax > 0) {
					configuration.creationFichierMultiMode(configuration.tomcatPort);
				}
				TomcatTools tomcatTools = new TomcatTools(configuration.tomcatPort);
				tomcatTools.tomcat.start();
			}

			if (configuration.webServer_startup) {
				renderSplashFrame("Démarrage du lecteur de cartes : initialisation du service web");
				threadWebServer = new ListeningThread_WS(configuration.webServerPort, this, useProgramDataConfigFile, saveIntoProgramData);
			}

			if (daemonClient_startup) {

				DemonFrame demonFrame = null;
				FRM_ProgressBar progressBarFrame = null;
				FRM_BusyFrame busyFrame = null;

				renderSplashFrame("Démarrage du lecteur de cartes : initialisation des API Sesam Vitale");
				logger.info("Initialize API Socle From File : socle.properties");
				// The socle must be initialised before any GUI or connection object is built; it
				// is released after the loops and again in finally.
				FsvWrapper.initializeSocleFromFile(new File(CONST_APP_PATH + "socle.properties"));

				// Init GUI
				if (!modeService) {
					demonFrame = new DemonFrame(this, useProgramDataConfigFile, saveIntoProgramData);
				}

				// The progress and busy frames are built even in service mode; only DemonFrame
				// depends on modeService.
				progressBarFrame = new FRM_ProgressBar();

				busyFrame = new FRM_BusyFrame();
				if (!modeService) {
					// demonFrame is non-null here because the enclosing guard matches the one that
					// built it.
					if (configuration.modeLecteur == CONST_MODE_LECTEUR_SPECIFIE) {
						demonFrame.listerLecteurs(false);
					}
				}
				try {
					if (splash != null) {
						// The splash closes only once the GUI objects exist; later
						// renderSplashFrame calls are absorbed by its catch.
						splash.close();
					}
				} catch (Exception e) {
				}

				// Starting at true makes the first socket pass resolve the server address.
				boolean determineAdresseServeur = true;
				if (configuration.protocol.equalsIgnoreCase("WEBSOCKET")) {
					boolean logError = true;
					// Each pass builds fresh GUI tools and a fresh endpoint, connects, then blocks
					// in waitForStartConnexion. On failure it waits 5 s, and only the first
					// failure of a streak is logged; a successful connect re-arms logging for the
					// next outage.
					while (!shutdown && CardReaderActivity.getStartConnexion()) {
						DaemonGuiTools daemonGuiTools = new DaemonGuiTools(this, demonFrame, progressBarFrame, busyFrame, configuration.showPbar);
						String uriString = configuration.configurationHostname;
						try {
							WebSocketClientEndpoint clientEndpoint = new WebSocketClientEndpoint(daemonGuiTools);
							clientEndpoint.connect(uriString);
							logError = true;
							CardReaderActivity.waitForStartConnexion();
						} catch (Exception e) {
							Thread.sleep(5000);
							if (logError) {
								logger.error("Impossible de se connecter au serveur FSE : " + uriString);
								logger.error("Erreur : ", e);
								logError = false;
							}
						}
					}
				} else {
					// The address is resolved again when it is null or after the previous pass
					// reported generalException. The pause is 1000 ms without an address and 100
					// ms with one, which limits retry speed.
					while (!shutdown) {
						if (configuration.adresseServeur == null || determineAdresseServeur) {
							DaemonConfiguration.setAdresseIP();
							determineAdresseServeur = false;
						}
						DaemonGuiTools daemonGuiTools = new DaemonGuiTools(this, demonFrame, progressBarFrame, busyFrame, configuration.showPbar);
						ConnexionSocket_Demon cd = new ConnexionSocket_Demon(configuration.adresseServeur, configuration.portServeur, configuration.cryptage, configuration.modeECF, daemonGuiTools);
						if (cd.generalException) {
							determineAdresseServeur = true;
						}
						if (configuration.adresseServeur == null) {
							Thread.sleep(1000);
						} else {
							Thread.sleep(100);
						}
					} // while
				}

				try {
					// Exceptions on close are ignored here and in finally, so the exit path is
					// never blocked.
					FsvWrapper.close();
				} catch (Exception e1) {
				}

			} // Fin si daemon client

		} catch (Exception e) {
			// An ordinary Exception is logged and shown in a dialog, and the flow then reaches
			// System.exit(0).
			logger.fatal("Impossible de démarrer le programme d'accès au lecteur Sesam vitale", e);
			JOptionPane.showMessageDialog(null, "Impossible de démarrer le programme d'accès au lecteur Sesam-vitale\nMessage système : " + e.getMessage(), "ERREUR", JOptionPane.ERROR_MESSAGE);
		} catch (Throwable t) {
			// Errors and other Throwables set crash, which skips System.exit, and are rethrown out
			// of the constructor.
			crash = true;
			logger.fatal("Erreur dans la librairie native: ", t);
			throw t;
		} finally {
			try {
				FsvWrapper.close();
			} catch (Exception e1) {
			}
		}
		if (!crash) {
			System.exit(0);
		}
	}

	/**
	 * Writes htdocs/daemonId.js with two JavaScript functions returning the serial number and the
	 * version. mkdir creates only that one folder level. Any failure is logged and startup
	 * continues.
	 */
	private void generateJsDaemonId() {
		try {
			File fic = new File(CONST_APP_PATH + "htdocs");
			if (!fic.exists()) {
				fic.mkdir();
			}
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(CONST_APP_PATH + "htdocs/daemonId.js")));
			out.write("function getDaemonSerialNumber(){return \"" + configuration.serialNumber + "\";}\n");
			out.write("function getDaemonVersion() {return \"" + CONST_DAEMON_VERSION + "\";}");
			out.flush();
			out.close();
		} catch (Exception e) {
			logger.error("Impossible de générer le script identifiant le lecteur de cartes", e);
		}
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {

		/**
		 * on demande l'initialisation de AWT
		 */
		new JFrame();
		// Must run before the UIManager settings and before the constructor, so the smartcardio
		// library property is set before any reader access.
		initComposantsMac();

		// French button labels for every JOptionPane dialog shown later.
		UIManager.put("OptionPane.cancelButtonText", "Annuler");
		UIManager.put("OptionPane.noButtonText", "Non");
		UIManager.put("OptionPane.okButtonText", "OK");
		UIManager.put("OptionPane.yesButtonText", "Oui");

		String appPath = System.getProperty("user.dir") + System.getProperty("file.separator");

		try {
			// The shared configuration path is tried first, then logs/log4j2.xml under the
			// application folder; without either file, log4j2 keeps its default configuration.
			File configFileL4JA = new File(DaemonConfiguration.CONST_CONFIGURATION_PATH + "/Lecteur/log4j2.xml");
			File configFileL4JB = new File(appPath + "logs/log4j2.xml");

			System.out.println("Initialisation de log4j2");
			System.out.println("Scan folder : " + configFileL4JA.getAbsolutePath());
			System.out.println("Scan folder : " + configFileL4JB.getAbsolutePath());

			if (configFileL4JA.exists()) {
				Configurator.initialize(null, configFileL4JA.getAbsolutePath());
			} else if (configFileL4JB.exists()) {
				Configurator.initialize(null, configFileL4JB.getAbsolutePath());
			} else {
				// default
				System.out.println("Fichier log4j2 non trouvé - Utilisation de la configuration par défaut");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String specifiedConfigurationFile = null;
		// Option prefixes match case-insensitively. substring(15) skips the 15 characters of
		// "-networkconfig=", which updates lecteurSV.xml and exits at once. substring(12) skips
		// "-configfile=", so "-configFile=/x/a.xml" yields "/x/a.xml"; it is kept only if that
		// file exists, and the last valid one wins.
		for (int i = 0; i < args.length; i++) {
			if (args[i].toLowerCase().startsWith("-networkconfig=")) {
				String ficConfig = appPath + "lecteurSV.xml";
				String value = args[i].substring(15);
				InstallTools it = new InstallTools();
				it.updateNetworkConfiguration(ficConfig, value);
				System.exit(0);
				break;
			} else {
				if (args[i].toLowerCase().startsWith("-configfile=")) {
					String ficConfig = args[i].substring(12);
					if (ficConfig != null && (!ficConfig.isEmpty()) && (new File(ficConfig).exists())) {
						specifiedConfigurationFile = ficConfig;
					}
				}
			}
		}

		// The constructor runs the whole daemon and exits the process itself.
		new DemonMain(args, specifiedConfigurationFile);
	}

	/**
	 * For OS type 2 only: shows an empty popup menu on an undecorated utility frame and points the
	 * JDK smartcardio property at the system PC/SC library.
	 */
	private static void initComposantsMac() {
		if (DaemonTools.getOSType() == 2) {
			PopupMenu menuAwt = new PopupMenu("");
			Frame framePopup = new Frame("");
			framePopup.setUndecorated(true);
			framePopup.setType(Window.Type.UTILITY);
			framePopup.add(menuAwt);
			framePopup.setVisible(true);
			menuAwt.show(framePopup, 0, 0);
			System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
		}
	}

	/**
	 * Maps the activity status code to a label; any code other than 1, 2 or 3 keeps "N/R".
	 * Example: status 2 gives VALUE "2" and DESCRIPTION "CONNECTED".
	 */
	public static Map<String, String> getStatus() {
		Map<String, String> output = new HashMap<String, String>();
		int status = CardReaderActivity.getStatus();
		String description = "N/R";
		switch (status) {
		case 1: {
			description = "DISCONNECTED";
			break;
		}
		case 2: {
			description = "CONNECTED";
			break;
		}
		case 3: {
			description = "BUSY";
			break;
		}
		}
		output.put("VALUE", Integer.toString(status));
		output.put("DESCRIPTION", description);
		return output;
	}

	public String getSerialNumber() {
		return configuration.serialNumber;
	}

	public String getPortXmlRpcServeur() {
		return Integer.toString(DaemonConfiguration.portServeurXmlRPC);
	}

	/**
	 * Returns an empty string until an address has been resolved.
	 */
	public String getIP() {
		if (DaemonConfiguration.adresseServeur != null) {
			return DaemonConfiguration.adresseServeur.getHostAddress();
		}
		return "";
	}

	public int getModeLecteur() {
		return configuration.modeLecteur;
	}

	/**
	 * Ressources lecteur indexées par [canal][pad] : ressourceLecteur pour le LAD 0, ressourcePS pour le LAD 1, ressourceVitale pour le LAD 2
	 */

	public static String[][] ressourceLecteur = new String[15][15];
	/**
	 * readGalss counts canals and pads from 1, so index 0 stays empty; a canal or pad number above
	 * 14 throws and ends the galss.ini read early.
	 */
	public static String[][] ressourcePS = new String[15][15];
	public static String[][] ressourceVitale = new String[15][15];
	/**
	 * Reader number to reader name, from pcsc.xml; readGalss replaces it with a new map on each
	 * call.
	 */
	public Map<Integer, String> mapPCSC = new HashMap<Integer, String>();

	public static String getRessourceLecteurCPS(boolean getApiRessourceName) {
		return getRessourceLecteurCPS(getApiRessourceName, false);
	}

	/**
	 * Only an API-name request for a "Lecteur PSS bi-fente" name is translated. The canal lies
	 * between "CANAL:" and the first "/", the reader between "LECTEUR:" and the first "]".
	 * Example: "Lecteur PSS bi-fente [CANAL:1/LECTEUR:2]" returns ressourcePS[1][2]. Any parse or
	 * index failure returns the raw name.
	 */
	public static String getRessourceLecteurCPS(boolean getApiRessourceName, boolean prefixForCrypto) {
		if (getApiRessourceName && ressourceLecteurCPS.startsWith("Lecteur PSS bi-fente")) {
			try {
				int noCanal = 1;
				int noLecteur = 1;
				int startCanal, endCanal;
				int startLecteur, endLecteur;
				startCanal = ressourceLecteurCPS.indexOf("CANAL:") + 6;
				endCanal = ressourceLecteurCPS.indexOf("/");
				startLecteur = ressourceLecteurCPS.indexOf("LECTEUR:") + 8;
				endLecteur = ressourceLecteurCPS.indexOf("]");
				noCanal = Integer.parseInt(ressourceLecteurCPS.substring(startCanal, endCanal));
				noLecteur = Integer.parseInt(ressourceLecteurCPS.substring(startLecteur, endLecteur));
				if (prefixForCrypto) {
					return "PSS Reader on " + ressourcePS[noCanal][noLecteur];
				}
				return ressourcePS[noCanal][noLecteur];
			} catch (Exception e) {
			}
		}
		return ressourceLecteurCPS;
	}

	public static void setRessourceLecteurCPS(String resLecteurCPS) {
		ressourceLecteurCPS = resLecteurCPS;
	}

	public static String getRessourceLecteurVitale(boolean getApiRessourceName) {
		return getRessourceLecteurVitale(getApiRessourceName, false);
	}

	/**
	 * Parses the same way as the CPS variant but returns the entry from ressourceLecteur, the LAD
	 * 0 table.
	 */
	public static String getRessourceLecteurVitale(boolean getApiRessourceName, boolean prefixForCrypto) {
		if (getApiRessourceName && ressourceLecteurVitale.startsWith("Lecteur PSS bi-fente")) {
			try {
				int noCanal = 1;
				int noLecteur = 1;
				int startCanal, endCanal;
				int startLecteur, endLecteur;
				startCanal = ressourceLecteurVitale.indexOf("CANAL:") + 6;
				endCanal = ressourceLecteurVitale.indexOf("/");
				startLecteur = ressourceLecteurVitale.indexOf("LECTEUR:") + 8;
				endLecteur = ressourceLecteurVitale.indexOf("]");
				noCanal = Integer.parseInt(ressourceLecteurVitale.substring(startCanal, endCanal));
				noLecteur = Integer.parseInt(ressourceLecteurVitale.substring(startLecteur, endLecteur));
				if (prefixForCrypto) {
					return "PSS Reader on " + ressourceLecteur[noCanal][noLecteur];
				}
				return ressourceLecteur[noCanal][noLecteur];
			} catch (Exception e) {
			}
		}
		return ressourceLecteurVitale;
	}

	public static void setRessourceLecteurVitale(String resLecteurVitale) {
		ressourceLecteurVitale = resLecteurVitale;
	}

	/**
	 * Lance la lecture du fichier galss.ini
	 */

	private void readGalss(String filenameGalss) {
		// Two independent phases. A galss.ini failure logs a warning and leaves the tables partly
		// or wholly empty; a pcsc.xml failure shows a dialog. Neither stops startup.
		try {
			logger.info("Lecture du fichier galss.ini");
			int PROTOCOLE_PSS = -1;
			int PROTOCOLE_PCSC = -1;
			mapPCSC = new HashMap<Integer, String>();

			int nbPad = 0;
			int nbLad = 0;
			int lad = 0;

			// Every cell is reset to "" so readers missing from the file read as empty strings,
			// not null.
			for (int i = 0; i < 15; i++) {
				for (int j = 0; j < 15; j++) {
					ressourceLecteur[i][j] = "";
					ressourcePS[i][j] = "";
					ressourceVitale[i][j] = "";
				}
			}

			IniUtils ini = new IniUtils();
			ini.load(filenameGalss);

			// Scans the sections PROTOCOLE0 to PROTOCOLE4. A later matching section overrides an
			// earlier one, and a name containing both markers counts as PCSC only.
			for (int i = 0; i < 5; i++) {
				String valueProtocole = ini.get("PROTOCOLE" + i, "NomLib");
				if (valueProtocole != null) {
					if (valueProtocole.toUpperCase().contains("PCSC")) {
						PROTOCOLE_PCSC = i;
					} else {
						if (valueProtocole.toUpperCase().contains("PSS")) {
							PROTOCOLE_PSS = i;
						}
					}
				}
			}

			// Nombre de canaux
			int nbCanaux = Integer.parseInt(ini.get("CONFIG", "NbCanaux"));

			// Walks the sections CANALi, CANALi.PADj and CANALi.PADj.LADk. Example: LAD=1 with
			// NomLAD=X in CANAL1.PAD2.LAD1 sets ressourcePS[1][2]=X. LAD values other than 0, 1
			// and 2 are ignored, and a missing numeric key aborts the phase.
			if (PROTOCOLE_PSS != -1) {
				for (int i = 1; i <= nbCanaux; i++) {
					nbPad = Integer.parseInt(ini.get("CANAL" + i, "NbPAD")); // Nombre de pad dans le canal i
					for (int j = 1; j <= nbPad; j++) {
						nbLad = Integer.parseInt(ini.get("CANAL" + i + ".PAD" + j, "NbLAD")); // Nombre de LAD du pad j dans le canal i
						for (int k = 1; k <= nbLad; k++) {
							lad = Integer.parseInt(ini.get("CANAL" + i + ".PAD" + j + ".LAD" + k, "LAD"));
							String nomLad = ini.get("CANAL" + i + ".PAD" + j + ".LAD" + k, "NomLAD");
							if (lad == 0) {
								ressourceLecteur[i][j] = nomLad;
							}
							if (lad == 1) {
								ressourcePS[i][j] = nomLad;
							}
							if (lad == 2) {
								ressourceVitale[i][j] = nomLad;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Impossible d'accéder au fichier galss.ini");
		}

		logger.info("Lecture du fichier pcsc.xml");

		try {
			// The relative path resolves against the working directory; if the file is absent,
			// mapPCSC simply stays empty.
			File ficPcscConfig = new File("pcsc.xml");
			if (ficPcscConfig.exists()) {
				SAXBuilder builder = new SAXBuilder();
				// aucune entité externe n'est chargée
				builder.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				Document docPcsc = builder.build(ficPcscConfig);
				List<Element> lstLecteursPcscElt = docPcsc.getRootElement().getChildren("lecteur");
				for (int i = 0; i < lstLecteursPcscElt.size(); i++) {
					Element lecPcscElt = lstLecteursPcscElt.get(i);
					// A missing or non-numeric num attribute ends the loop and shows the dialog.
					// Only positive numbers are stored, and a repeated number keeps the later
					// name.
					int numLecteur = Integer.parseInt(lecPcscElt.getAttributeValue("num"));
					String nomLecteur = lecPcscElt.getValue();
					if (numLecteur > 0) {
						mapPCSC.put(numLecteur, nomLecteur);
					}
				}
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Impossible d'accéder au fichier pcsc.xml\nou structure du fichier pcsc.xml incorrecte !", "ERREUR", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Turns a signed byte into 0..255; for example -16 becomes 240.
	 */
	public int Byte_Val(byte Octet) {
		int Calcul = Octet;
		if (Calcul < 0) {
			Calcul += 256;
		}
		return Calcul;
	}

	/**
	 * A missing resource or a missing version key throws inside the try; the error is logged and
	 * the current version is returned unchanged.
	 */
	public static String getDaemonVersion() {
		try {
			InputStream is = DemonMain.class.getResourceAsStream("/version.properties");
			Properties properties = new Properties();
			properties.load(is);
			is.close();
			String version = properties.getProperty("version");
			if (!version.isEmpty()) {
				CONST_DAEMON_VERSION = version;
			}
		} catch (Exception e) {
			logger.error("Impossible de récupérer la version du démon !", e);
		}
		return CONST_DAEMON_VERSION;
	}

	/**
	 * "-nosplash" in any position and any case suppresses the splash. Without a JVM splash image,
	 * splash stays null and renderSplashFrame draws nothing.
	 */
	private void manageSplashScreen(String[] args) {
		boolean launchSplash = true;
		/**
		 * vérification des arguments pour lancement ou non du splashScreen
		 */
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-nosplash")) {
				launchSplash = false;
			}
		}
		if (launchSplash) {
			splash = SplashScreen.getSplashScreen();
		} else {
			SplashScreen splashToClose = SplashScreen.getSplashScreen();
			if (splashToClose != null) {
				splashToClose.close();
			}
		}
	}

}
