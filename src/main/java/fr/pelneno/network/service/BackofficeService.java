/*
 * Maintains three static lists of lowercase terminal names, one per card-reader communication
 * protocol, backed by a JSON file in the daemon's configuration directory. initializeBackOfficeUrl
 * reads the back-office base URL from a remote XML configuration. initializeDevicesLabelsList then
 * seeds the JSON file from a bundled resource when the file is missing or a copy is forced. Next
 * it tries to overwrite the file with the list fetched from the back office, and finally it reads
 * the file back into the lists. A failed remote fetch only lowers the returned flag, so the lists
 * then come from the previous or seeded file. A missing resource or an unreadable file raises
 * DevicesLabelsException.
 */
package fr.pelneno.network.service;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.network.client.BackOfficeClient;
import fr.pelneno.network.dto.CardreaderDeviceDto;
import fr.pelneno.utils.Utilitaires;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

@Slf4j
public class BackofficeService {

    public static final Logger LOGGER = LogManager.getLogger(BackofficeService.class);

    /**
     * Classpath resource copied to CHEMIN_FICHIER_JSON when the local file must be created or
     * replaced.
     */
    private static final String FICHIER_JSON_NAME_IN_RESOURCES = "devices-compatibility-init.json";
    /**
     * Local copy of the compatibility list: configuration directory, platform separator, then the
     * file name.
     */
    public static final String CHEMIN_FICHIER_JSON = DaemonConfiguration.CONST_CONFIGURATION_PATH + System.getProperty("file.separator") + "devices-compatibility.json";

    /**
     * Loading assigns a new list to each of these fields rather than filling the existing one, so
     * the getters return whichever list was last assigned; each starts empty until an entry for
     * its protocol is loaded.
     */
    @Getter
    private static List<String> lstTerminalNameCompatibleForEscapeCommunication = new ArrayList<>();
    @Getter
    private static List<String> lstTerminalNameCompatibleForNfcCommunication = new ArrayList<>();
    @Getter
    private static List<String> lstTerminalNameNonCompatibleForNfcCommunication = new ArrayList<>();

    /**
     * Private, since every member is static.
     */
    private BackofficeService() {
    }

    /**
     * Permet de récupérer la liste des périphériques depuis le backoffice et de la stocker (en json) dans le répertoire de configuration du démon.
     *
     * @return <code>true</code> si réussite, <code>false</code> si échec
     */
    public static boolean retrieveAndStoreCardreadersDevicesFromBackoffice() {
        // Any failure, including the unset base URL rejected just below, is logged and turned into
        // a false return, so callers only ever see the flag.
        try {
            if (BackOfficeClient.getBaseUrl() == null || BackOfficeClient.getBaseUrl().isEmpty()) {
                String message = "L'url du backoffice n'est pas renseignée.";
                throw new DevicesLabelsException(message);
            }
            BackOfficeClient backOfficeClient = new BackOfficeClient();

            // The fetched list is written unchanged; lowercasing and splitting by protocol happen
            // later, when the file is read by loadCardReadersDevicesStoredOnDisk.
            List<CardreaderDeviceDto> cardreaderDeviceDtos = backOfficeClient.getCardreadersDevices();

            Utilitaires.writeListToJson(cardreaderDeviceDtos, BackOfficeClient.LIST_TYPE, CHEMIN_FICHIER_JSON);
            return true;
        } catch (Exception e) {
            String message = "Impossible de récupérer les données du backoffice ou de les stocker sur le disque.";
            LOGGER.error(message, e);
            return false;
        }
    }

