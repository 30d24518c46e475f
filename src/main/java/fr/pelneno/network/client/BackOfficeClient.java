/*
 * Fetches the list of card reader devices from a back-office HTTP API. The static baseUrl starts
 * empty and is joined with a fixed path, so it needs setting before any call. ToolBoxClient sends
 * the GET with an API key header and turns the JSON body into a list through Gson.
 */
package fr.pelneno.network.client;

import com.google.gson.reflect.TypeToken;

import fr.pelneno.DaemonConfiguration;
import fr.pelneno.network.dto.CardreaderDeviceDto;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.LogManager;

@Slf4j
public class BackOfficeClient {

    public static final org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger(BackOfficeClient.class);

    public static final Type LIST_TYPE = new TypeToken<List<CardreaderDeviceDto>>() {
    }.getType();

    public static final String CONST_NAME_ENVIRONMENT_IN_CONFIG_XML = "BO";

    private static final String API_PATH_CARDREADERS_DEVICES = "/api/v1/cardreaders/devices";
    private static final String HEADER_API_KEY_PARAM = "X-API-KEY";
    /**
     * Copied once when the class initializes, so later changes to DaemonConfiguration.serialNumber
     * do not reach this header.
     */
    private static final String HEADER_API_KEY_VALUE = DaemonConfiguration.serialNumber;

    @Getter
    @Setter
    private static String baseUrl = "";


    public List<CardreaderDeviceDto> getCardreadersDevices() throws Exception {

        String url = baseUrl + API_PATH_CARDREADERS_DEVICES;
        LOGGER.debug("getCardreadersDevices - GET {}", url);

        HashMap<String, String> header = new HashMap<>(Map.of(HEADER_API_KEY_PARAM, HEADER_API_KEY_VALUE));
        // Any status other than 200 makes this throw, so the list is only parsed from a successful
        // body.
        String result = ToolBoxClient.clientRequest(url, ToolBoxClient.CONST_METHOD_GET, null, header, null);
        return ToolBoxClient.unmarshall(result, LIST_TYPE);

    }
}
