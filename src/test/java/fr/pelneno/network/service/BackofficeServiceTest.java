/*
 * Checks that BackofficeService refreshes its three reader-name lists from the backoffice HTTP
 * endpoint, and falls back to the bundled initial file when the call fails. A local HttpServer
 * answers /api/v1/cardreaders/devices with three protocols and returns 401 without an X-API-KEY
 * header, so a successful refresh also shows that the header is sent. Protocol 1 fills the escape
 * list, 2 the NFC list and 3 the non-NFC list, with names lowercased. The fetched JSON is written
 * to CHEMIN_FICHIER_JSON.
 */
package fr.pelneno.network.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fr.pelneno.network.client.BackOfficeClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

class BackofficeServiceTest {

    @Test
    void listesRafraichiesDepuisLeBackofficeSinonLeFichierInitial() throws Exception {
        String json = "[{\"protocolId\":1,\"protocolLabel\":\"E\",\"compatibleDevicesLabels\":[\"Lecteur A\"]},"
                + "{\"protocolId\":2,\"protocolLabel\":\"N\",\"compatibleDevicesLabels\":[\"Lecteur B\"]},"
                + "{\"protocolId\":3,\"protocolLabel\":\"X\",\"compatibleDevicesLabels\":[\"Lecteur C\"]}]";
        // Port 0 lets the system choose a free port, read back through getAddress to build the
        // base URL.
        HttpServer serveur = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serveur.createContext("/api/v1/cardreaders/devices", exchange -> {
            byte[] corps = json.getBytes(StandardCharsets.UTF_8);
            boolean autorise = exchange.getRequestHeaders().getFirst("X-API-KEY") != null;
            // A length of -1 means no body, which fits the 401 case where nothing is written.
            exchange.sendResponseHeaders(autorise ? 200 : 401, autorise ? corps.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (autorise)
                    out.write(corps);
            }
        });
        serveur.start();
        try {
            BackOfficeClient.setBaseUrl("http://localhost:" + serveur.getAddress().getPort());
            assertTrue(BackofficeService.initializeDevicesLabelsList(true));
        } finally {
            // The server is stopped before the list assertions, which therefore show that the
            // lists are kept in memory after the fetch.
            serveur.stop(0);
        }
        assertEquals(List.of("lecteur a"), BackofficeService.getLstTerminalNameCompatibleForEscapeCommunication());
        assertEquals(List.of("lecteur b"), BackofficeService.getLstTerminalNameCompatibleForNfcCommunication());
        assertEquals(List.of("lecteur c"), BackofficeService.getLstTerminalNameNonCompatibleForNfcCommunication());
        assertTrue(Files.readString(Paths.get(BackofficeService.CHEMIN_FICHIER_JSON)).contains("Lecteur B"));

        // An empty base URL makes the fetch fail. initializeDevicesLabelsList then returns false
        // and the JSON file is replaced by the resource devices-compatibility-init.json, whose NFC
        // list the last assertion expects to be empty.
        BackOfficeClient.setBaseUrl("");
        assertFalse(BackofficeService.initializeDevicesLabelsList(true));
        try (InputStream ressource = getClass().getResourceAsStream("/devices-compatibility-init.json")) {
            assertEquals(new String(ressource.readAllBytes(), StandardCharsets.UTF_8), Files.readString(Paths.get(BackofficeService.CHEMIN_FICHIER_JSON)));
        }
        assertEquals(List.of(), BackofficeService.getLstTerminalNameCompatibleForNfcCommunication());
    }
}
