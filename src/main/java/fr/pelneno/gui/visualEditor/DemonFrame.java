/*
 * Builds and shows the daemon's main window from the constructor and refreshes the status label
 * every second from DemonMain.getStatus. Its setters post the last function and error to the Swing
 * event thread. listerLecteurs gathers reader names from the PSS resource tables and the last
 * PC/SC scan, applies the saved or current choices to DemonMain, and fills two combo boxes.
 * Choosing a reader in either box pushes it to DemonMain and saves the configuration, except while
 * the boxes are being refilled, which the chargementLecteurs flag suppresses.
 */
package fr.pelneno.gui.visualEditor;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.DemonMain;
import fr.pelneno.utils.TaskScanPCSC;

import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fenêtre principale du démon : version, numéro de série, serveur, statut, dernière fonction et erreur, choix des lecteurs
 */
public class DemonFrame extends JFrame {

    private static final long serialVersionUID = 1L;
    public static final Logger logger = LogManager.getLogger(DemonFrame.class);

    private final JLabel lblStatut = new JLabel();
    private final JLabel lblFonction = new JLabel("-");
    private final JLabel lblErreur = new JLabel("-");
    private final JComboBox<String> cbLecteurCPS = new JComboBox<>();
    private final JComboBox<String> cbLecteurVitale = new JComboBox<>();
    /**
     * This two-column grid holds the reader rows. It starts hidden, and only listerLecteurs fills
     * and shows it.
     */
    private final JPanel panelLecteurs = new JPanel(new GridLayout(0, 2, 5, 5));
    /**
     * Set to true while remplir rebuilds the boxes, so the action events fired by removeAllItems,
     * addItem and setSelectedItem are not taken as user choices.
     */
    private boolean chargementLecteurs = false;

