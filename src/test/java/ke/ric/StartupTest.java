package ke.ric;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.host.InMemoryServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartupTest extends ConjureHarness {

    @Test
    void blankBackendSettingsDisableThePlugin() throws Exception {
        // Calling InMemoryServer.start directly skips the harness's config.yml, so neither
        // supabase.url nor supabase.anon_key is set.
        server = InMemoryServer.start(folder, List.of(
                Path.of(Conjure.class.getProtectionDomain().getCodeSource().getLocation().toURI())));

        assertTrue(server.log().contains("[Conjure] Supabase URL or key not configured! Please edit config.yml"));
        assertFalse(Bukkit.getPluginManager().isPluginEnabled("Conjure"));
    }

    @Test
    void configuredPluginEnablesAndReportsTheMintingSelection() throws Exception {
        start(5, Map.of());

        String uuid = YamlConfiguration.loadConfiguration(
                folder.resolve("plugins/Conjure/config.yml").toFile()).getString("server-uuid");
        // The plug-in writes server-uuid back into config.yml as "srv_" followed by 32 lowercase
        // hex digits; the value is passed as the failure message.
        assertTrue(uuid.matches("srv_[0-9a-f]{32}"), uuid);
        List<String> log = server.log();
        assertTrue(log.contains("[Conjure] Conjure has been enabled!"));
        assertTrue(log.stream().anyMatch(line -> line.startsWith(
                "[Conjure] No compatible item minting backend is available (")), log.toString());
        assertTrue(Bukkit.getPluginManager().isPluginEnabled("Conjure"));

        // Stopping here lets the disable line be checked, and clearing server keeps stopAll from
        // stopping it a second time.
        server.stop();
        assertTrue(server.log().contains("[Conjure] Conjure has been disabled!"));
        server = null;
    }
}
