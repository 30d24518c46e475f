/*
 * Lists the names of the connected PC/SC readers through the JNA-based smartcardio provider and
 * publishes them in a static list read through getLstLecteursPCSC. Each run replaces the list with
 * a new one, or with an empty one if the provider fails. A failure is logged only once until a
 * scan succeeds again.
 */
package fr.pelneno.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import jnasmartcardio.Smartcardio;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scan périodique des lecteurs PC/SC (fournisseur JNA2PCSC) ; la dernière liste est conservée
 */
public class TaskScanPCSC extends TimerTask {

    public static final Logger logger = LogManager.getLogger(TaskScanPCSC.class);

    /**
     * The list is replaced rather than modified, and the field is volatile, so a reader always
     * gets a list from a single scan.
     */
    private static volatile List<String> lstLecteursPCSC = new ArrayList<>();
    private static boolean erreurSignalee = false;

    public static List<String> getLstLecteursPCSC() {
        return lstLecteursPCSC;
    }

    @Override
    public void run() {
        try {
            CardTerminals terminals = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC").terminals();
            List<String> noms = new ArrayList<>();
            try {
                for (CardTerminal terminal : terminals.list())
                    noms.add(terminal.getName());
            } finally {
                // The terminals context is closed even when listing fails. Only the JNA provider's
                // type is closed here.
                if (terminals instanceof Smartcardio.JnaCardTerminals)
                    ((Smartcardio.JnaCardTerminals) terminals).close();
            }
            lstLecteursPCSC = noms;
            erreurSignalee = false;
        } catch (Throwable e) {
            lstLecteursPCSC = new ArrayList<>();
            // Une seule trace tant que le service PC/SC reste indisponible
            if (!erreurSignalee) {
                logger.warn("Service PC/SC indisponible : " + e);
                erreurSignalee = true;
            }
        }
    }
}
