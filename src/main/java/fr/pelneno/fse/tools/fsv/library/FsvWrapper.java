/*
 * Loads a native Sesam-Vitale library named in a properties file and calls its exported functions
 * by name. initializeSocleFromFile must succeed before appel, because appel reads the static
 * library field; close clears that field. All three methods are synchronized on the class, so
 * loading, calls and release never overlap. Each call returns the native return code and the UTF-8
 * text written through its last pointer argument, wrapped in a StreamSV.
 */
package fr.pelneno.fse.tools.fsv.library;

import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Accès (JNA) à la librairie native Sesam-Vitale désignée par le socle (socle.properties)
 */
public class FsvWrapper {

    public static final Logger logger = LogManager.getLogger(FsvWrapper.class);

    private static Properties socle = new Properties();
    private static NativeLibrary library = null;

    /**
     * Charge le socle et la librairie de sa clé fsv.library (chemin relatif au fichier du socle) ;
     * un fichier ou une librairie absente lève une IOException
     */
    public static synchronized void initializeSocleFromFile(File fichierSocle) throws IOException {
        Properties proprietes = new Properties();
        // The file is parsed into a local object, so a failed read or a missing key leaves the
        // current socle unchanged.
        try (FileInputStream fis = new FileInputStream(fichierSocle)) {
            proprietes.load(fis);
        }
        String nomLibrairie = proprietes.getProperty("fsv.library");
        if (nomLibrairie == null || nomLibrairie.isEmpty())
            throw new IOException("Clé fsv.library absente du fichier " + fichierSocle.getAbsolutePath());
        File fichierLibrairie = new File(nomLibrairie);
        // A relative name resolves against the socle file's directory: lib/x.so next to
        // /opt/conf/socle.properties gives /opt/conf/lib/x.so.
        if (!fichierLibrairie.isAbsolute())
            fichierLibrairie = new File(fichierSocle.getAbsoluteFile().getParentFile(), nomLibrairie);
        // The socle is replaced before the library is loaded. If loading fails, the new properties
        // are still kept, while library keeps its previous value.
        socle = proprietes;
        try {
            library = NativeLibrary.getInstance(fichierLibrairie.getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            throw new IOException("Impossible de charger la librairie Sesam-Vitale " + fichierLibrairie.getAbsolutePath(), e);
        }
        logger.info("Librairie Sesam-Vitale chargée : " + fichierLibrairie.getAbsolutePath());
    }

    public static Properties getSocle() {
        return socle;
    }

    /**
     * Appelle la fonction exportée : unsigned short fonction(const char* entree..., char** sortie)
     */
    public static synchronized StreamSV appel(String fonction, String... entrees) {
        // The arguments are the input strings in order, followed by one output slot. For example,
        // appel("f", "a", "b") passes (a, b, &out), matching the last char** parameter.
        Object[] arguments = new Object[entrees.length + 1];
        System.arraycopy(entrees, 0, arguments, 0, entrees.length);
        PointerByReference sortie = new PointerByReference();
        arguments[entrees.length] = sortie;
        Function function = library.getFunction(fonction);
        StreamSV stream = new StreamSV();
        // The native result is an unsigned short, so masking with 0xFFFF maps a sign-extended
        // negative int back into 0..65535.
        stream.setError(function.invokeInt(arguments) & 0xFFFF);
        Pointer buffer = sortie.getValue();
        // A null output pointer gives an empty buffer rather than null.
        stream.setBuffer(buffer == null ? "" : buffer.getString(0, "UTF-8"));
        // The native memory is freed only after its text has been copied into the Java string, so
        // the pointer is not used again.
        if (buffer != null)
            Native.free(Pointer.nativeValue(buffer));
        return stream;
    }

    /**
     * Libère la librairie
     */
    public static synchronized void close() {
        // The null check makes repeated calls harmless. Clearing the field means a later appel
        // needs a new initializeSocleFromFile.
        if (library != null) {
            library.close();
            library = null;
            logger.info("Librairie Sesam-Vitale libérée");
        }
    }
}
