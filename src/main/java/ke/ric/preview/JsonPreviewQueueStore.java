/*
 * Persists the preview delivery queue as one JSON array in a file, with one object per player
 * bundle and its assets nested inside. Every public operation is synchronized and rereads the
 * whole file through all(). save and delete then change that map and rewrite the entire file
 * through write, so the file is the only shared state. Failed reads, including malformed JSON or a
 * missing required field, surface as IllegalStateException, and so do failed writes.
 */
package ke.ric.preview;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class JsonPreviewQueueStore implements PreviewQueueStore {
    private final Path file;

    public JsonPreviewQueueStore(Path file) {
        this.file = file;
    }

    @Override
    public synchronized PreviewBundle load(UUID playerId) {
        return all().get(playerId);
    }

    @Override
    public synchronized void save(PreviewBundle bundle) {
        // Replaces any bundle already stored for the same player, so the file holds at most one
        // bundle per player id.
        Map<UUID, PreviewBundle> bundles = all();
        bundles.put(bundle.playerId(), bundle);
        write(bundles.values());
    }

    @Override
    public synchronized void delete(UUID playerId) {
        Map<UUID, PreviewBundle> bundles = all();
        // The file is rewritten even when the player had no entry.
        bundles.remove(playerId);
        write(bundles.values());
    }

    @Override
    public synchronized List<PreviewBundle> loadAll() {
        return List.copyOf(all().values());
    }

    private Map<UUID, PreviewBundle> all() {
        // A LinkedHashMap keeps the file's order. If two entries share a player id, the later one
        // replaces the earlier value but keeps the first one's position.
        LinkedHashMap<UUID, PreviewBundle> result = new LinkedHashMap<>();
        // A missing file reads as an empty queue rather than an error.
        if (!Files.exists(file)) {
            return result;
        }

        // Both I/O failures and runtime parse errors, such as a non-array root, a missing key or a
        // bad UUID, URI or instant, are wrapped in one IllegalStateException.
        try {
            JsonParser.parseString(Files.readString(file)).getAsJsonArray().forEach(element -> {
                JsonObject json = element.getAsJsonObject();
                UUID playerId = UUID.fromString(json.get("player_id").getAsString());
                ArrayList<PreviewAsset> assets = new ArrayList<>();
                json.getAsJsonArray("assets").forEach(assetElement -> {
                    JsonObject asset = assetElement.getAsJsonObject();
                    assets.add(new PreviewAsset(
                            asset.get("asset_id").getAsString(),
                            asset.get("profile").getAsString(),
                            asset.get("display_name").getAsString(),
                            URI.create(asset.get("signed_url").getAsString()),
                            asset.get("sha256").getAsString(),
                            Instant.parse(asset.get("expires_at").getAsString())));
                });
                // Bundles written without refresh_attempt load with zero attempts, and optional
                // string fields that are absent or JSON null load as null.
                result.put(playerId, new PreviewBundle(
                        playerId,
                        json.get("generation_id").getAsString(),
                        json.get("prompt").getAsString(),
                        optional(json, "capability_spec"),
                        optional(json, "capability_warning"),
                        assets,
                        json.has("refresh_attempt") ? json.get("refresh_attempt").getAsInt() : 0,
                        optional(json, "abandoned_reason")));
            });
            return result;
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Could not read preview delivery queue", exception);
        }
    }

    private void write(Iterable<PreviewBundle> bundles) {
        JsonArray array = new JsonArray();
        bundles.forEach(bundle -> {
            JsonObject json = new JsonObject();
            json.addProperty("player_id", bundle.playerId().toString());
            json.addProperty("generation_id", bundle.generationId());
            json.addProperty("prompt", bundle.prompt());
            // Null optional fields are left out rather than written as JSON null, and optional()
            // reads either form back as null.
            if (bundle.capabilitySpec() != null) {
                json.addProperty("capability_spec", bundle.capabilitySpec());
            }
            if (bundle.capabilityWarning() != null) {
                json.addProperty("capability_warning", bundle.capabilityWarning());
            }
            json.addProperty("refresh_attempt", bundle.refreshAttempt());
            if (bundle.abandonedReason() != null) {
                json.addProperty("abandoned_reason", bundle.abandonedReason());
            }
            JsonArray assets = new JsonArray();
            bundle.assets().forEach(asset -> {
                JsonObject item = new JsonObject();
                item.addProperty("asset_id", asset.assetId());
                item.addProperty("profile", asset.profile());
                item.addProperty("display_name", asset.displayName());
                item.addProperty("signed_url", asset.signedUrl().toString());
                item.addProperty("sha256", asset.sha256());
                item.addProperty("expires_at", asset.urlExpiresAt().toString());
                assets.add(item);
            });
            json.add("assets", assets);
            array.add(json);
        });

        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            // The data goes to a sibling file with a .tmp suffix first and is then moved over the
            // target, so the target is replaced whole rather than rewritten in place.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, array.toString(), StandardCharsets.UTF_8);
            try {
                // If the atomic move fails with any IOException, the move is retried without
                // ATOMIC_MOVE; a failure there propagates as the persist error.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupported) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not persist preview delivery queue", exception);
        }
    }

    private String optional(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }
}
