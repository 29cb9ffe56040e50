/*
 * Persists generation drafts with Gson as one JSON array in a single file. Every call rereads and
 * parses the whole file. Writes rebuild an id-keyed map from that file, change the map and rewrite
 * the full array through a temporary file that is then moved over the target. Each public method
 * synchronizes on the store instance, which serializes calls on that one instance only.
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
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class JsonGenerationDraftStore implements GenerationDraftStore {
    private final Path file;

    public JsonGenerationDraftStore(Path file) {
        this.file = file;
    }

    @Override
    public synchronized List<GenerationDraft> loadAll() {
        // A missing file is an empty store, not an error; the first write creates it.
        if (!Files.exists(file)) return List.of();
        try {
            JsonArray array = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
            return array.asList().stream().map(value -> read(value.getAsJsonObject())).toList();
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Could not read generation drafts", exception);
        }
    }

    @Override
    public synchronized Optional<GenerationDraft> find(String id) {
        // Linear scan over a fresh read; the first draft with a matching id wins.
        return loadAll().stream().filter(draft -> draft.id().equals(id)).findFirst();
    }

    @Override
    public synchronized void save(GenerationDraft draft) {
        Map<String, GenerationDraft> drafts = current();
        // Put replaces an existing id in place, keeping its position in the file, or appends a new
        // id at the end.
        drafts.put(draft.id(), draft);
        write(drafts.values());
    }

    @Override
    public synchronized void delete(String id) {
        Map<String, GenerationDraft> drafts = current();
        drafts.remove(id);
        write(drafts.values());
    }

    @Override
    public synchronized boolean replaceIfUnchanged(GenerationDraft expected, GenerationDraft update) {
        Map<String, GenerationDraft> drafts = current();
        // Compares the stored draft with equals; an absent id yields null and so false. Example:
        // if another caller saved a change after expected was read, nothing is written.
        if (!expected.equals(drafts.get(expected.id()))) {
            return false;
        }
        // Stored under update's id; if that differs from expected's id, both entries remain.
        drafts.put(update.id(), update);
        write(drafts.values());
        return true;
    }

    private Map<String, GenerationDraft> current() {
        // Insertion order keeps the file's order across rewrites; repeated ids collapse to the
        // last one read.
        LinkedHashMap<String, GenerationDraft> drafts = new LinkedHashMap<>();
        loadAll().forEach(draft -> drafts.put(draft.id(), draft));
        return drafts;
    }

    private void write(Iterable<GenerationDraft> drafts) {
        JsonArray array = new JsonArray();
        drafts.forEach(draft -> array.add(write(draft)));
        atomicWrite(array.toString());
    }

    private JsonObject write(GenerationDraft draft) {
        JsonObject json = new JsonObject();
        json.addProperty("id", draft.id());
        json.addProperty("player_id", draft.playerId().toString());
        json.addProperty("player_name", draft.playerName());
        json.addProperty("prompt", draft.prompt());
        json.addProperty("item_behavior", draft.itemBehavior());
        json.addProperty("entry_point", draft.entryPoint().name());
        // Instants are written as ISO-8601 text, which Instant.parse in read accepts back.
        json.addProperty("created_at", draft.createdAt().toString());
        json.addProperty("expires_at", draft.expiresAt().toString());
        json.addProperty("state", draft.state().name());
        JsonObject controls = new JsonObject();
        controls.addProperty("palette", draft.controls().palette());
        controls.addProperty("content_size", draft.controls().contentSize());
        controls.addProperty("outline", draft.controls().outline());
        controls.addProperty("outline_weight", draft.controls().outlineWeight());
        controls.addProperty("detail", draft.controls().detail());
        json.add("controls", controls);
        return json;
    }

    private GenerationDraft read(JsonObject json) {
        JsonObject controls = json.getAsJsonObject("controls");
        // A draft without item_behavior reads as an empty string; every other field is required.
        return new GenerationDraft(
                json.get("id").getAsString(),
                UUID.fromString(json.get("player_id").getAsString()),
                json.get("player_name").getAsString(),
                json.get("prompt").getAsString(),
                json.has("item_behavior") ? json.get("item_behavior").getAsString() : "",
                new GenerationControls(
                        controls.get("palette").getAsInt(),
                        controls.get("content_size").getAsString(),
                        controls.get("outline").getAsString(),
                        controls.get("outline_weight").getAsString(),
                        controls.get("detail").getAsString()
                ),
                GenerationEntryPoint.valueOf(json.get("entry_point").getAsString()),
                Instant.parse(json.get("created_at").getAsString()),
                Instant.parse(json.get("expires_at").getAsString()),
                GenerationDraft.State.valueOf(json.get("state").getAsString())
        );
    }

    private void atomicWrite(String value) {
        try {
            // toAbsolutePath gives a bare file name a parent directory to create.
            Files.createDirectories(file.toAbsolutePath().getParent());
            // Example: drafts.json is first written to drafts.json.tmp beside it, so the target is
            // replaced only after the full text has been written.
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
                // Any IOException from the atomic move, including a file system that does not
                // support it, falls back to a plain replacing move.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not persist generation drafts", exception);
        }
    }
}
