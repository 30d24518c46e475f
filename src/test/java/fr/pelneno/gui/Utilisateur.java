/*
 * Plays the user for GUI tests. Each public action polls every showing window for up to ten
 * seconds, searching its component tree depth first for the first visible component that matches.
 * It then acts on that component on the event dispatch thread through invokeAndWait, so the change
 * has been applied when the call returns. The static block sets the option pane labels so that
 * buttons can be found by those texts.
 */
package fr.pelneno.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Joue l'utilisateur devant les fenêtres affichées (tests sous un affichage, Xvfb en CI)
 */
public class Utilisateur {

    static {
        // Textes des boutons, comme les fixe DemonMain.main
        UIManager.put("OptionPane.cancelButtonText", "Annuler");
        UIManager.put("OptionPane.noButtonText", "Non");
        UIManager.put("OptionPane.okButtonText", "OK");
        UIManager.put("OptionPane.yesButtonText", "Oui");
    }

    private static Component trouver(Predicate<Component> critere) throws Exception {
        // A ten-second deadline, polled every 100 ms, because a dialog opened by another thread
        // may not be showing yet when the test acts.
        long fin = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fin) {
            for (Window fenetre : Window.getWindows()) {
                // Windows that aren't showing are skipped, so a disposed or not yet visible dialog
                // is never searched.
                Component composant = fenetre.isShowing() ? chercher(fenetre, critere) : null;
                if (composant != null)
                    return composant;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Composant introuvable dans les fenêtres affichées");
    }

    private static Component chercher(Container conteneur, Predicate<Component> critere) {
        for (Component composant : conteneur.getComponents()) {
            // A component matches only while it is showing; the children of a hidden container are
            // still visited, but each fails its own isShowing test.
            if (composant.isShowing() && critere.test(composant))
                return composant;
            if (composant instanceof Container) {
                Component trouve = chercher((Container) composant, critere);
                if (trouve != null)
                    return trouve;
            }
        }
        return null;
    }

    public static void cliquer(String texte) throws Exception {
        // The cast holds because the predicate only accepts AbstractButton; the first button whose
        // text equals exactly the given label is clicked.
        AbstractButton bouton = (AbstractButton) trouver(c -> c instanceof AbstractButton && texte.equals(((AbstractButton) c).getText()));
        SwingUtilities.invokeAndWait(bouton::doClick);
    }

    public static void saisir(String texte) throws Exception {
        // The first editable text component in search order is filled, so with several fields only
        // that one gets the text.
        JTextComponent champ = (JTextComponent) trouver(c -> c instanceof JTextComponent && ((JTextComponent) c).isEditable());
        SwingUtilities.invokeAndWait(() -> champ.setText(texte));
    }

    public static void choisir(int index) throws Exception {
        // The first showing combo box is used; an index outside its items makes setSelectedIndex
        // throw on the event thread, which invokeAndWait reports as InvocationTargetException.
        JComboBox<?> liste = (JComboBox<?>) trouver(c -> c instanceof JComboBox);
        SwingUtilities.invokeAndWait(() -> liste.setSelectedIndex(index));
    }
}
