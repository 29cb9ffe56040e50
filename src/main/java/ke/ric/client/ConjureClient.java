/*
 * Talks to the paired-server backend over HTTP for submitting and polling image generations,
 * claiming a pairing code, reading the generation balance, rerolling, registering the server,
 * fetching dashboard and checkout links, and listing styles. Every request is built by
 * supabaseRequestBuilder, which adds the public key headers; calls that need the server's pairing
 * secret read it from the plugin's credential snapshot and send it as a header. The
 * GenerationGateway and PairingGateway methods return CompletableFutures whose responses go
 * through the static parse methods, which reject any response that is not a JSON object with
 * correctly typed, in-range fields. The callback-style methods run a blocking send on a pool
 * thread, then hand a success or failure record back through the server scheduler.
 */
package ke.ric.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import ke.ric.Conjure;
import ke.ric.generation.GenerationAsset;
import ke.ric.generation.GenerationGateway;
import ke.ric.generation.GenerationJobStatus;
import ke.ric.generation.GenerationProfile;
import ke.ric.generation.GenerationRequest;
import ke.ric.generation.GenerationStatus;
import ke.ric.generation.GenerationSubmission;
import ke.ric.pairing.PairingGateway;
import ke.ric.pairing.PairingResult;

/**
 * HTTP client for the hardened Conjure paired-server API.
 */
public class ConjureClient implements GenerationGateway, PairingGateway {

    /**
     * One client, with a 30 second connect timeout, is shared by every request; each request sets
     * its own overall timeout on top of that.
     */
    private final HttpClient httpClient;
    /**
     * Base URL; each endpoint path is appended to it as-is, so it must not end in a slash that
     * would double up with the leading slash of the paths.
     */
    private final String supabaseUrl;
    /**
     * Public key sent as the apikey header on every request; supabaseRequestBuilder throws before
     * building anything when it is null or blank.
     */
    private final String supabaseKey;
    /**
     * Supplies the server UUID, name, address, credential snapshot, logger and scheduler that the
     * request methods read at call time.
     */
    private final Conjure plugin;

    /**
     * Raised by requireSuccess for any non-2xx status, carrying that status, the backend's code
     * and error text, and the version of the credential that made the request.
     */
    public static final class ApiException extends RuntimeException {
        private final int statusCode;
        private final String code;
        private final long credentialVersion;
        /**
         * Untagged exceptions carry version -1; only submit and poll attach a real version.
         */
        public ApiException(int statusCode, String code, String message) { this(statusCode, code, message, -1L); }
        private ApiException(int statusCode, String code, String message, long credentialVersion) {
            super(message); this.statusCode = statusCode; this.code = code; this.credentialVersion = credentialVersion;
        }
        public int statusCode() { return statusCode; }
        public String code() { return code; }
        public long credentialVersion() { return credentialVersion; }
        /**
         * Returns a new exception instead of changing this one, so the same error can be tagged
         * without mutation; the stack trace is that of the new object.
         */
        public ApiException withCredentialVersion(long version) {
            return new ApiException(statusCode, code, getMessage(), version);
        }
    }

    public ConjureClient(Conjure plugin, String supabaseUrl, String supabaseKey) {
        this.plugin = plugin;
        this.supabaseUrl = supabaseUrl;
        this.supabaseKey = supabaseKey;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }

    /**
     * Parses the body before checking the status, so an error status whose body is not a JSON
     * object fails as malformed JSON rather than as an ApiException. UUID.fromString only
     * validates job_id and throws IllegalArgumentException on a bad shape. remaining must lie in
     * 0..Integer.MAX_VALUE and retry_after_ms in 0..300000, so a body with retry_after_ms 300001
     * is rejected.
     */
    public static GenerationSubmission parseGenerationSubmission(int statusCode, String body) {
        JsonObject response = object(body); requireSuccess(statusCode, response); String jobId = requiredString(response, "job_id"); UUID.fromString(jobId);
        return new GenerationSubmission(jobId, GenerationJobStatus.parse(requiredString(response, "status")), requiredInt(response, "remaining", 0, Integer.MAX_VALUE), requiredLong(response, "retry_after_ms", 0L, 300_000L));
    }

