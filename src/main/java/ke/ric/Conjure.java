/*
 * Plugin entry point that reads config.yml, builds the shared client, stores and services, and
 * wires them together through callbacks that move work onto the server's main thread. onEnable
 * must finish before any getter returns a non-null service. The server secret lives in apiKey,
 * together with credentialVersion; setServerSecret changes both and persists them, so credential
 * checks can tell a stale rejection from a current one. Finished generations flow from
 * GenerationService into handleTerminalGeneration, which queues previews in PreviewService and
 * then delivers them. Expired preview URLs are handed to PreviewRefreshService.
 */
package ke.ric;

import java.time.Clock;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import ke.ric.client.ConjureClient;
import ke.ric.commands.ConjureCommand;
import ke.ric.generation.BackoffPolicy;
import ke.ric.generation.GenerationDraftService;
import ke.ric.generation.GenerationJobStatus;
import ke.ric.generation.GenerationService;
import ke.ric.generation.GenerationStatus;
import ke.ric.generation.JsonGenerationDraftStore;
import ke.ric.generation.JsonPendingGenerationStore;
import ke.ric.generation.PendingGeneration;
import ke.ric.listeners.PlayerListener;
import ke.ric.map.PreviewMapData;
import ke.ric.minting.MintingIntegration;
import ke.ric.pairing.CredentialFailurePolicy;
import ke.ric.pairing.ServerCredentialStore;
import ke.ric.pairing.ServerPairingService;
import ke.ric.preview.BukkitPreviewDelivery;
import ke.ric.preview.JsonPreviewQueueStore;
import ke.ric.preview.PreviewBundle;
import ke.ric.preview.PreviewRefreshService;
import ke.ric.preview.PreviewService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for Conjure
 */
public class Conjure extends JavaPlugin {
    /**
     * Set at the start of onEnable, so getInstance returns null until the plugin has been enabled
     * once.
     */
    private static Conjure instance;
    private ConjureClient client;
    private String serverUuid;
    private String serverName;
    private String serverAddress;
    private String dashboardUrl;
    private boolean developmentCommandsEnabled;
    private String apiKey;
    private GenerationService generationService;
    private GenerationDraftService generationDraftService;
    private PreviewService previewService;
    private ServerPairingService pairingService;
    private ConjureCommand commandHandler;
    private PreviewRefreshService previewRefreshService;
    private CredentialFailurePolicy credentialFailurePolicy;
    /**
     * Incremented on every secret change, so a captured version identifies which secret a request
     * used.
     */
    private final AtomicLong credentialVersion = new AtomicLong();

    /**
     * Pairs a secret with the version it was read under; getCredentialSnapshot builds it under the
     * same lock as setServerSecret, so the two always match.
     */
    public record CredentialSnapshot(String secret, long version) {}

