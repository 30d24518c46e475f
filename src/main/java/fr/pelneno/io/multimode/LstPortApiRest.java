/*
 * Root object for a list of port assignments. The list starts empty rather than null.
 */
package fr.pelneno.io.multimode;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Contenu du fichier portApiRest.json
 */
@Data
public class LstPortApiRest {

    private List<PortApiRest> lstPortsApiRest = new ArrayList<>();
}
