package fr.pelneno.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mise à jour du fichier sesam.ini désigné par le socle (clé sesam.ini) : mode CAS et carte virtuelle
 */
public class CartesVirtuelles {

    public static final Logger logger = LogManager.getLogger(CartesVirtuelles.class);

    private final Properties socle;

    public CartesVirtuelles(Properties socle) {
        this.socle = socle;
    }

    /**
     * @return 0 si le mode CAS est écrit, sinon une valeur non nulle
     */
    public int update_sesam_ini_modeCAS(boolean modeCAS) {
        return ecrireValeur("GENERAL", "ModeCAS", modeCAS ? "1" : "0");
    }

    /**
     * Enregistre la carte virtuelle transmise
     */
    public int setCarteVirtuelle(String carte) {
        return ecrireValeur("CARTE_VIRTUELLE", "Carte", carte);
    }

    /**
     * Supprime la carte virtuelle
     */
    public int deleteCarteVirtuelle() {
        return ecrireValeur("CARTE_VIRTUELLE", "Carte", null);
    }

    /**
     * Ecrit (ou retire si valeur est null) la clé de la section, les autres lignes sont conservées
     */
    private int ecrireValeur(String section, String cle, String valeur) {
        try {
            File sesamIni = new File(socle.getProperty("sesam.ini"));
            List<String> lignes = new ArrayList<>(Files.readAllLines(sesamIni.toPath(), StandardCharsets.ISO_8859_1));
            int debut = -1;
            int fin = lignes.size();
            for (int i = 0; i < lignes.size(); i++) {
                String ligne = lignes.get(i).trim();
                if (ligne.startsWith("[")) {
                    if (debut >= 0) {
                        fin = i;
                        break;
                    }
                    if (ligne.equalsIgnoreCase("[" + section + "]"))
                        debut = i;
                }
            }
            if (debut < 0) {
                lignes.add("[" + section + "]");
                debut = lignes.size() - 1;
                fin = lignes.size();
            }
            for (int i = fin - 1; i > debut; i--) {
                String ligne = lignes.get(i).trim();
                if (ligne.contains("=") && ligne.substring(0, ligne.indexOf('=')).trim().equalsIgnoreCase(cle)) {
                    lignes.remove(i);
                    fin--;
                }
            }
            if (valeur != null)
                lignes.add(fin, cle + "=" + valeur);
            Files.write(sesamIni.toPath(), lignes, StandardCharsets.ISO_8859_1);
            return 0;
        } catch (Exception e) {
            logger.error("Impossible de mettre à jour le fichier sesam.ini", e);
            return 1;
        }
    }
}
