package ke.ric;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import ke.ric.backend.BackendStub;
import ke.ric.map.PreviewMapData;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.host.InMemoryServer;
import org.bukkit.host.StubPlayer;
import org.bukkit.host.StubSender;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the backend stand-in and the in-memory server with the real plug-in (and any item plug-in
 * stand-ins), as a server owner would, for the job tests.
 */
public abstract class ConjureHarness {
    protected static final String ANON_KEY = "test-anon-key";

    @TempDir
    protected Path folder;
    protected BackendStub backend;
    protected InMemoryServer server;

    /**
     * Starts the backend with the credits and the server with config.yml holding the backend's
     * address plus the given settings (dotted keys), and the plug-ins whose classes are given.
     */
    protected InMemoryServer start(int credits, Map<String, Object> settings, Class<?>... standIns) throws Exception {
        backend = BackendStub.start(0, ANON_KEY, credits);
        Path configFile = folder.resolve("plugins/Conjure/config.yml");
        Files.createDirectories(configFile.getParent());
        YamlConfiguration config = new YamlConfiguration();
        config.set("supabase.url", backend.url());
        config.set("supabase.anon_key", ANON_KEY);
        settings.forEach(config::set);
        config.save(configFile.toFile());
        List<Path> plugins = new ArrayList<>();
        plugins.add(location(Conjure.class));
        for (Class<?> standIn : standIns) plugins.add(location(standIn));
        server = InMemoryServer.start(folder, plugins).tickMillis(2);
        return server;
    }

    /** Pairs the server through /cj pair with a fresh code, as an admin at the console would. */
    protected void pair() {
        server.command(server.console(), "cj pair " + backend.newPairingCode());
        await(() -> !Conjure.getInstance().getApiKey().isBlank());
    }

    /** Joins a player, an operator when asked. */
    protected StubPlayer join(String name, boolean op) {
        server.setOp(name, op);
        return server.join(name);
    }

    /** Runs ticks until the condition holds, failing the test after a bounded wait. */
    protected void await(BooleanSupplier condition) {
        assertTrue(server.tickUntil(condition, 5_000), "condition not reached in time");
    }

    /** Ticks until the sender received a message containing the text, and returns that message. */
    protected String awaitMessage(StubSender sender, String text) {
        await(() -> count(sender, text) > 0);
        return sender.plainMessages().stream().filter(message -> message.contains(text)).findFirst().orElseThrow();
    }

    /** How many messages the sender received that contain the text. */
    protected static long count(StubSender sender, String text) {
        return sender.plainMessages().stream().filter(message -> message.contains(text)).count();
    }

    /** The preview maps in the player's inventory. */
    protected static List<ItemStack> previewMaps(StubPlayer player) {
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .filter(PreviewMapData::isPreviewMap).toList();
    }

    @AfterEach
    void stopAll() {
        if (server != null) server.stop();
        if (backend != null) backend.stop();
    }

    private static Path location(Class<?> type) throws URISyntaxException {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