    /**
     * The entry point enum name is lowercased with Locale.ROOT so the key does not change with the
     * JVM's default locale; a constant named COMMAND is sent as "command".
     */
    public static String generationRequestBody(String serverUuid, GenerationRequest request) {
        JsonObject body = new JsonObject(); body.addProperty("server_uuid", serverUuid); body.addProperty("prompt", request.prompt());
        body.addProperty("item_behavior", request.itemBehavior());
        body.addProperty("idempotency_key", request.idempotencyKey()); body.addProperty("entry_point", request.entryPoint().name().toLowerCase(Locale.ROOT));
        JsonObject context = new JsonObject(); context.addProperty("plugin_version", request.clientContext().pluginVersion());
        context.addProperty("paper_version", request.clientContext().paperVersion()); context.addProperty("mint_backend", request.clientContext().mintBackend());
        // Player fields are left out of the JSON when null rather than sent as JSON null.
        if (request.clientContext().playerUuid() != null) context.addProperty("player_uuid", request.clientContext().playerUuid());
        if (request.clientContext().playerName() != null) context.addProperty("player_name", request.clientContext().playerName()); body.add("client_context", context);
        JsonObject controls = new JsonObject(); controls.addProperty("palette", request.controls().palette()); controls.addProperty("content_size", request.controls().contentSize());
        controls.addProperty("outline", request.controls().outline()); controls.addProperty("outline_weight", request.controls().outlineWeight());
        // output_size is always 16, which matches the 16 by 16 width and height that
        // parseGenerationStatus demands of each asset.
        controls.addProperty("detail", request.controls().detail()); controls.addProperty("output_size", 16); body.add("controls", controls); return body.toString();
    }

    /**
     * The secret must match the whole pattern: the literal cjk_ prefix followed by exactly 64
     * lowercase hex digits, so uppercase hex or a 63-digit value is rejected.
     */
    public static PairingResult parsePairingResult(int statusCode, String body) {
        JsonObject response = object(body); requireSuccess(statusCode, response); String serverId = requiredString(response, "server_id"); UUID.fromString(serverId);
        String secret = requiredString(response, "server_secret"); if (!secret.matches("cjk_[0-9a-f]{64}")) throw new IllegalArgumentException("invalid server_secret shape");
        return new PairingResult(serverId, secret);
    }

    /**
     * Static so it can be built from explicit values; the pairing secret goes in a header, and the
     * timeout is 10 seconds.
     */
    public static HttpRequest generationBalanceRequest(String baseUrl, String anonKey, String serverUuid, String serverSecret) {
        return supabaseRequestBuilder(baseUrl + "/functions/v1/v1-generation-balance", anonKey).header("X-Conjure-Server-UUID", serverUuid)
                .header("X-Conjure-Server-Secret", serverSecret).timeout(Duration.ofSeconds(10)).GET().build();
    }

    /**
     * The server UUID is placed both in the query string, concatenated without encoding, and in
     * the UUID header.
     */
    public static HttpRequest availableStylesRequest(String baseUrl, String anonKey, String serverUuid, String serverSecret) {
        return supabaseRequestBuilder(baseUrl + "/functions/v1/list-styles?server_uuid=" + serverUuid, anonKey)
                .header("Content-Type", "application/json").header("X-Conjure-Server-UUID", serverUuid)
                .header("X-Conjure-Server-Secret", serverSecret).timeout(Duration.ofSeconds(30)).GET().build();
    }

    /**
     * Only the remaining count is read, and it must be a non-negative int.
     */
    public static int parseGenerationBalance(int statusCode, String body) {
        JsonObject response = object(body); requireSuccess(statusCode, response); return requiredInt(response, "remaining", 0, Integer.MAX_VALUE);
    }

