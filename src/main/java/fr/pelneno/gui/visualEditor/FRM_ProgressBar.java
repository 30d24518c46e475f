package fr.pelneno.gui.visualEditor;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Fenêtre de progression affichée pendant un traitement
 */
public class FRM_ProgressBar extends JFrame {

    private static final long serialVersionUID = 1L;

    private final JProgressBar progressBar = new JProgressBar();

    public FRM_ProgressBar() {
        super("Lecteur de cartes");
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        progressBar.setStringPainted(true);
        progressBar.setString("Traitement en cours...");
        add(progressBar);
        setSize(350, 70);
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
    }

    /**
     * Passe la barre en mode indéterminé (ou non) et affiche la fenêtre
     */
    public void setIndeterminatedMode(boolean indetermine) {
        progressBar.setIndeterminate(indetermine);
        setVisible(true);
    }
}
