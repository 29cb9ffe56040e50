package ke.ric.pairing;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import ke.ric.Conjure;
import ke.ric.ConjureHarness;

import org.bukkit.host.StubPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CredentialRotationTest extends ConjureHarness {

    @Test
    void rotatedSecretPausesWorkUntilPairedAgain() throws Exception {
        start(5, Map.of());
        pair();
        StubPlayer alex = join("alex", false);

        server.command(alex, "cj gen a ruby sword");
        rotateSecretOutsideThePlugin();

        awaitMessage(alex, "Ask an admin to run /cj pair <code>");
        await(() -> Conjure.getInstance().getApiKey().isBlank());
        server.tick(50);
        assertEquals(0, previewMaps(alex).size());

        pair();
        await(() -> previewMaps(alex).size() == 4);
    }

    private void rotateSecretOutsideThePlugin() throws Exception {
        String body = "{\"pairing_code\":\"" + backend.newPairingCode() + "\",\"server_uuid\":\""
                + Conjure.getInstance().getServerUuid() + "\",\"name\":\"elsewhere\"}";
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create(backend.url() + "/functions/v1/claim-server-pairing"))
                .header("apikey", ANON_KEY).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(response.statusCode() == 200, response.body());
    }
}
