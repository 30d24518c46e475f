package fr.pelneno.io.multimode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Port Tomcat attribué à un démon (numéro de série) en mode multi-utilisateurs
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class PortApiRest {

    private int port;
    private String user;
}
