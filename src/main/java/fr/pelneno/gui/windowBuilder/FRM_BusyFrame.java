package fr.pelneno.gui.windowBuilder;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Petite fenêtre "traitement en cours" pendant un appel à la librairie Sesam-Vitale
 */
public class FRM_BusyFrame extends JWindow {

    private static final long serialVersionUID = 1L;

    public FRM_BusyFrame() {
        add(new JLabel("Traitement en cours...", SwingConstants.CENTER));
        setSize(220, 50);
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
    }
}
