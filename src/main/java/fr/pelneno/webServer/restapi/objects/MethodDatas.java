package fr.pelneno.webServer.restapi.objects;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Statistiques d'un appel d'API : nom, durée (ms), date (yyyyMMddHHmmss), erreur API
 */
@AllArgsConstructor
@Data
public class MethodDatas {

    private String name;
    private long duration;
    private String date;
    private int erreurApi;
}
