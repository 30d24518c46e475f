package fr.pelneno.cardreader.dto;

import fr.pelneno.utils.Utilitaires;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Timeouts (connexion et lecture) d'un module, lus dans lecteurSV.xml
 */
@AllArgsConstructor
@Data
public class ModuleTimeout {

    private String name;
    private int connection;
    private int read;

    /**
     * Element relu par DaemonConfiguration.loadModuleTimeoutConfig
     */
    public String toXML() {
        return "<moduleTimeout name=\"" + new Utilitaires().xmlFormat(name) + "\" connection=\"" + connection + "\" read=\"" + read + "\"/>";
    }
}