    /**
     * Récupère l'url du backoffice dans le fichier de configuration.
     *
     * @param configurationURL l'url du fichier de configuration
     */
    public static void initializeUrlBackOfficeFromConfigFile(String configurationURL) {
        // Errors are only logged: the base URL then keeps its previous value, which
        // retrieveAndStoreCardreadersDevicesFromBackoffice later checks for null or empty.
        try {
            // entités externes désactivées pour le fichier de configuration distant
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element rootNetworkConfig = builder.build(new URL(configurationURL)).getRootElement();
            List<Element> lstEnvElt = rootNetworkConfig.getChildren("environment");
            // Every environment element named BO, in any letter case, sets the URL, so with
            // several matches the last one wins; elements with other names are ignored.
            for (Element envElt : lstEnvElt) {
                if ("BO".equalsIgnoreCase(envElt.getAttributeValue("name"))) {
                    BackOfficeClient.setBaseUrl(envElt.getAttributeValue("url"));
                    LOGGER.info("Récupération de l'url du Backoffice jFSE : {}", BackOfficeClient.getBaseUrl());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Impossible d'accéder à la configuration distante pour la récupération du serveur FSE", e);
        }
    }

    /**
     * Lit le fichier json local et charge les données de la liste des terminaux compatibles en fonction de leur protocole
     *
     * @throws DevicesLabelsException de lecture du fichier json
     */
    public static void loadCardReadersDevicesStoredOnDisk() throws DevicesLabelsException {
        // Read and dispatch failures are wrapped in DevicesLabelsException, which
        // initializeDevicesLabelsList passes on to its caller.
        try {
            List<CardreaderDeviceDto> cardreaderDeviceDtos = Utilitaires.readListFromJson(CHEMIN_FICHIER_JSON, BackOfficeClient.LIST_TYPE);

            // Entries apply in file order: two entries with the same protocol id leave the later
            // one's labels, and a protocol absent from the file keeps its previous list.
            cardreaderDeviceDtos.forEach(BackofficeService::castCardreaderDeviceLabelsListToRelatedTerminalList);
        } catch (Exception e) {
            String message = "Impossible de lire les données du fichier json locale.";
            LOGGER.error(message, e);
            throw new DevicesLabelsException(message, e);
        }
    }

    /**
     * Met à jour la liste de terminaux compatibles en fonction de leur protocole.
     * Avec en entrée, une liste de noms commerciaux de terminaux et un protocole, la méthode met ces noms en minuscules et remplace la liste correspondant au protocole.
     *
     * @param cr une entrée du fichier json, correspondant à un protocole de communication
     */
    private static void castCardreaderDeviceLabelsListToRelatedTerminalList(CardreaderDeviceDto cr) {
        // The lists hold only lowercase labels, e.g. Reader X is stored as reader x.
        List<String> compatibleDevicesLabels = cr.getCompatibleDevicesLabels()
                .stream()
                .map(String::toLowerCase)
                .collect(Collectors.toList());

        // l'id du protocole détermine la liste de périphériques compatibles à ce protocole
        switch (cr.getProtocolId()) {
            case CardreaderDeviceDto.PROTOCOL_ESCAPE -> lstTerminalNameCompatibleForEscapeCommunication = compatibleDevicesLabels;
            case CardreaderDeviceDto.PROTOCOL_NFC_COMPATIBLE -> lstTerminalNameCompatibleForNfcCommunication = compatibleDevicesLabels;
            case CardreaderDeviceDto.PROTOCOL_NFC_NON_COMPATIBLE -> lstTerminalNameNonCompatibleForNfcCommunication = compatibleDevicesLabels;
            // Unknown ids, e.g. 4, are logged and change no list.
            default ->
                    LOGGER.warn("Identifiant protocole non reconnu dans le fichier json : {}", cr.getProtocolId());
        }
    }

    /**
     * Returns whether the remote fetch succeeded, while failures of the copy or of the final read
     * propagate. The seed copy runs first so the read has a file even when the back office is
     * unreachable and no local file existed yet.
     */
    public static boolean initializeDevicesLabelsList(boolean forceCopyJsonFileFromResources) throws DevicesLabelsException {
        LOGGER.info("Traitement du fichier json de compatibilité des terminaux en fonction des protocoles de communication.");
        boolean flagSuccessRemoteCall = false;
        LOGGER.info("Initialisation du fichier json.");
        BackofficeService.copyJsonFileFromSource(forceCopyJsonFileFromResources);

        LOGGER.info("Récupération des données depuis le backoffice pour mettre à jour le fichier json.");
        // A false result does not stop the method: the read below falls back to whatever file is
        // already on disk.
        flagSuccessRemoteCall = BackofficeService.retrieveAndStoreCardreadersDevicesFromBackoffice();

        LOGGER.info("Lecture du fichier json.");
        BackofficeService.loadCardReadersDevicesStoredOnDisk();

        return flagSuccessRemoteCall;
    }

    /**
     * Overwrites the local file with the bundled resource when forced or when no local file
     * exists; otherwise the existing file is left untouched.
     */
    private static void copyJsonFileFromSource(boolean forceReplaceByJsonFileFromResource) throws DevicesLabelsException {
        File jsonCurrentFile = new File(CHEMIN_FICHIER_JSON);
        if (!forceReplaceByJsonFileFromResource && jsonCurrentFile.exists()) {
            String message = String.format("Fichier %s déjà existant.", jsonCurrentFile.getName());
            LOGGER.debug(message);
        } else {
            // création depuis la source d'init
            try (InputStream inputStream = BackofficeService.class.getClassLoader().getResourceAsStream(FICHIER_JSON_NAME_IN_RESOURCES)) {
                // A missing resource is reported as an exception rather than producing an empty
                // local file.
                if (inputStream == null) {
                    String message = String.format("Fichier %s non existant dans les sources.", FICHIER_JSON_NAME_IN_RESOURCES);
                    LOGGER.warn(message);
                    throw new DevicesLabelsException(message);
                }
                FileUtils.copyInputStreamToFile(inputStream, jsonCurrentFile);
                String message = String.format("Fichier %s créé depuis la source d'initialisation.", jsonCurrentFile.getName());
                LOGGER.debug(message);
            } catch (DevicesLabelsException e) {
                // Rethrown unchanged so the missing-resource exception is not wrapped a second
                // time by the generic catch below.
                throw e;
            } catch (Exception e) {
                String message = String.format("Impossible de créer le fichier %s.", jsonCurrentFile.getName());
                LOGGER.error(message, e);
                throw new DevicesLabelsException(message, e);
            }
        }
    }

    /**
     * Only the configuration URL lookup can raise IOException here, because parsing errors are
     * logged inside initializeUrlBackOfficeFromConfigFile.
     */
    public static void initializeBackOfficeUrl(String appPath) throws IOException {
        String configurationURL = Utilitaires.getUrlConfigFileFromDiffusionProperties(appPath);
        initializeUrlBackOfficeFromConfigFile(configurationURL);
    }
}
