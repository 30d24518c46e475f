/*
 * Reads an INI file into a map from section name to key/value map, which get then queries. load
 * trims each line, opens or reuses a section on a bracketed header and records key=value lines
 * under the current section; get returns null when either the section or the key is missing.
 */
package fr.pelneno.utils.ini;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Lecture d'un fichier ini : [section], cle=valeur, commentaires ';'
 */
public class IniUtils {

    private final Map<String, Map<String, String>> sections = new HashMap<>();

    public void load(String fichier) throws IOException {
        sections.clear();
        // Starts as null, so key=value lines that come before the first header are dropped.
        Map<String, String> section = null;
        for (String ligne : Files.readAllLines(Paths.get(fichier), StandardCharsets.ISO_8859_1)) {
            ligne = ligne.trim();
            if (ligne.startsWith("[") && ligne.endsWith("]")) {
                section = sections.computeIfAbsent(ligne.substring(1, ligne.length() - 1).trim(), k -> new HashMap<>());
            } else if (section != null && !ligne.startsWith(";") && ligne.contains("=")) {
                // Splitting on the first '=' keeps any later ones in the value: "url=a=b" gives
                // key "url" and value "a=b".
                int pos = ligne.indexOf('=');
                section.put(ligne.substring(0, pos).trim(), ligne.substring(pos + 1).trim());
            }
        }
    }

    /**
     * @return la valeur, ou null si la section ou la clé est absente
     */
    public String get(String section, String cle) {
        Map<String, String> valeurs = sections.get(section);
        return valeurs == null ? null : valeurs.get(cle);
    }
}