    public DemonFrame(DemonMain demonMain, boolean useProgramDataConfigFile, boolean saveIntoProgramData) {
        super("Lecteur de cartes Sesam-Vitale");
        // The window's close button is ignored, so only code can hide or dispose the frame.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        JPanel panelInfos = new JPanel(new GridLayout(0, 2, 5, 5));
        panelInfos.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        ajouterLigne(panelInfos, "Version :", new JLabel(DemonMain.CONST_DAEMON_VERSION));
        ajouterLigne(panelInfos, "Numéro de série :", new JLabel(DaemonConfiguration.serialNumber));
        ajouterLigne(panelInfos, "Serveur :", new JLabel(DaemonConfiguration.configurationHostname + ":" + DaemonConfiguration.portServeur));
        ajouterLigne(panelInfos, "Statut :", lblStatut);
        ajouterLigne(panelInfos, "Dernière fonction :", lblFonction);
        ajouterLigne(panelInfos, "Erreur :", lblErreur);
        panelLecteurs.setBorder(BorderFactory.createTitledBorder("Lecteurs"));
        panelLecteurs.setVisible(false);

        JPanel panel = new JPanel();
        panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));
        panel.add(panelInfos);
        panel.add(panelLecteurs);
        add(panel);

        // Both boxes share choisirLecteur and differ only in which DemonMain setter receives the
        // chosen name.
        cbLecteurCPS.addActionListener(e -> choisirLecteur(cbLecteurCPS, DemonMain::setRessourceLecteurCPS));
        cbLecteurVitale.addActionListener(e -> choisirLecteur(cbLecteurVitale, DemonMain::setRessourceLecteurVitale));

        afficherStatut();
        // The Swing Timer fires on the event thread every 1000 ms, so afficherStatut can update
        // the label directly. The timer is not kept in a field.
        new Timer(1000, e -> afficherStatut()).start();
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void ajouterLigne(JPanel panel, String libelle, JLabel valeur) {
        panel.add(new JLabel(libelle));
        panel.add(valeur);
    }

    private void afficherStatut() {
        // Shows the DESCRIPTION entry of the status map. A missing entry gives null, which the
        // label shows as empty.
        lblStatut.setText(DemonMain.getStatus().get("DESCRIPTION"));
    }

    public void setFonctionExecutee(String fonction) {
        // The update is posted with invokeLater so that callers on worker or socket threads never
        // touch the label off the event thread.
        SwingUtilities.invokeLater(() -> lblFonction.setText(fonction));
    }

    public void setErreur(int erreur) {
        SwingUtilities.invokeLater(() -> lblErreur.setText(Integer.toString(erreur)));
    }

    /**
     * Liste les lecteurs PSS (tables galss) et PC/SC (dernier scan, ou nouveau scan si demandé),
     * présélectionnés depuis lecteurs.properties
     */
    public void listerLecteurs(boolean scanPCSC) {
        // A requested scan runs synchronously on the calling thread, so the shared list is
        // refreshed before it is read below.
        if (scanPCSC)
            new TaskScanPCSC().run();
        List<String> lecteurs = new ArrayList<>();
        // The empty first entry lets a box show no reader at all.
        lecteurs.add("");
        // Indices 1 to 14 are scanned on both axes, and index 0 is skipped. A slot is listed when
        // either table has text there; for example, a non-empty ressourcePS[2][3] adds the
        // CANAL:2/LECTEUR:3 entry.
        for (int i = 1; i < 15; i++) {
            for (int j = 1; j < 15; j++) {
                if (!DemonMain.ressourcePS[i][j].isEmpty() || !DemonMain.ressourceLecteur[i][j].isEmpty())
                    lecteurs.add("Lecteur PSS bi-fente [CANAL:" + i + "/LECTEUR:" + j + "]");
            }
        }
        lecteurs.addAll(TaskScanPCSC.getLstLecteursPCSC());

        Properties props = new Properties();
        // If the file is missing or unreadable, props stays empty and the getProperty defaults
        // fall back to the readers DemonMain already holds.
        File ficLecteurs = new File(DaemonConfiguration.repertoireFichierConfigurationUtilisable, "lecteurs.properties");
        if (ficLecteurs.exists()) {
            try (FileInputStream fis = new FileInputStream(ficLecteurs)) {
                props.load(fis);
            } catch (Exception e) {
                logger.warn("Impossible de lire le fichier lecteurs.properties", e);
            }
        }
        String lecteurCPS = props.getProperty("lecteurCPS", DemonMain.getRessourceLecteurCPS(false));
        String lecteurVitale = props.getProperty("lecteurVitale", DemonMain.getRessourceLecteurVitale(false));
        // The chosen values are pushed to DemonMain before the boxes are filled, so the model
        // matches what the boxes will show.
        DemonMain.setRessourceLecteurCPS(lecteurCPS);
        DemonMain.setRessourceLecteurVitale(lecteurVitale);

        // The flag brackets both fills, so choisirLecteur ignores the events they fire and does
        // not save the configuration in the middle of a reload.
        chargementLecteurs = true;
        remplir(cbLecteurCPS, lecteurs, lecteurCPS);
        remplir(cbLecteurVitale, lecteurs, lecteurVitale);
        chargementLecteurs = false;

        // The labels, boxes and Rafraîchir button are added only on the first call. Later calls
        // reuse them and just refill the boxes.
        if (panelLecteurs.getComponentCount() == 0) {
            panelLecteurs.add(new JLabel("Lecteur CPS :"));
            panelLecteurs.add(cbLecteurCPS);
            panelLecteurs.add(new JLabel("Lecteur Vitale :"));
            panelLecteurs.add(cbLecteurVitale);
            JButton btnRafraichir = new JButton("Rafraîchir");
            // Rafraîchir forces a new PC/SC scan before the list is rebuilt.
            btnRafraichir.addActionListener(e -> listerLecteurs(true));
            panelLecteurs.add(btnRafraichir);
        }
        panelLecteurs.setVisible(true);
        pack();
    }

    private void remplir(JComboBox<String> combo, List<String> lecteurs, String selection) {
        combo.removeAllItems();
        lecteurs.forEach(combo::addItem);
        // A saved reader missing from the current list is appended so that it stays selected; for
        // example, an unplugged PC/SC reader still shows as the choice.
        if (!lecteurs.contains(selection))
            combo.addItem(selection);
        combo.setSelectedItem(selection);
    }

    private void choisirLecteur(JComboBox<String> combo, Consumer<String> setter) {
        // Skips the events raised during a reload and the null selection seen while a box is
        // emptied.
        if (chargementLecteurs || combo.getSelectedItem() == null)
            return;
        setter.accept((String) combo.getSelectedItem());
        try {
            // Every user change is saved at once. A save failure is only logged, and the new
            // reader stays set in DemonMain.
            DaemonConfiguration.SaveConfiguration();
        } catch (Exception e) {
            logger.error("Impossible d'enregistrer la configuration", e);
        }
    }
}
