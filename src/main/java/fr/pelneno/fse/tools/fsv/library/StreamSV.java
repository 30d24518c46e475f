package fr.pelneno.fse.tools.fsv.library;

import java.io.Serializable;

import lombok.Data;

/**
 * Résultat d'un appel : code retour et buffer de sortie
 */
@Data
public class StreamSV implements Serializable {

    private static final long serialVersionUID = 1L;

    private int error;
    private String buffer;
}
