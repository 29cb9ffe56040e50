/*
 * Keeps pending generation jobs durable with Gson as a JSON array in one file, keyed by
 * persistence id. Each operation reloads the whole file into an ordered map, applies one change
 * and rewrites the full array through a temporary file moved over the target. The conditional
 * methods first compare the stored job with an expected copy and change nothing if it differs,
 * which lets callers detect that another update came first. All public methods synchronize on the
 * instance, so they serialize only within one store object.
 */
package ke.ric.generation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class JsonPendingGenerationStore implements PendingGenerationStore {
    private final Path file;

    public JsonPendingGenerationStore(Path file) {
        this.file = file;
    }

    @Override
    public synchronized List<PendingGeneration> loadAll() {
        if (!Files.exists(file)) {
            // A missing file means no pending jobs.
            return List.of();
        }
        try {
            JsonArray array = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
            ArrayList<PendingGeneration> result = new ArrayList<>();
            array.forEach(element -> result.add(read(element.getAsJsonObject())));
            // Returns an unmodifiable copy, so callers cannot alter the loaded list.
            return List.copyOf(result);
        } catch (IOException | RuntimeException exception) {
            // Malformed JSON, missing required fields and unknown entry point names are reported
            // as the same IllegalStateException as read errors.
            throw new IllegalStateException("Could not read pending generation state", exception);
        }
    }

    @Override
    public synchronized void save(PendingGeneration generation) {
        Map<String, PendingGeneration> jobs = current();
        // Saving an existing persistence id replaces that entry in place; a new id is appended.
        jobs.put(generation.persistenceId(), generation);
        write(jobs.values());
    }

    @Override
    public synchronized void delete(String persistenceId) {
        Map<String, PendingGeneration> jobs = current();
        jobs.remove(persistenceId);
        write(jobs.values());
    }

    @Override
    public synchronized boolean replaceIfUnchanged(PendingGeneration expected, PendingGeneration update) {
        Map<String, PendingGeneration> jobs = current();
        // Compared with equals, so any field change fails the check, such as a poll count raised
        // by nextAttempt; an absent id compares against null and fails too.
        if (!expected.equals(jobs.get(expected.persistenceId()))) {
            return false;
        }
        // If update carries a different persistence id, the expected entry stays and update is
        // added beside it.
        jobs.put(update.persistenceId(), update);
        write(jobs.values());
        return true;
    }

    @Override
    public synchronized boolean deleteIfUnchanged(PendingGeneration expected) {
        Map<String, PendingGeneration> jobs = current();
        // Deletes only the exact copy the caller read; a newer version of the job survives.
        if (!expected.equals(jobs.get(expected.persistenceId()))) {
            return false;
        }
        jobs.remove(expected.persistenceId());
        write(jobs.values());
        return true;
    }

    @Override
    public synchronized boolean completeIfUnchanged(PendingGeneration expected, Runnable completion) {
        Map<String, PendingGeneration> jobs = current();
        if (!expected.equals(jobs.get(expected.persistenceId()))) {
            return false;
        }
        // The completion runs while the lock is held and before removal. If it throws, the job is
        // neither removed nor rewritten and the exception propagates.
        completion.run();
        jobs.remove(expected.persistenceId());
        write(jobs.values());
        return true;
    }

    private Map<String, PendingGeneration> current() {
        // File order is kept; duplicate persistence ids collapse to the last one.
        LinkedHashMap<String, PendingGeneration> result = new LinkedHashMap<>();
        loadAll().forEach(job -> result.put(job.persistenceId(), job));
        return result;
    }

    private void write(Iterable<PendingGeneration> jobs) {
        JsonArray array = new JsonArray();
        jobs.forEach(job -> array.add(write(job)));
        atomicWrite(array.toString());
    }

    private JsonObject write(PendingGeneration job) {
        JsonObject json = new JsonObject();
        json.addProperty("persistence_id", job.persistenceId());
        json.addProperty("idempotency_key", job.idempotencyKey());
        // job_id is left out until the job has one; read maps its absence back to null.
        if (job.jobId() != null) {
            json.addProperty("job_id", job.jobId());
        }
        json.addProperty("player_id", job.playerId().toString());
        json.addProperty("player_name", job.playerName());
        json.addProperty("prompt", job.prompt());
        json.addProperty("item_behavior", job.itemBehavior());
        // capability_spec is likewise written only when present.
        if (job.capabilitySpec() != null) {
            json.addProperty("capability_spec", job.capabilitySpec());
        }
        json.addProperty("entry_point", job.entryPoint().name());
        JsonObject context = new JsonObject();
        // These three context values are written unconditionally, while player_uuid and
        // player_name below are skipped when null; optional reads both an absent key and JSON null
        // as null.
        context.addProperty("plugin_version", job.clientContext().pluginVersion());
        context.addProperty("paper_version", job.clientContext().paperVersion());
        context.addProperty("mint_backend", job.clientContext().mintBackend());
        if (job.clientContext().playerUuid() != null) {
            context.addProperty("player_uuid", job.clientContext().playerUuid());
        }
        if (job.clientContext().playerName() != null) {
            context.addProperty("player_name", job.clientContext().playerName());
        }
        json.add("client_context", context);
        // Persisting the count lets a reload continue from the same poll attempt.
        json.addProperty("poll_attempt", job.pollAttempt());
        JsonObject controls = new JsonObject();
        controls.addProperty("palette", job.controls().palette());
        controls.addProperty("content_size", job.controls().contentSize());
        controls.addProperty("outline", job.controls().outline());
        controls.addProperty("outline_weight", job.controls().outlineWeight());
        controls.addProperty("detail", job.controls().detail());
        json.add("controls", controls);
        return json;
    }

    private PendingGeneration read(JsonObject json) {
        JsonObject controls = json.getAsJsonObject("controls");
        // Records without item_behavior, entry_point or client_context still load, defaulting to
        // an empty string, UNKNOWN and the unknown context respectively; poll_attempt, controls
        // and the ids are required.
        return new PendingGeneration(
                json.get("persistence_id").getAsString(),
                json.get("idempotency_key").getAsString(),
                optional(json, "job_id"),
                UUID.fromString(json.get("player_id").getAsString()),
                json.get("player_name").getAsString(),
                json.get("prompt").getAsString(),
                new GenerationControls(
                        controls.get("palette").getAsInt(),
                        controls.get("content_size").getAsString(),
                        controls.get("outline").getAsString(),
                        controls.get("outline_weight").getAsString(),
                        controls.get("detail").getAsString()
                ),
                optional(json, "item_behavior") == null ? "" : optional(json, "item_behavior"),
                optional(json, "capability_spec"),
                json.get("poll_attempt").getAsInt(),
                json.has("entry_point")
                        ? GenerationEntryPoint.valueOf(json.get("entry_point").getAsString())
                        : GenerationEntryPoint.UNKNOWN,
                readContext(json)
        );
    }

    private ClientGenerationContext readContext(JsonObject json) {
        // A client_context that is absent or not an object, such as JSON null, falls back to the
        // unknown context.
        if (json.has("client_context") && json.get("client_context").isJsonObject()) {
            JsonObject value = json.getAsJsonObject("client_context");
            return new ClientGenerationContext(
                    optional(value, "plugin_version"),
                    optional(value, "paper_version"),
                    optional(value, "mint_backend"),
                    optional(value, "player_uuid"),
                    optional(value, "player_name")
            );
        }
        return ClientGenerationContext.unknown();
    }

    private String optional(JsonObject json, String key) {
        // Absent keys and JSON null both read as null, so nullable fields round-trip.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private void atomicWrite(String value) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            // The full array goes to a .tmp sibling first, so the target is replaced only after
            // the new text is complete.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, value, StandardCharsets.UTF_8);
            try {
                Files.move(
                        temporary,
                        file,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (IOException unsupported) {
                // Falls back to a plain replacing move when the atomic move throws any
                // IOException.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not persist pending generation state", exception);
        }
    }
}