    @Override
    public void onEnable() {
        instance = this;

        // Load or create config
        saveDefaultConfig();

        // Validate config
        String supabaseUrl = getConfig().getString("supabase.url");
        String supabaseKey = getConfig().getString("supabase.anon_key");

        // A missing or empty URL or key disables the plugin and returns before any service is
        // built, so every service getter stays null.
        if (supabaseUrl == null || supabaseUrl.isEmpty() || supabaseKey == null || supabaseKey.isEmpty()) {
            getLogger().severe("Supabase URL or key not configured! Please edit config.yml");
            getLogger().severe("Disabling Conjure...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Load or generate server UUID
        serverUuid = getConfig().getString("server-uuid", "");
        // An empty or absent id is replaced once and saved, so later starts reuse the same value.
        if (serverUuid == null || serverUuid.isEmpty()) {
            serverUuid = generateServerUuid();
            getConfig().set("server-uuid", serverUuid);
            saveConfig();
            getLogger().info("Generated new server UUID: " + serverUuid);
        }

        // Load server name (optional)
        serverName = ServerNameResolver.resolve(
                getConfig().getString("server-name", ""),
                getServer().getMotd(),
                getServer().getName(),
                getServer().getMinecraftVersion());

        // Load server address (optional)
        serverAddress = getConfig().getString("server-address", "");
        dashboardUrl = getConfig().getString("dashboard-url", "https://dashboard.example");
        developmentCommandsEnabled = getConfig().getBoolean("development-commands-enabled", false);
        apiKey = getConfig().getString("server-secret", "");
        // server-secret wins; api-key is read only when server-secret is blank, and
        // setServerSecret later removes api-key from the config.
        if (apiKey == null || apiKey.isBlank()) {
            // Fall back to the legacy api-key setting.
            apiKey = getConfig().getString("api-key", "");
        }

        // Initialize client
        client = new ConjureClient(this, supabaseUrl, supabaseKey);

        // Initialize preview map
        PreviewMapData.init(this);

        JsonPendingGenerationStore generationStore = new JsonPendingGenerationStore(
                getDataFolder().toPath().resolve("pending-generations.json"));
        // The draft expiry is clamped to 1..1440 minutes, for example 0 becomes 1 and 5000 becomes
        // 1440; the default is 30.
        int draftMinutes = Math.max(1, Math.min(1440, getConfig().getInt("generation-ui.draft-expiry-minutes", 30)));
        generationDraftService = new GenerationDraftService(
                new JsonGenerationDraftStore(getDataFolder().toPath().resolve("generation-drafts.json")),
                Clock.systemUTC(), Duration.ofMinutes(draftMinutes), () -> UUID.randomUUID().toString());
        JsonPreviewQueueStore previewStore = new JsonPreviewQueueStore(
                getDataFolder().toPath().resolve("preview-deliveries.json"));
        previewService = new PreviewService(previewStore, new BukkitPreviewDelivery(), Clock.systemUTC());
        pairingService = new ServerPairingService(client, new ServerCredentialStore() {
            @Override public void saveSecret(String secret) { setServerSecret(secret); }
            @Override public void clearSecret() { setServerSecret(null); }
            // Clears the secret only if no secret change happened since the caller captured the
            // version, so a rejection of an old secret cannot wipe a newly paired one.
            @Override public void clearSecretIfVersion(long version) {
                if (credentialVersion.get() == version) {
                    setServerSecret(null);
                }
            }
        }, getLogger(), action -> {
            // Callback work runs inline on the main thread, and from any other thread it is
            // scheduled onto the main thread.
            if (Bukkit.isPrimaryThread()) action.run();
            else getServer().getScheduler().runTask(this, action);
        });
        // Classification reads the live credential version. A rejected credential goes to the
        // pairing service, and the affected player is told to re-pair.
        credentialFailurePolicy = new CredentialFailurePolicy(credentialVersion::get,
                pairingService::handleCredentialRejected, this::notifyPairingRequired);
        // The scheduler adapter rounds milliseconds up to 50 ms ticks with a floor of one tick,
        // for example 1500 ms gives (1500+49)/50 = 30 ticks and 0 ms gives 49/50 = 0, raised to 1.
        generationService = new GenerationService(client, generationStore,
                (task, delayMillis) -> getServer().getScheduler().runTaskLater(this, task,
                        Math.max(1L, (delayMillis + 49L) / 50L)),
                this::handleTerminalGeneration, new BackoffPolicy(1500L, 30_000L), (pending, error) -> {
                    GenerationService.ErrorDisposition disposition = credentialFailurePolicy
                            .classify(pending.playerId(), error);
                    // Only abandoned jobs that already have a job id and failed with an API error
                    // notify the player. The notice is scheduled on the main thread and the
                    // policy's disposition is returned unchanged.
                    if (disposition == GenerationService.ErrorDisposition.ABANDON && pending.jobId() != null
                            && error instanceof ConjureClient.ApiException apiError) {
                        getServer().getScheduler().runTask(this, () -> {
                            // The handler exists only if the conjure command was found at startup,
                            // and callbacks may fire before it is assigned.
                            if (commandHandler != null) {
                                commandHandler.onGenerationPollingFailed(pending.playerId(), apiError.getMessage());
                            }
                        });
                    }
                    return disposition;
                });
        // Shares the credential policy and tick rounding with generation. After a successful
        // refresh, queued previews are delivered on the main thread, and a quarantined bundle
        // notifies the player.
        previewRefreshService = new PreviewRefreshService(client, previewService,
                (task, delayMillis) -> getServer().getScheduler().runTaskLater(this, task,
                        Math.max(1L, (delayMillis + 49L) / 50L)),
                new BackoffPolicy(1500L, 30_000L), credentialFailurePolicy::classify, playerId ->
                getServer().getScheduler().runTask(this, () -> previewService.deliverQueued(playerId)),
                this::notifyPreviewQuarantined);

        // Initialize minting integration
        MintingIntegration.getInstance().initialize(this);

        // Register commands
        PluginCommand conjureCommand = getCommand("conjure");
        if (conjureCommand != null) {
            commandHandler = new ConjureCommand(this);
            conjureCommand.setExecutor(commandHandler);
            conjureCommand.setTabCompleter(commandHandler);
        }

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        // Unfinished work resumes only when a secret is present; without one, polling would fail
        // until pairing.
        if (apiKey != null && !apiKey.isBlank()) resumeGenerations();

        getLogger().info("Conjure has been enabled!");
        // Only the first eight characters are logged, which for a generated id is the prefix and
        // four hex digits.
        getLogger().info("   Server UUID: " + serverUuid.substring(0, 8) + "...");
        getLogger().info("   Use /cj credits to check your generation credit balance");
        getLogger().info("   Use /cj gen <prompt> to generate pixel art");
    }

    @Override
    public void onDisable() {
        // Shutdown minting integration
        MintingIntegration.getInstance().shutdown();

        getLogger().info("Conjure has been disabled!");
    }

    private String generateServerUuid() {
        // Produces the prefix followed by 32 hex digits, because the dashes are removed.
        return "srv_" + UUID.randomUUID().toString().replace("-", "");
    }

    public static Conjure getInstance() {
        return instance;
    }

    public ConjureClient getClient() {
        return client;
    }

    public String getServerUuid() {
        return serverUuid;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getDashboardUrl() {
        return dashboardUrl;
    }

    public boolean isDevelopmentCommandsEnabled() {
        return developmentCommandsEnabled;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Synchronized with setServerSecret so a caller never sees a new secret with an old version or
     * the reverse.
     */
    public synchronized CredentialSnapshot getCredentialSnapshot() {
        return new CredentialSnapshot(apiKey, credentialVersion.get());
    }

    public GenerationService getGenerationService() { return generationService; }
    public GenerationDraftService getGenerationDraftService() { return generationDraftService; }
    public PreviewService getPreviewService() { return previewService; }
    public ServerPairingService getPairingService() { return pairingService; }

    /** Resumes unfinished generations and preview refreshes for online players. */
    public void resumeGenerations() {
        // Restarts polling for persisted pending jobs, then refreshes previews for players who are
        // online.
        generationService.resumeUnfinished();
        previewRefreshService.resumeOnline();
    }

    public void deliverQueuedPreviews(UUID playerId) {
        // An expired URL triggers a refresh. A quarantined bundle repeats the notice with its
        // stored reason, if the bundle is still queued.
        PreviewService.DeliveryResult result = previewService.deliverQueued(playerId);
        if (result == PreviewService.DeliveryResult.URL_EXPIRED) previewRefreshService.refresh(playerId);
        if (result == PreviewService.DeliveryResult.QUARANTINED) {
            PreviewBundle queued = previewService.queued(playerId);
            if (queued != null) notifyPreviewQuarantined(playerId, queued.abandonedReason());
        }
    }

    /** Retries a quarantined preview bundle for one player. */
    public boolean retryQuarantinedPreviews(UUID playerId) {
        // A refresh starts only when the service accepted the retry, and the result tells the
        // caller whether anything was retried.
        if (!previewService.retryQuarantined(playerId)) return false;
        previewRefreshService.refresh(playerId);
        return true;
    }

    /** Discards quarantined previews for one player. */
    public boolean clearQuarantinedPreviews(UUID playerId) {
        return previewService.clearQuarantined(playerId);
    }

    private void handleTerminalGeneration(PendingGeneration pending, GenerationStatus status) {
        // Completed previews are queued on the calling thread first, so they are stored even if
        // the player is offline or the scheduled task never runs.
        if (status.status() == GenerationJobStatus.COMPLETE) {
            previewService.queueOnly(pending.playerId(), pending.prompt(), status.capabilitySpec(), status);
        }
        // Delivery and the player notice happen on the main thread, and only completed jobs are
        // delivered; every terminal status reaches the command handler.
        getServer().getScheduler().runTask(this, () -> {
            if (status.status() == GenerationJobStatus.COMPLETE) {
                previewService.deliverQueued(pending.playerId());
            }
            if (commandHandler != null) commandHandler.onGenerationTerminal(pending.playerId(), status);
        });
    }

    private void notifyPairingRequired(UUID playerId) {
        getServer().getScheduler().runTask(this, () -> {
            // Offline players receive nothing; the message is dropped rather than queued.
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.sendMessage(Component.text("Conjure server access was revoked or rotated. " +
                        "Ask an admin to run /cj pair <code>.", NamedTextColor.RED));
            }
        });
    }

    private void notifyPreviewQuarantined(UUID playerId, String reason) {
        getServer().getScheduler().runTask(this, () -> {
            Player player = Bukkit.getPlayer(playerId);
            // The quarantine notice is sent only to online players, and the bundle itself is left
            // queued.
            if (player == null) return;
            player.sendMessage(Component.text("Your paid previews are preserved, but their URLs cannot be refreshed: "
                    + reason, NamedTextColor.RED));
            player.sendMessage(Component.text("Use /cj previews retry to try again, or /cj previews clear to discard them and generate again.",
                    NamedTextColor.YELLOW));
        });
    }

    private synchronized void setServerSecret(String secret) {
        // Null clears the secret by storing an empty string. Each call bumps the version even when
        // the value is unchanged, writes server-secret and removes the legacy api-key entry.
        apiKey = secret == null ? "" : secret;
        credentialVersion.incrementAndGet();
        getConfig().set("server-secret", apiKey);
        getConfig().set("api-key", null);
        saveConfig();
    }
}
