package fr.pelneno.utils;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

/**
 * Fonctions utilitaires du démon
 */
public class Utilitaires {

    /**
     * Echappe un texte pour l'insérer dans du XML (null donne "")
     */
    public String xmlFormat(String texte) {
        if (texte == null)
            return "";
        return texte.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Ecrit une liste en json (les répertoires sont créés)
     */
    public static void writeListToJson(List<?> liste, Type type, String chemin) throws IOException {
        File fichier = new File(chemin);
        if (fichier.getParentFile() != null)
            fichier.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(fichier.toPath(), StandardCharsets.UTF_8)) {
            new Gson().toJson(liste, type, writer);
        }
    }

    /**
     * Lit une liste depuis un fichier json
     */
    public static <T> List<T> readListFromJson(String chemin, Type type) throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(chemin).toPath(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        }
    }

    /**
     * Propriété configurationURL du fichier diffusion.properties du répertoire appPath (null sans ce fichier)
     */
    public static String getUrlConfigFileFromDiffusionProperties(String appPath) throws IOException {
        if (!new File(appPath + "diffusion.properties").exists())
            return null;
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(appPath + "diffusion.properties")) {
            prop.load(fis);
        }
        return prop.getProperty("configurationURL");
    }
}