    /**
     * The credential snapshot is taken once, so the secret sent and the version attached to a
     * failure come from the same snapshot even if the credential changes while the request is in
     * flight. Only ApiException is tagged; malformed-body errors pass through untagged, and the
     * future completes exceptionally in both cases.
     */
    @Override public CompletableFuture<GenerationSubmission> submit(GenerationRequest request) {
        var credential = plugin.getCredentialSnapshot();
        var httpRequest = authenticatedRequest("/functions/v1/v1-generations", credential.secret()).timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(generationRequestBody(plugin.getServerUuid(), request))).build();
        return httpClient.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString()).thenApply(r -> {
            try { return parseGenerationSubmission(r.statusCode(), r.body()); } catch (ApiException e) { throw e.withCredentialVersion(credential.version()); }
        });
    }

    /**
     * jobId is appended to the path unencoded. Unlike submit, which carries the server UUID in the
     * body, this GET sends it as a header.
     */
    @Override public CompletableFuture<GenerationStatus> poll(String jobId) {
        var credential = plugin.getCredentialSnapshot();
        var httpRequest = authenticatedRequest("/functions/v1/v1-generation-status/" + jobId, credential.secret()).header("X-Conjure-Server-UUID", plugin.getServerUuid())
                .timeout(Duration.ofSeconds(30)).GET().build();
        return httpClient.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString()).thenApply(r -> {
            try { return parseGenerationStatus(r.statusCode(), r.body()); } catch (ApiException e) { throw e.withCredentialVersion(credential.version()); }
        });
    }

    /**
     * Sends no secret because the server obtains one from this call. The address is omitted when
     * null or blank, and pairing errors are not tagged with a credential version.
     */
    @Override public CompletableFuture<PairingResult> claim(String pairingCode) {
        JsonObject body = new JsonObject(); body.addProperty("pairing_code", pairingCode); body.addProperty("server_uuid", plugin.getServerUuid());
        body.addProperty("name", plugin.getServerName());
        if (plugin.getServerAddress() != null && !plugin.getServerAddress().isBlank()) body.addProperty("server_address", plugin.getServerAddress());
        HttpRequest request = baseRequest("/functions/v1/claim-server-pairing").timeout(Duration.ofSeconds(30)).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(r -> parsePairingResult(r.statusCode(), r.body()));
    }

    /**
     * The secret header is added only when the secret is non-blank, so an unpaired server's
     * requests still go out, just without it.
     */
    private HttpRequest.Builder authenticatedRequest(String path, String secret) {
        HttpRequest.Builder builder = baseRequest(path);
        if (secret != null && !secret.isBlank()) builder.header("X-Conjure-Server-Secret", secret);
        return builder;
    }
    /**
     * Adds the JSON content type to every request built from the instance's base URL and key.
     */
    private HttpRequest.Builder baseRequest(String path) { return supabaseRequestBuilder(supabaseUrl + path, supabaseKey).header("Content-Type", "application/json"); }

    /**
     * The key check runs first, so no request can be built without a public key.
     */
    private static HttpRequest.Builder supabaseRequestBuilder(String url, String key) {
        if (key == null || key.isBlank()) throw new IllegalArgumentException("Supabase public key is required");
        HttpRequest.Builder builder = HttpRequest.newBuilder().uri(URI.create(url)).header("apikey", key);
        // JWT-shaped keys (three dot-separated parts) are also sent as a bearer token
        if (key.chars().filter(c -> c == '.').count() == 2) builder.header("Authorization", "Bearer " + key);
        return builder;
    }

    /**
     * Validation runs in a fixed order: status code, job id, status value, failure code, asset
     * list, asset-count rules for the status, capability fields, then the required remaining and
     * retry values. Any failure throws, so a partly valid status is never returned.
     */
    public static GenerationStatus parseGenerationStatus(int statusCode, String body) {
        JsonObject response = object(body); requireSuccess(statusCode, response);
        String jobId = requiredString(response, "job_id"); UUID.fromString(jobId); GenerationJobStatus status = GenerationJobStatus.parse(requiredString(response, "status"));
        // An absent or null failure_code becomes null; a present non-string value throws.
        String failureCode = response.has("failure_code") && !response.get("failure_code").isJsonNull() ? requiredString(response, "failure_code") : null;
        // An absent assets key gives an empty list, but a present key holding anything other than
        // an array is rejected.
        List<GenerationAsset> assets = new ArrayList<>(); if (response.has("assets") && !response.get("assets").isJsonArray())
            throw new IllegalArgumentException("Backend response has invalid assets");
        // One fallback expiry, 3300 seconds after parsing, is computed once and shared by every
        // asset in the response. An element that is not an object makes Gson throw
        // IllegalStateException, which is not wrapped.
        if (response.has("assets")) { Instant fallbackExpiry = Instant.now().plusSeconds(3_300); response.getAsJsonArray("assets").forEach(element -> { JsonObject item = element.getAsJsonObject();
                // Width and height use 16 as both minimum and maximum, so any other size, for
                // example 32, fails as out of range; URI.create throws on a malformed signed_url.
                assets.add(new GenerationAsset(requiredString(item, "id"), GenerationProfile.parse(requiredString(item, "profile")), URI.create(requiredString(item, "signed_url")), requiredInt(item, "width", 16, 16), requiredInt(item, "height", 16, 16), requiredString(item, "sha256"), fallbackExpiry)); }); }
        // A complete job must list every GenerationProfile constant exactly once. A list with one
        // asset per profile plus one duplicate fails the count check, and a list of the right
        // length with a duplicate fails the distinct-profile check.
        if (status == GenerationJobStatus.COMPLETE) {
            EnumSet<GenerationProfile> profiles = EnumSet.noneOf(GenerationProfile.class);
            assets.forEach(a -> profiles.add(a.profile()));
            if (assets.size() != GenerationProfile.values().length || profiles.size() != GenerationProfile.values().length) throw new IllegalArgumentException("complete generation must contain all four profiles exactly once");
        } else if (!assets.isEmpty()) throw new IllegalArgumentException("non-complete generation must not expose assets");
        // An absent item_behavior is later turned into an empty string, while an absent
        // capability_status stays null.
        String itemBehavior = optionalString(response, "item_behavior"); String capabilityStatus = optionalString(response, "capability_status");
        // Null is allowed; any other value outside the three listed ones is rejected.
        if (capabilityStatus != null && !List.of("not_requested", "resolved", "fallback").contains(capabilityStatus)) throw new IllegalArgumentException("Backend response has invalid capability status");
        // The spec is kept as raw JSON text, so an object stays an object literal and a string
        // keeps its quotes.
        String capabilitySpec = response.has("capability_spec") && !response.get("capability_spec").isJsonNull() ? response.get("capability_spec").toString() : null;
        String capabilityWarning = optionalString(response, "capability_warning");
        // Defaults to 0 only when the key is absent; a present JSON null fails requiredInteger
        // because null is not a primitive.
        int capabilityRevision = response.has("capability_revision") ? requiredInt(response, "capability_revision", 0, Integer.MAX_VALUE) : 0;
        String effectiveCapabilityAttemptId = optionalString(response, "effective_capability_attempt_id");
        // Only validates the UUID shape; the string is stored as received.
        if (effectiveCapabilityAttemptId != null) UUID.fromString(effectiveCapabilityAttemptId);
        // remaining and retry_after_ms are required even for failed jobs, and item_behavior is
        // normalised from null to an empty string.
        return new GenerationStatus(jobId, status, failureCode, requiredInt(response, "remaining", 0, Integer.MAX_VALUE), requiredLong(response, "retry_after_ms", 0L, 300_000L), assets, itemBehavior == null ? "" : itemBehavior, capabilityStatus, capabilitySpec, capabilityWarning, capabilityRevision, effectiveCapabilityAttemptId);
    }

    /**
     * Treats absent and JSON null alike as null, but a present value of the wrong type still
     * throws instead of being ignored.
     */
    private static String optionalString(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? requiredString(object, name) : null;
    }

    /**
     * Both a Gson parse error and a body whose top level is not an object, such as an array,
     * become IllegalArgumentException with the cause kept.
     */
    private static JsonObject object(String body) {
        try { return JsonParser.parseString(body).getAsJsonObject(); }
        catch (RuntimeException e) { throw new IllegalArgumentException("Backend returned malformed JSON", e); }
    }

    /**
     * Any 2xx passes. Otherwise the code comes from the body or is synthesised from the status, so
     * a 429 without a code yields HTTP_429, and the error text falls back to a generic message.
     */
    private static void requireSuccess(int statusCode, JsonObject response) {
        if (statusCode >= 200 && statusCode < 300) return;
        String code = response.has("code") ? response.get("code").getAsString() : "HTTP_" + statusCode;
        String error = response.has("error") ? response.get("error").getAsString() : "Backend request failed";
        throw new ApiException(statusCode, code, error);
    }

    /**
     * Accepts only JSON strings, so a number given where a string is expected, such as 5 instead
     * of "5", is rejected.
     */
    private static String requiredString(JsonObject object, String name) {
        if (!object.has(name) || object.get(name).isJsonNull() || !object.get(name).isJsonPrimitive()
                || !object.get(name).getAsJsonPrimitive().isString()) throw new IllegalArgumentException("Backend response missing " + name);
        return object.get(name).getAsString();
    }

    /**
     * intValueExact throws on values beyond int range, and range violations throw the same
     * ArithmeticException, so both surface as one out-of-range error.
     */
    private static int requiredInt(JsonObject object, String name, int min, int max) {
        var decimal = requiredInteger(object, name); try { int value = decimal.intValueExact(); if (value < min || value > max) throw new ArithmeticException("range"); return value; }
        catch (ArithmeticException e) { throw new IllegalArgumentException("Backend response has out-of-range " + name, e); }
    }

    /**
     * Same as requiredInt but over long, used for retry_after_ms.
     */
    private static long requiredLong(JsonObject object, String name, long min, long max) {
        var decimal = requiredInteger(object, name);
        try { long value = decimal.longValueExact(); if (value < min || value > max) throw new ArithmeticException("range"); return value; }
        catch (ArithmeticException e) { throw new IllegalArgumentException("Backend response has out-of-range " + name, e); }
    }

    /**
     * Rejects non-numbers, including numeric strings. Trailing zeros are stripped before the scale
     * test, so 16.0 passes as 16 and 1E+2 passes as 100, while 16.5 has scale 1 and is rejected.
     */
    private static BigDecimal requiredInteger(JsonObject object, String name) {
        if (!object.has(name) || !object.get(name).isJsonPrimitive() || !object.get(name).getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException("Backend response has invalid " + name);
        try { var decimal = object.get(name).getAsBigDecimal(); if (decimal.stripTrailingZeros().scale() > 0) throw new NumberFormatException("fractional"); return decimal; }
        catch (RuntimeException e) { throw new IllegalArgumentException("Backend response has invalid " + name, e); }
    }

    // ========== Result Records ==========

    public record CreditsResult(boolean success, int credits, String error) {
        /**
         * A failure reports 0 credits, so success has to be checked to tell it apart from an empty
         * balance.
         */
        public static CreditsResult success(int credits) { return new CreditsResult(true, credits, null); }
        public static CreditsResult failure(String error) { return new CreditsResult(false, 0, error); }
    }

    /**
     * A failure reports zero for both counts.
     */
    public record RerollResult(boolean success, int tokensRefunded, int totalRemaining, String error) {
        public static RerollResult success(int tokensRefunded, int totalRemaining) { 
            return new RerollResult(true, tokensRefunded, totalRemaining, null); 
        }
        public static RerollResult failure(String error) { return new RerollResult(false, 0, 0, error); }
    }

    /**
     * Also used for checkout links, where token is null and only url is set.
     */
    public record AuthTokenResult(boolean success, String token, String url, String error) {
        public static AuthTokenResult success(String token, String url) { return new AuthTokenResult(true, token, url, null); }
        public static AuthTokenResult failure(String error) { return new AuthTokenResult(false, null, null, error); }
    }

    /**
     * A successful registration can still carry a null apiKey when the backend returns none.
     */
    public record RegistrationResult(boolean success, String apiKey, boolean isNew, String error) {
        public static RegistrationResult success(String apiKey, boolean isNew) { 
            return new RegistrationResult(true, apiKey, isNew, null); 
        }
        public static RegistrationResult failure(String error) { return new RegistrationResult(false, null, false, error); }
    }

    // ========== API Methods ==========

    /**
     * Reroll (regenerate) a generation; the backend reports the refunded tokens (1 if not given).
     */
    public void rerollGeneration(String generationId, Consumer<RerollResult> onComplete) {
        // Runs the blocking send on the common pool. Each outcome, including exceptions, is
        // delivered through the server scheduler instead of on the worker thread.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("server_uuid", plugin.getServerUuid());
                body.addProperty("generation_id", generationId);

                // Unlike the paired calls, this request authenticates with the plugin's API key
                // rather than the credential secret.
                var requestBuilder = supabaseRequestBuilder(supabaseUrl + "/functions/v1/reroll-generation", supabaseKey)
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(30));

                // Add API key if available
                String apiKey = plugin.getApiKey();
                // The header is skipped when the key is null or empty, and the request is still
                // sent.
                if (apiKey != null && !apiKey.isEmpty()) {
                    requestBuilder.header("X-API-Key", apiKey);
                }

                HttpRequest request = requestBuilder
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();

                // Blocking is acceptable here because this runs on a pool thread, not the server
                // thread.
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    // A success body without tokens_refunded counts as 1 refunded token and
                    // without total_remaining as 0; a non-numeric value throws and ends in the
                    // catch below.
                    int tokensRefunded = json.has("tokens_refunded") ? json.get("tokens_refunded").getAsInt() : 1;
                    int totalRemaining = json.has("total_remaining") ? json.get("total_remaining").getAsInt() : 0;
                    plugin.getServer().getScheduler().runTask(plugin, () -> 
                        onComplete.accept(RerollResult.success(tokensRefunded, totalRemaining)));
                } else {
                    // A body that is not JSON, or has no error field, leaves this default message.
                    String errorMsg = "Reroll failed";
                    try {
                        JsonObject errorJson = JsonParser.parseString(response.body()).getAsJsonObject();
                        if (errorJson.has("error")) errorMsg = errorJson.get("error").getAsString();
                    } catch (Exception ignored) {}
                    // Copied into an effectively final variable so the lambda can capture it.
                    String finalError = errorMsg;
                    plugin.getServer().getScheduler().runTask(plugin, () -> 
                        onComplete.accept(RerollResult.failure(finalError)));
                }
            } catch (Exception e) {
                // Any failure, including a bad response body after a 2xx, is reported to the
                // caller with a connection-failure message.
                plugin.getLogger().warning("Reroll failed: " + e.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> 
                    onComplete.accept(RerollResult.failure("Connection failed: " + e.getMessage())));
            }
        });
    }

    /**
     * Register this Minecraft server with Conjure.
     * Returns the API key for this server.
     */
    public void registerServer(String serverUuid, String serverName, String serverAddress, Consumer<RegistrationResult> onComplete) {
        // Calls a database RPC whose parameter names carry a p_ prefix. The address is omitted
        // only when null or empty, so a blank string is still sent.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("p_server_uuid", serverUuid);
                body.addProperty("p_name", serverName);
                if (serverAddress != null && !serverAddress.isEmpty()) {
                    body.addProperty("p_address", serverAddress);
                }

                HttpRequest request = supabaseRequestBuilder(supabaseUrl + "/rest/v1/rpc/register_server", supabaseKey)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .timeout(Duration.ofSeconds(10))
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    // The RPC answers with an array of rows; only the first row is read and any
                    // others are ignored.
                    JsonArray jsonArray = JsonParser.parseString(response.body()).getAsJsonArray();
                    if (jsonArray.size() > 0) {
                        JsonObject result = jsonArray.get(0).getAsJsonObject();
                        // A missing or null api_key becomes null rather than an error.
                        String apiKey = result.has("api_key") && !result.get("api_key").isJsonNull() 
                            ? result.get("api_key").getAsString() : null;
                        // A missing is_new counts as an existing registration.
                        boolean isNew = result.has("is_new") && result.get("is_new").getAsBoolean();
                        
                        if (isNew) {
                            plugin.getLogger().info("Server registered with backend (new registration)");
                        } else {
                            plugin.getLogger().info("Server connected to backend");
                        }
                        
                        plugin.getServer().getScheduler().runTask(plugin, () -> 
                            onComplete.accept(RegistrationResult.success(apiKey, isNew)));
                    } else {
                        // An empty array is reported as a failure even though the status was 2xx.
                        plugin.getLogger().warning("Registration returned empty response");
                        plugin.getServer().getScheduler().runTask(plugin, () -> 
                            onComplete.accept(RegistrationResult.failure("Empty response from server")));
                    }
                } else {
                    // Both the status and the full response body are logged before the failure is
                    // reported.
                    plugin.getLogger().warning("Failed to register server: " + response.statusCode());
                    plugin.getLogger().warning("Response: " + response.body());
                    plugin.getServer().getScheduler().runTask(plugin, () -> 
                        onComplete.accept(RegistrationResult.failure("Registration failed: " + response.statusCode())));
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to register server: " + e.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> 
                    onComplete.accept(RegistrationResult.failure("Connection error: " + e.getMessage())));
            }
        });
    }

    /**
     * Register this Minecraft server with Conjure (fire and forget).
     * @deprecated Use registerServer with callback instead
     */
    @Deprecated
    public void registerServer(String serverUuid, String serverName) {
        // Delegates with no address and only logs failures, so a returned API key is discarded.
        registerServer(serverUuid, serverName, null, result -> {
            if (!result.success()) {
                plugin.getLogger().warning("Legacy registration failed: " + result.error());
            }
        });
    }

    /**
     * Get the remaining managed generations from the hardened paired-server API.
     */
    public void getCredits(Consumer<CreditsResult> onComplete) {
        // An unpaired server throws here, and that, like every other failure including
        // ApiException, reaches the caller as the same generic message; details appear only in the
        // log.
        CompletableFuture.runAsync(() -> {
            try {
                var credential = plugin.getCredentialSnapshot();
                if (credential.secret() == null || credential.secret().isBlank()) throw new IllegalStateException("server is not paired");
                var request = generationBalanceRequest(supabaseUrl, supabaseKey, plugin.getServerUuid(), credential.secret());
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // Shares the strict balance parser, so a negative or fractional remaining value
                // fails.
                int remaining = parseGenerationBalance(response.statusCode(), response.body());
                plugin.getServer().getScheduler().runTask(plugin, () -> onComplete.accept(CreditsResult.success(remaining)));
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to get credits: " + e.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> onComplete.accept(CreditsResult.failure("Connection error")));
            }
        });
    }

    /**
     * Request a dashboard auth token for this server.
     * The generated URL will allow logging into the dashboard with this server's view.
     */
    public void requestDashboardToken(Consumer<AuthTokenResult> onComplete) {
        // Sends the credential secret under the X-API-Key header rather than the secret header
        // that the generation calls use.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("server_uuid", plugin.getServerUuid());

                var credential = plugin.getCredentialSnapshot();
                HttpRequest request = supabaseRequestBuilder(supabaseUrl + "/functions/v1/create-auth-token", supabaseKey)
                        .header("Content-Type", "application/json")
                        .header("X-API-Key", credential.secret())
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .timeout(Duration.ofSeconds(10))
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    // A missing token or url makes json.get return null, and the resulting
                    // NullPointerException ends in the generic catch.
                    String token = json.get("token").getAsString();
                    String url = json.get("url").getAsString();
                    plugin.getServer().getScheduler().runTask(plugin, () -> onComplete.accept(AuthTokenResult.success(token, url)));
                } else {
                    // The default message includes the status, and it is replaced by the body's
                    // error text when that text can be read.
                    String errorMsg = "Failed to create token: " + response.statusCode();
                    try {
                        JsonObject errorJson = JsonParser.parseString(response.body()).getAsJsonObject();
                        if (errorJson.has("error")) errorMsg = errorJson.get("error").getAsString();
                    } catch (Exception ignored) {}
                    String finalError = errorMsg;
                    plugin.getServer().getScheduler().runTask(plugin, () -> onComplete.accept(AuthTokenResult.failure(finalError)));
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to request dashboard token: " + e.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> onComplete.accept(AuthTokenResult.failure("Connection error")));
            }
        });
    }

    /**
     * Request a checkout URL for the given plan for this server.
     */
    public void requestCheckoutUrl(String planId, Consumer<AuthTokenResult> onComplete) {
        // Sends only the public key and the server UUID, with no secret or API key.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("server_uuid", plugin.getServerUuid());
                body.addProperty("plan_id", planId);

                HttpRequest request = supabaseRequestBuilder(supabaseUrl + "/functions/v1/create-checkout", supabaseKey)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .timeout(Duration.ofSeconds(10))
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    // Only url is read from a success body; a missing url ends in the generic
                    // catch.
                    String url = json.get("url").getAsString();
                    // Reuse AuthTokenResult for checkout URL (same structure - url is the important part)
                    plugin.getServer().getScheduler().runTask(plugin, () -> onComplete.accept(AuthTokenResult.success(null, url)));
                } else {
                    String errorMsg = "Failed to create checkout: " + response.statusCode();
                    try {
                        JsonObject errorJson = JsonParser.parseString(response.body()).getAsJsonObject();
                        if (errorJson.has("error")) errorMsg = errorJson.get("error").getAsString();
                    } catch (Exception ignored) {}
                    String finalError = errorMsg;
                    plugin.getServer().getScheduler().runTask(plugin, () -> onComplete.accept(AuthTokenResult.failure(finalError)));
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to request checkout URL: " + e.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> onComplete.accept(AuthTokenResult.failure("Connection error")));
            }
        });
    }

    // Legacy method for compatibility with old code
    @Deprecated
    public void registerUser(UUID minecraftUuid, String username) {
        // Only logs a deprecation notice - server credits now, not user accounts
        plugin.getLogger().info("registerUser is deprecated - using server credits now");
    }

    // ========== Available Styles Endpoint ==========
    
    public record StylesResult(boolean success, List<String> styles, String error) {
        /**
         * A failure carries an empty list, so styles is not null in either outcome when built
         * through these factories.
         */
        public static StylesResult success(List<String> styles) { 
            return new StylesResult(true, styles, null); 
        }
        public static StylesResult failure(String error) { 
            return new StylesResult(false, Collections.emptyList(), error); 
        }
    }
    
    /**
     * Fetch the list of available model styles for this server.
     */
    public void fetchAvailableStyles(Consumer<StylesResult> onComplete) {
        // An unpaired server gets a failure callback and no request is sent.
        CompletableFuture.runAsync(() -> {
            try {
                String serverUuid = plugin.getServerUuid();
                String serverSecret = plugin.getCredentialSnapshot().secret();
                if (serverSecret == null || serverSecret.isBlank()) {
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                        onComplete.accept(StylesResult.failure("Server is not paired")));
                    return;
                }

                var request = availableStylesRequest(supabaseUrl, supabaseKey, serverUuid, serverSecret);

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    List<String> styleNames = new ArrayList<>();
                    
                    // A missing or non-array styleNames still yields success with an empty list;
                    // an element that cannot be read as a string throws and ends in the catch.
                    if (json.has("styleNames") && json.get("styleNames").isJsonArray()) {
                        json.get("styleNames").getAsJsonArray().forEach(el -> 
                            styleNames.add(el.getAsString()));
                    }
                    
                    plugin.getServer().getScheduler().runTask(plugin, () -> 
                        onComplete.accept(StylesResult.success(styleNames)));
                } else {
                    // The error body is not parsed here; only the status code reaches the caller.
                    String errorMsg = "Failed to fetch styles: " + response.statusCode();
                    plugin.getServer().getScheduler().runTask(plugin, () -> 
                        onComplete.accept(StylesResult.failure(errorMsg)));
                }
            } catch (Exception e) {
                // Network errors, malformed JSON and unreadable elements all reach the caller as
                // the same message.
                plugin.getLogger().warning("Failed to fetch styles: " + e.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> 
                    onComplete.accept(StylesResult.failure("Connection error")));
            }
        });
    }
}
