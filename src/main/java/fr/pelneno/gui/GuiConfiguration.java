package fr.pelneno.gui;

/**
 * Configuration de l'interface graphique ; le démon ne fait que la construire
 */
public class GuiConfiguration {
}
