/*
 * Sends JSON HTTP requests through one shared JAX-RS client and decodes responses with Gson.
 * clientRequest builds a target from the URL and query parameters, adds headers to a builder
 * accepting JSON, dispatches on the method string to GET, POST or PUT, and returns the body only
 * for status 200. Failures reach the caller as a checked Exception wrapping the cause.
 */
package fr.pelneno.network.client;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.client.ClientProperties;

public final class ToolBoxClient {

    public static final Logger LOGGER = LogManager.getLogger(ToolBoxClient.class);

    /**
     * Built once and reused by every call; connects time out after 1000 ms and reads after 5000
     * ms.
     */
    private static final Client SHARED_CLIENT = ClientBuilder.newClient()
            .property(ClientProperties.CONNECT_TIMEOUT, 1000)
            .property(ClientProperties.READ_TIMEOUT, 5000);
    public static final String CONST_METHOD_POST = "POST";
    public static final String CONST_METHOD_GET = "GET";
    public static final String CONST_METHOD_PUT = "PUT";

    private ToolBoxClient() {

    }

    /**
     * The header map must not be null: getBuilder calls isEmpty on it outside the try, so a null
     * map throws NullPointerException unwrapped. Object and queryParams may be null.
     */
    public static String clientRequest(final String url, final String method, final Object object,
                                       final Map<String, String> header,
                                       final Map<String, String> queryParams) throws Exception{

        WebTarget target = getWebTarget(url, queryParams);

        Invocation.Builder builder = getBuilder(header, target);

        // try-with-resources closes the response once the body is read or the status check throws.
        try (Response response = call(method, builder, object)) {
            // Only exactly 200 counts as success, so 201 or 204 responses also throw.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                int status = response.getStatus();
                LOGGER.error("Request failed with status: {}", status);
                throw new Exception("Request failed with status: " + status);
            }

            return response.readEntity(String.class);

        } catch (Exception e) {

            LOGGER.error("Error during client request");
            // This also catches the status exception thrown above, so callers get it as the cause
            // of a new Exception.
            throw new Exception(e);
        }

    }

    private static WebTarget getWebTarget(String url, Map<String, String> queryParams) {

        WebTarget target = SHARED_CLIENT.target(url);

        // queryParam returns a new target, hence the reassignment; a null or empty map leaves the
        // URL unchanged.
        if (queryParams != null && !queryParams.isEmpty()) {
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                target = target.queryParam(entry.getKey(), entry.getValue());
            }

            return target;
        }

        return target;
    }

    private static Invocation.Builder getBuilder(Map<String, String> header, WebTarget target) {

        if (header.isEmpty()) {
            return target.request(MediaType.APPLICATION_JSON);
        }

        Invocation.Builder builder = target.request(MediaType.APPLICATION_JSON);
        for (Map.Entry<String, String> entry : header.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }

        return builder;
    }

    private static Response call(String method, Invocation.Builder builder, Object object) {

        // Matching is exact and case-sensitive, so "get" reaches the default branch, and a null
        // method throws NullPointerException, which clientRequest wraps.
        switch (method) {

            case CONST_METHOD_GET -> {
                return builder.get();
            }
            case CONST_METHOD_POST -> {
                Entity<String> json = getStringEntity(object);
                return builder.post(json);
            }
            case CONST_METHOD_PUT -> {
                Entity<String> json = getStringEntity(object);
                return builder.put(json);
            }
            default -> {
                LOGGER.error("Method {} not supported", method);
                throw new IllegalStateException("Unexpected value: " + method);
            }
        }
    }

    private static Entity<String> getStringEntity(Object object) {
        // A null object becomes the JSON text null, and Entity.json marks the body as
        // application/json.
        String json = new Gson().toJson(object);
        return Entity.json(json);
    }

    public static <T> T unmarshall(final String json, final Type type) throws Exception{

        LOGGER.debug("Unmarshall method");

        try{
            // Gson returns null for null or empty input instead of throwing; parse errors are
            // logged and rethrown wrapped.
            return new Gson().fromJson(json, type);
        }catch (Exception e){
            LOGGER.error("Error during unmarshalling: ", e);
            throw new Exception(e);

        }
    }

}
