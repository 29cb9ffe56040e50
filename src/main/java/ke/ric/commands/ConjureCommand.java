/*
 * Routes the /cj subcommands, moves player generation drafts from creation through book or dialog
 * editing to submission, relays generation outcomes to players, and runs quick mints of held
 * preview maps. onCommand picks a handler by the first argument. Drafts are created in handleGen,
 * edited through tagged writable books tracked in bookPrompts or through dialogs answered by
 * dialogHandler, shown as written review books, and submitted through GenerationSubmissionService
 * with the paid or mock mode kept in draftModes. Results of the generation, pairing, reload and
 * mint futures are moved back to the server thread before players or inventories are touched.
 * QuickMint gathers a texture and capability off the server thread, then renders, installs and
 * hands out the item on it, running its completion callback at most once.
 */
package ke.ric.commands;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import ke.ric.Conjure;
import ke.ric.client.ConjureClient;
import ke.ric.generation.ClientGenerationContext;
import ke.ric.generation.DevelopmentGenerationPolicy;
import ke.ric.generation.GenerationAsset;
import ke.ric.generation.GenerationBookReview;
import ke.ric.generation.GenerationCommandInput;
import ke.ric.generation.GenerationControls;
import ke.ric.generation.GenerationDialogUi;
import ke.ric.generation.GenerationDraft;
import ke.ric.generation.GenerationDraftSeed;
import ke.ric.generation.GenerationDraftService;
import ke.ric.generation.GenerationEntryPoint;
import ke.ric.generation.GenerationReplayPolicy;
import ke.ric.generation.GenerationRequest;
import ke.ric.generation.GenerationStatus;
import ke.ric.generation.GenerationSubmissionService;
import ke.ric.map.PreviewMapData;
import ke.ric.map.PreviewMapRenderer;
import ke.ric.minting.BackendProbe;
import ke.ric.minting.MintBackendId;
import ke.ric.minting.MintingIntegration;
import ke.ric.minting.RenderedMintItem;
import ke.ric.nexo.ItemCapabilitySpec;
import ke.ric.nexo.ItemCapabilityValidator;
import ke.ric.nexo.ManualApplyGuidance;
import ke.ric.nexo.MintAssetRefresher;
import ke.ric.nexo.MintCapabilityRefresher;
import ke.ric.nexo.MintContext;
import ke.ric.nexo.MintFinalizer;
import ke.ric.nexo.MintResult;
import ke.ric.pairing.PairingResult;
import ke.ric.preview.PreviewBundle;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles the /conjure (/cj) command, the book and dialog flows, and the player notices.
 */
public class ConjureCommand implements CommandExecutor, TabCompleter {
    /**
     * Permission node that gates pair, mint, dashboard and upgrade, is one of the conditions for
     * mock and debug generation, and selects the admin variant of the manual-apply guidance after
     * a staged mint.
     */
    private static final String ADMIN = "conjure.admin";
    /**
     * First-word tab completions; each entry has a matching case in onCommand, so every suggestion
     * is a subcommand that runs.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "gen", "draft", "pair", "credits", "previews", "mint", "dashboard", "upgrade", "styles", "reroll");
    /**
     * Second-word suggestions keyed by lower-case subcommand; a subcommand absent from the map
     * suggests nothing. The gen entries are only suggestions; parsing the flags is left to
     * GenerationCommandInput.
     */
    private static final Map<String, List<String>> SECOND_WORDS = Map.of(
            "gen", List.of("--book", "--dialog", "--props", "--palette", "--content-size", "--outline",
                    "--outline-weight", "--detail", "--mock", "--debug"),
            "draft", List.of("submit", "edit", "edit_behavior", "cycle", "cancel"),
            "previews", List.of("retry", "clear"),
            "mint", List.of("apply", "status"));

    private final Conjure plugin;
    /**
     * Marks writable books handed out by enterBookPromptMode, which stores the byte 1 under it;
     * the key is created once in the constructor and exposed through getConjureBookKey.
     */
    private final NamespacedKey conjureBookKey;
    /**
     * Wraps the same draft service the plugin exposes, so drafts reviewed here are the ones it
     * submits.
     */
    private final GenerationSubmissionService submissions;
    private final GenerationDialogUi dialogs = new GenerationDialogUi();
    // Players writing a prompt or behaviour into a tagged book, by player id.
    private final Map<UUID, BookPrompt> bookPrompts = new ConcurrentHashMap<>();
    // Paid or mock, as granted when each draft was opened.
    private final Map<String, DevelopmentGenerationPolicy.ExecutionMode> draftModes = new ConcurrentHashMap<>();
    /**
     * Callbacks from the dialog UI. Each one runs draft work through draftAction or reports
     * directly, so a draft error becomes a chat message instead of an exception.
     */
    private final GenerationDialogUi.Handler dialogHandler = new GenerationDialogUi.Handler() {
        @Override
        public void submit(Player player, String draftId, GenerationDraftSeed seed) {
            // Review runs first so the draft carries the dialog's seed before submitDraft reads
            // it; if review throws, draftAction reports it and submitDraft is skipped.
            draftAction(player, () -> {
                plugin.getGenerationDraftService().review(draftId, player.getUniqueId(), seed);
                submitDraft(player, draftId);
            });
        }

        @Override
        public void cancel(Player player, String draftId) {
            draftAction(player, () -> cancelDraft(player, draftId));
        }

        @Override
        public void invalid(Player player, String draftId, String message) {
            // When the draft still exists the dialog reopens with the message so the player can
            // correct it; otherwise only the message is sent.
            plugin.getGenerationDraftService().find(draftId).ifPresentOrElse(
                    draft -> openDialog(player, draft, message),
                    () -> player.sendMessage(Component.text(message, NamedTextColor.RED)));
        }
    };

    /**
     * Which draft a tracked prompt book belongs to, and whether it edits the item behaviour (true)
     * or the prompt (false).
     */
    private record BookPrompt(String draftId, boolean behaviour) {}

    public ConjureCommand(Conjure plugin) {
        this.plugin = plugin;
        this.conjureBookKey = new NamespacedKey(plugin, "prompt_book");
        this.submissions = new GenerationSubmissionService(plugin.getGenerationDraftService());
    }

    /**
     * Always returns true, so Bukkit never prints the command's own usage text; unknown or missing
     * subcommands get sendUsage instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }
        // The remaining arguments after the subcommand; for "/cj credits" this is an empty array,
        // since copyOfRange(args, 1, 1) is valid.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        // The subcommand is matched case-insensitively with Locale.ROOT, but the arguments in rest
        // keep their case, and handleDraft matches its action case-sensitively.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // gen, draft, previews and reroll need a Player through asPlayer; the other handlers
            // accept the console and do their own admin checks where needed.
            case "gen" -> asPlayer(sender, player -> handleGen(player, rest));
            case "draft" -> asPlayer(sender, player -> handleDraft(player, rest));
            case "pair" -> handlePair(sender, rest);
            case "credits" -> handleCredits(sender);
            case "previews" -> asPlayer(sender, player -> handlePreviews(player, rest));
            case "mint" -> handleMint(sender, rest);
            case "dashboard" -> handleDashboard(sender);
            case "upgrade" -> handleUpgrade(sender, rest);
            case "styles" -> handleStyles(sender);
            case "reroll" -> asPlayer(sender, this::handleReroll);
            default -> sendUsage(sender);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first and second words get suggestions. For example, args ["dr"] filters
        // SUBCOMMANDS to ["draft"], and ["mint", "s"] gives ["status"].
        List<String> options = switch (args.length) {
            case 1 -> SUBCOMMANDS;
            case 2 -> SECOND_WORDS.getOrDefault(args[0].toLowerCase(Locale.ROOT), List.of());
            default -> List.of();
        };
        // The typed word is lower-cased and every option is lower-case, so the prefix match
        // ignores case; "--p" after gen yields "--props" and "--palette".
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.startsWith(typed)).toList();
    }

    public NamespacedKey getConjureBookKey() {
        return conjureBookKey;
    }

    public void removeBookPromptMode(UUID playerId) {
        // Only the tracking entry is dropped; a tagged book already in the inventory stays there.
        bookPrompts.remove(playerId);
    }

    /**
     * Applies the text of a tagged prompt book to its draft and opens the review book.
     */
    public void completeBookEdit(Player player, BookMeta meta, int slot) {
        // Called with the edited book's metadata and the slot it was edited from, which removeBook
        // clears.
        UUID playerId = player.getUniqueId();
        BookPrompt prompt = bookPrompts.get(playerId);
        // With no tracked prompt the book is removed anyway, so a stale tagged book cannot be
        // written again, and the player is told to restart.
        if (prompt == null) {
            removeBook(player, slot);
            player.sendMessage(Component.text("This prompt book is no longer in use. Start again with /cj gen --book.",
                    NamedTextColor.YELLOW));
            return;
        }
        // Pages are flattened to plain text, joined with spaces, whitespace runs collapsed and
        // trimmed; pages "A red\n sword" and " of fire" become "A red sword of fire".
        String text = meta.pages().stream().map(PlainTextComponentSerializer.plainText()::serialize)
                .collect(Collectors.joining(" ")).replaceAll("\\s+", " ").trim();
        // A blank prompt keeps the mode so the player can write into the same book again.
        if (!prompt.behaviour() && text.isEmpty()) {
            player.sendMessage(Component.text("The book is empty. Describe your item, then click Done.",
                    NamedTextColor.RED));
            return;
        }
        GenerationDraftService drafts = plugin.getGenerationDraftService();
        GenerationDraft draft;
        try {
            // A behaviour edit keeps the draft's current prompt and controls and replaces only the
            // behaviour text, which may be empty; a prompt edit uses the text-only review
            // overload.
            if (prompt.behaviour()) {
                GenerationDraft current = drafts.find(prompt.draftId())
                        .orElseThrow(() -> new GenerationDraftService.DraftAccessException("draft_not_found"));
                draft = drafts.review(prompt.draftId(), playerId,
                        new GenerationDraftSeed(current.prompt(), text, current.controls()));
            } else {
                draft = drafts.review(prompt.draftId(), playerId, text);
            }
        } catch (GenerationDraftService.DraftAccessException e) {
            // An access failure means the draft can no longer take this book, so the mode ends and
            // the book is removed before the coded message is shown.
            bookPrompts.remove(playerId);
            removeBook(player, slot);
            player.sendMessage(Component.text(draftMessage(e.code()), NamedTextColor.RED));
            return;
        } catch (IllegalArgumentException e) {
            // A rejected text keeps both the mode and the book, so the player can fix the text in
            // the same book and click Done again.
            player.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
            return;
        }
        // On success the book is removed and the mode cleared before the review book opens, so the
        // review cannot race a second edit of the same book.
        removeBook(player, slot);
        bookPrompts.remove(playerId);
        openReview(player, draft);
    }

    public void onGenerationTerminal(UUID playerId, GenerationStatus status) {
        // Players who went offline get no notice; the status itself is left to the caller.
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) return;
        // Suffix for failure messages: failure code "timeout" gives " (timeout)", and a null code
        // gives nothing.
        String code = status.failureCode() == null ? "" : " (" + status.failureCode() + ")";
        // Statuses with no case here produce no message.
        switch (status.status()) {
            case COMPLETE -> {
                player.sendMessage(Component.text("\u2728 Your previews are ready! ", NamedTextColor.GREEN)
                        .append(Component.text(status.remaining() + " generations remaining.", NamedTextColor.GRAY)));
                if (status.capabilityWarning() != null) {
                    player.sendMessage(Component.text("Warning: " + status.capabilityWarning(), NamedTextColor.YELLOW));
                }
                // Anything still queued did not fit into the inventory.
                if (plugin.getPreviewService().queued(playerId) != null) {
                    player.sendMessage(Component.text("Some previews did not fit. Make room and run /cj previews.",
                            NamedTextColor.YELLOW));
                }
            }
            case FAILED -> player.sendMessage(Component.text("Your generation failed" + code + ".", NamedTextColor.RED));
            case CANCELLED -> player.sendMessage(Component.text("Your generation was cancelled" + code + ".",
                    NamedTextColor.RED));
            case CLEANUP_PENDING, RELEASE_PENDING -> player.sendMessage(Component.text(
                    "Your generation did not finish; the backend is releasing it" + code + ".", NamedTextColor.RED));
            default -> { }
        }
    }

    public void onGenerationPollingFailed(UUID playerId, String message) {
        // Offline players are skipped; the message text is passed through unchanged.
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            player.sendMessage(Component.text("Your generation stopped: " + message, NamedTextColor.RED));
        }
    }

    // ---- Generation ----

    private void handleGen(Player player, String[] args) {
        // Parse errors carry their own player-facing message, which is shown verbatim.
        GenerationCommandInput input;
        try {
            input = GenerationCommandInput.parse(List.of(args));
        } catch (IllegalArgumentException e) {
            player.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
            return;
        }
        // The mode is computed from the debug and mock flags, the server's development setting and
        // the admin permission; an empty result means the requested mode is not granted, and the
        // message names both requirements.
        Optional<DevelopmentGenerationPolicy.ExecutionMode> granted = DevelopmentGenerationPolicy.executionMode(
                input.debug(), input.mock(), plugin.isDevelopmentCommandsEnabled(), player.hasPermission(ADMIN));
        if (granted.isEmpty()) {
            player.sendMessage(Component.text("Mock and debug generation need development-commands-enabled and "
                    + ADMIN + ".", NamedTextColor.RED));
            return;
        }
        DevelopmentGenerationPolicy.ExecutionMode mode = granted.get();
        GenerationDraftSeed seed = input.seed();
        GenerationDraftService drafts = plugin.getGenerationDraftService();
        // Book and dialog flows create a draft and record the granted mode by draft id, so a later
        // submit from the book or dialog uses the same mode.
        if (input.book()) {
            GenerationDraft draft = drafts.create(player.getUniqueId(), player.getName(), seed, GenerationEntryPoint.BOOK);
            draftModes.put(draft.id(), mode);
            // Through draftAction because openBookDraft may call review, which can throw a draft
            // error.
            draftAction(player, () -> openBookDraft(player, draft));
        } else if (input.dialog()) {
            GenerationDraft draft = drafts.create(player.getUniqueId(), player.getName(), seed, GenerationEntryPoint.DIALOG);
            draftModes.put(draft.id(), mode);
            openDialog(player, draft, null);
        } else {
            // The first action is the paid path and the second the mock path; a plain command
            // submits at once without a draft.
            DevelopmentGenerationPolicy.dispatch(mode,
                    () -> {
                        if (paidGenerationAllowed(player)) {
                            // A fresh random idempotency key makes each plain command a new
                            // request, while drafts pass their own id so resubmitting one draft
                            // reuses its key.
                            submitPaid(player, seed.prompt(), seed.itemBehavior(), seed.controls(),
                                    GenerationEntryPoint.COMMAND, UUID.randomUUID().toString());
                        }
                    },
                    () -> giveMockPreviews(player, seed.prompt(), seed.itemBehavior()));
        }
    }

    /** Paired, no waiting previews and no running generation. */
    private boolean paidGenerationAllowed(Player player) {
        // A missing or blank API key means the server is not paired. The checks run in order,
        // pairing, waiting previews, running generation, and only the first failing one is
        // reported.
        String secret = plugin.getApiKey();
        if (secret == null || secret.isBlank()) {
            player.sendMessage(Component.text("This server is not paired with Conjure. Ask an admin to run "
                    + "/cj pair <code> with a code from " + plugin.getDashboardUrl(), NamedTextColor.RED));
            return false;
        }
        if (plugin.getPreviewService().blocksGeneration(player.getUniqueId())) {
            player.sendMessage(Component.text("You still have previews waiting. Collect them with /cj previews "
                    + "(or /cj previews clear) before generating again.", NamedTextColor.RED));
            return false;
        }
        if (plugin.getGenerationService().hasUnfinishedFor(player.getUniqueId())) {
            player.sendMessage(Component.text("You already have a generation running. Wait for it to finish.",
                    NamedTextColor.RED));
            return false;
        }
        return true;
    }

    /** Hands a paid request to the generation service; false when the request itself is invalid. */
    private boolean submitPaid(Player player, String prompt, String itemBehavior, GenerationControls controls,
                               GenerationEntryPoint entryPoint, String idempotencyKey) {
        GenerationRequest request;
        try {
            // The request constructor validates its fields and throws IllegalArgumentException
            // with a player-facing message. Paid requests made here always carry
            // SAFE_BASIC_CAPABILITY, with the behaviour text passed separately.
            request = new GenerationRequest(player.getUniqueId(), player.getName(), prompt, controls, itemBehavior,
                    GenerationRequest.SAFE_BASIC_CAPABILITY, idempotencyKey, entryPoint, clientContext(player));
        } catch (IllegalArgumentException e) {
            player.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
            return false;
        }
        // The method returns true once the request is handed to the service, before the backend
        // answers; the outcome arrives later through the callback.
        player.sendMessage(Component.text("Submitting your generation...", NamedTextColor.GRAY));
        // The callback may run on another thread, so it is moved to the server thread, and tell
        // drops it if the player has gone offline.
        plugin.getGenerationService().submit(request).whenComplete((pending, error) -> onServer(() -> {
            if (error == null) {
                tell(player, Component.text("Generation queued. Your four previews arrive when it finishes.",
                        NamedTextColor.GREEN));
                return;
            }
            Throwable cause = cause(error);
            // Only API errors show their own message; any other failure, such as a connection
            // error, is shown as a generic unreachable backend.
            String message = cause instanceof ConjureClient.ApiException ? cause.getMessage() : "the backend could not be reached";
            // A request the service kept is sent again later; anything else was dropped.
            tell(player, plugin.getGenerationService().hasUnfinishedFor(player.getUniqueId())
                    ? Component.text("Your generation is saved and will be sent again: " + message, NamedTextColor.YELLOW)
                    : Component.text("Generation failed: " + message, NamedTextColor.RED));
        }));
        return true;
    }

    private ClientGenerationContext clientContext(Player player) {
        // The selected minting backend's config value is reported to the backend, or "none" when
        // no backend is selected.
        String backend = MintingIntegration.getInstance().selectedBackend().map(MintBackendId::configValue).orElse("none");
        return new ClientGenerationContext(plugin.getDescription().getVersion(), plugin.getServer().getVersion(),
                backend, player.getUniqueId().toString(), player.getName());
    }

    /** Four mock preview maps, one per quadrant; no backend call and no credit. */
    private boolean giveMockPreviews(Player player, String prompt, String itemBehavior) {
        String url = "mock://" + UUID.randomUUID();
        int leftover = 0;
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            MapView view = Bukkit.createMap(player.getWorld());
            // The map's default renderers are removed so only the preview renderer draws on it.
            view.getRenderers().forEach(view::removeRenderer);
            view.addRenderer(new PreviewMapRenderer(url, quadrant, 16));
            ItemStack map = new ItemStack(Material.FILLED_MAP);
            MapMeta meta = (MapMeta) map.getItemMeta();
            meta.setMapView(view);
            meta.displayName(Component.text("[MOCK] Preview " + (quadrant + 1), NamedTextColor.GOLD)
                    .decoration(TextDecoration.ITALIC, false));
            map.setItemMeta(meta);
            PreviewMapData.setPreviewData(map, url, prompt, player.getUniqueId().toString(), quadrant, 16,
                    itemBehavior, true);
            // addItem returns the stacks that did not fit; their sizes are summed, so a full
            // inventory gives leftover 4 and those maps are not placed anywhere.
            leftover += player.getInventory().addItem(map).size();
        }
        player.sendMessage(Component.text("[MOCK] ", NamedTextColor.GOLD, TextDecoration.BOLD)
                .append(Component.text("Four preview maps created; no credit was used. Sneak-left-click one to mint it.",
                        NamedTextColor.GRAY)));
        if (leftover > 0) {
            player.sendMessage(Component.text(leftover + " maps did not fit into your inventory.", NamedTextColor.YELLOW));
        }
        // Always true, matching submitPaid's result, so submitDraft can treat the paid and mock
        // paths alike.
        return true;
    }

    // ---- Drafts, book and dialog ----

    private void handleDraft(Player player, String[] args) {
        // Every action needs an id, and cycle also needs a setting and a step, so "/cj draft cycle
        // <id>" alone prints the usage.
        if (args.length < 2 || (args[0].equals("cycle") && args.length < 4)) {
            player.sendMessage(Component.text("Usage: /cj draft submit|edit|edit_behavior|cancel <id> "
                    + "or /cj draft cycle <id> <setting> <step>", NamedTextColor.RED));
            return;
        }
        String id = args[1];
        UUID playerId = player.getUniqueId();
        GenerationDraftService drafts = plugin.getGenerationDraftService();
        draftAction(player, () -> {
            // The action name is matched case-sensitively, unlike the subcommand that led here.
            switch (args[0]) {
                case "submit" -> submitDraft(player, id);
                case "edit", "edit_behavior" -> {
                    GenerationDraft draft = drafts.find(id)
                            .orElseThrow(() -> new GenerationDraftService.DraftAccessException("draft_not_found"));
                    // Ownership is checked here because entering book mode only reads the draft;
                    // the other actions pass the player id to the draft service.
                    if (!draft.playerId().equals(playerId)) {
                        throw new GenerationDraftService.DraftAccessException("draft_not_owned");
                    }
                    enterBookPromptMode(player, draft, args[0].equals("edit_behavior"));
                }
                case "cycle" -> {
                    GenerationDraftService.Control control;
                    int step;
                    try {
                        // valueOf and parseInt both throw IllegalArgumentException
                        // (NumberFormatException is a subclass), so one catch covers a bad setting
                        // and a bad step; the setting name is upper-cased, so any case is
                        // accepted.
                        control = GenerationDraftService.Control.valueOf(args[2].toUpperCase(Locale.ROOT));
                        step = Integer.parseInt(args[3]);
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(Component.text("Unknown setting or step: " + args[2] + " " + args[3],
                                NamedTextColor.RED));
                        // This return leaves only the lambda, so draftAction finishes normally.
                        return;
                    }
                    // The cycled draft is reopened as a review book so the player sees the new
                    // setting at once.
                    openReview(player, drafts.cycle(id, playerId, control, step));
                }
                case "cancel" -> cancelDraft(player, id);
                default -> player.sendMessage(Component.text("Unknown draft action: " + args[0], NamedTextColor.RED));
            }
        });
    }

    /** Submits a draft with the guards and the paid or mock dispatch it was opened with. */
    private void submitDraft(Player player, String draftId) {
        // A draft with no recorded mode is submitted as PAID, so mock submission only ever follows
        // a recorded grant.
        DevelopmentGenerationPolicy.ExecutionMode mode =
                draftModes.getOrDefault(draftId, DevelopmentGenerationPolicy.ExecutionMode.PAID);
        // The callback reports whether a request was actually sent. The AtomicBoolean only carries
        // the result out of the dispatch lambdas, since a lambda cannot assign a local. On the
        // paid path the && skips submitPaid when a guard fails.
        boolean accepted = submissions.submit(draftId, player.getUniqueId(), draft -> {
            AtomicBoolean sent = new AtomicBoolean();
            DevelopmentGenerationPolicy.dispatch(mode,
                    () -> sent.set(paidGenerationAllowed(player) && submitPaid(player, draft.prompt(),
                            draft.itemBehavior(), draft.controls(), draft.entryPoint(), draft.id())),
                    () -> sent.set(giveMockPreviews(player, draft.prompt(), draft.itemBehavior())));
            return sent.get();
        });
        // Only an accepted submit clears the mode and the player's book mode; a refused one leaves
        // both so the player can retry. removeBookPromptMode drops whatever book the player has
        // tracked, not only this draft's.
        if (accepted) {
            draftModes.remove(draftId);
            removeBookPromptMode(player.getUniqueId());
        }
    }

    private void cancelDraft(Player player, String draftId) {
        // If the service throws, the following lines are skipped and draftAction reports the
        // error, so the mode and book are kept for a draft that was not cancelled.
        plugin.getGenerationDraftService().cancel(draftId, player.getUniqueId());
        draftModes.remove(draftId);
        // Returning null from computeIfPresent removes the entry, so the book mode ends only when
        // it belongs to the cancelled draft.
        bookPrompts.computeIfPresent(player.getUniqueId(), (id, prompt) -> prompt.draftId().equals(draftId) ? null : prompt);
        player.sendMessage(Component.text("Draft cancelled. No credit was used.", NamedTextColor.GRAY));
    }

    private void openDialog(Player player, GenerationDraft draft, String error) {
        if (!dialogs.open(player, draft, error, dialogHandler)) {
            // No dialog support here: the same draft continues as a book.
            draftAction(player, () -> openBookDraft(player, draft));
        }
    }

    /** A blank prompt asks for one in a book; a prompt goes straight to review. */
    private void openBookDraft(Player player, GenerationDraft draft) {
        // A blank prompt opens a prompt book; otherwise review is called with the draft's own
        // prompt and the result is shown.
        if (draft.prompt().isBlank()) {
            enterBookPromptMode(player, draft, false);
        } else {
            openReview(player, plugin.getGenerationDraftService().review(draft.id(), player.getUniqueId(), draft.prompt()));
        }
    }

    private void openReview(Player player, GenerationDraft draft) {
        // The review book is opened directly and never placed in the inventory; its pages come
        // from GenerationBookReview.
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = ((BookMeta) book.getItemMeta()).title(Component.text("Conjure"))
                .author(Component.text("Conjure")).pages(GenerationBookReview.pages(draft));
        book.setItemMeta(meta);
        player.openBook(book);
    }

    /** Gives a writable book tagged with the book key, pre-filled with the prompt or behaviour. */
    private void enterBookPromptMode(Player player, GenerationDraft draft, boolean behaviour) {
        ItemStack book = new ItemStack(Material.WRITABLE_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        String text = behaviour ? draft.itemBehavior() : draft.prompt();
        // An empty text gives an empty book rather than a blank first page.
        if (!text.isBlank()) meta.addPages(Component.text(text));
        meta.displayName(Component.text(behaviour ? "Conjure item behaviour" : "Conjure prompt",
                NamedTextColor.LIGHT_PURPLE).decoration(TextDecoration.ITALIC, false));
        // The tag is what marks this book as a prompt book when it is edited later.
        meta.getPersistentDataContainer().set(conjureBookKey, PersistentDataType.BYTE, (byte) 1);
        book.setItemMeta(meta);
        // The mode is recorded only after the book fits, so a full inventory leaves no tracking
        // behind. put replaces any earlier entry, so one prompt book is tracked per player.
        if (!player.getInventory().addItem(book).isEmpty()) {
            player.sendMessage(Component.text("Make room in your inventory for the prompt book.", NamedTextColor.RED));
            return;
        }
        bookPrompts.put(player.getUniqueId(), new BookPrompt(draft.id(), behaviour));
        player.sendMessage(Component.text(behaviour
                ? "Open the book, describe how the item should behave (or leave it empty), then click Done."
                : "Open the book, describe your item, then click Done.", NamedTextColor.AQUA));
    }

    private void removeBook(Player player, int slot) {
        // The edit event names a hotbar slot, or -1 for the off hand (inventory slot 40).
        player.getInventory().setItem(slot >= 0 ? slot : 40, null);
    }

    private void draftAction(Player player, Runnable action) {
        // DraftAccessException is caught first and mapped to a message by its code; any other
        // exception type propagates to the caller.
        try {
            action.run();
        } catch (GenerationDraftService.DraftAccessException e) {
            player.sendMessage(Component.text(draftMessage(e.code()), NamedTextColor.RED));
        } catch (IllegalArgumentException e) {
            player.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
        }
    }

    private static String draftMessage(String code) {
        // Known codes map to player-facing text; an unknown code is shown raw after a generic
        // prefix.
        return switch (code) {
            case "draft_not_found" -> "That draft no longer exists. Start again with /cj gen --book.";
            case "draft_not_owned" -> "That draft belongs to another player.";
            case "draft_expired" -> "That draft has expired. Start again with /cj gen --book.";
            case "draft_changed" -> "That draft was changed meanwhile. Please try again.";
            case "draft_not_in_review", "draft_not_editable", "draft_not_submitting" ->
                    "That draft can no longer be changed or submitted.";
            default -> "That draft cannot be used: " + code;
        };
    }

    // ---- Pairing, credits, previews, minting and client calls ----

    private void handlePair(CommandSender sender, String[] args) {
        // Admin only; a missing code prints usage that points at the dashboard.
        if (!requireAdmin(sender)) return;
        if (args.length < 1) {
            sender.sendMessage(Component.text("Usage: /cj pair <code> (the code comes from " + plugin.getDashboardUrl()
                    + ")", NamedTextColor.RED));
            return;
        }
        CompletionStage<PairingResult> claim;
        try {
            // claim can reject a malformed code synchronously, which is reported before any
            // request starts.
            claim = plugin.getPairingService().claim(args[0]);
        } catch (IllegalArgumentException e) {
            sender.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
            return;
        }
        sender.sendMessage(Component.text("Pairing with Conjure...", NamedTextColor.GRAY));
        claim.whenComplete((result, error) -> onServer(() -> {
            if (error == null) {
                tell(sender, Component.text("Server paired with Conjure. Players can generate now.", NamedTextColor.GREEN));
                // After a successful pairing, resumeGenerations is called on the server thread.
                plugin.resumeGenerations();
            } else {
                // The failure is unwrapped by cause so the message is the underlying error's, not
                // a CompletionException wrapper's.
                tell(sender, Component.text("Pairing failed: " + cause(error).getMessage(), NamedTextColor.RED));
            }
        }));
    }

    private void handleCredits(CommandSender sender) {
        // Open to any sender. The result arrives through a callback and tell drops it for players
        // who went offline; the console always receives it.
        plugin.getClient().getCredits(result -> tell(sender, result.success()
                ? Component.text("Remaining generations: ", NamedTextColor.GRAY)
                        .append(Component.text(result.credits(), NamedTextColor.GREEN))
                : Component.text("Could not get credits: " + result.error(), NamedTextColor.RED)));
    }

    private void handlePreviews(Player player, String[] args) {
        UUID playerId = player.getUniqueId();
        // No argument means deliver queued previews; any other word except retry and clear prints
        // usage.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "retry" -> player.sendMessage(plugin.retryQuarantinedPreviews(playerId)
                    ? Component.text("Retrying your preserved previews...", NamedTextColor.GREEN)
                    : Component.text("You have no quarantined previews.", NamedTextColor.GRAY));
            case "clear" -> player.sendMessage(plugin.clearQuarantinedPreviews(playerId)
                    ? Component.text("Quarantined previews discarded. You can generate again.", NamedTextColor.GREEN)
                    : Component.text("You have no quarantined previews.", NamedTextColor.GRAY));
            case "" -> {
                // The queue is read before delivery to detect an empty queue and again after it to
                // report what is left.
                if (plugin.getPreviewService().queued(playerId) == null) {
                    player.sendMessage(Component.text("You have no previews waiting.", NamedTextColor.GRAY));
                    return;
                }
                plugin.deliverQueuedPreviews(playerId);
                PreviewBundle left = plugin.getPreviewService().queued(playerId);
                // A quarantined bundle is reported by the plug-in itself.
                if (left == null) {
                    player.sendMessage(Component.text("All your previews have been delivered.", NamedTextColor.GREEN));
                } else if (left.abandonedReason() == null) {
                    player.sendMessage(Component.text(left.assets().size() + " previews are still waiting. "
                            + (player.getInventory().firstEmpty() == -1 ? "Make room in your inventory and run /cj previews again."
                            : "Their links are being refreshed."), NamedTextColor.YELLOW));
                }
            }
            default -> player.sendMessage(Component.text("Usage: /cj previews [retry|clear]", NamedTextColor.RED));
        }
    }

    private void handleMint(CommandSender sender, String[] args) {
        if (!requireAdmin(sender)) return;
        MintingIntegration minting = MintingIntegration.getInstance();
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (action.equals("apply")) {
            sender.sendMessage(Component.text("Reloading " + minting.backendName() + "...", NamedTextColor.GRAY));
            // The reload future completes off the server thread; its outcome is reported on it.
            minting.reloadAndAwaitReady().whenComplete((ignored, error) -> onServer(() -> {
                if (error == null) {
                    tell(sender, Component.text("Staged items applied. Staged previews can be minted again.",
                            NamedTextColor.GREEN));
                } else {
                    tell(sender, Component.text("Apply failed: " + cause(error).getMessage(), NamedTextColor.RED));
                }
            }));
        } else if (action.equals("status")) {
            sender.sendMessage(Component.text(minting.statusMessage(), NamedTextColor.AQUA));
            minting.warning().ifPresent(warning -> sender.sendMessage(Component.text(warning, NamedTextColor.YELLOW)));
            Map<MintBackendId, BackendProbe> probes = minting.probes();
            // Iterating the enum keeps the output in a fixed order; backends without a probe are
            // skipped.
            for (MintBackendId id : MintBackendId.values()) {
                BackendProbe probe = probes.get(id);
                if (probe == null) continue;
                // An available backend shows "compatible" and its version, an installed but
                // unavailable one "incompatible" with version and reason, and anything else
                // "missing" with the reason.
                String state = probe.available() ? "compatible " + probe.version()
                        : (probe.installed() ? "incompatible " + probe.version() + ": " : "missing: ") + probe.reason();
                sender.sendMessage(Component.text(" - " + id.displayName() + ": " + state,
                        probe.available() ? NamedTextColor.GREEN : NamedTextColor.GRAY));
            }
        } else {
            sender.sendMessage(Component.text("Usage: /cj mint apply|status", NamedTextColor.RED));
        }
    }

    private void handleDashboard(CommandSender sender) {
        if (!requireAdmin(sender)) return;
        // Admin only; the returned URL is sent as a clickable link.
        plugin.getClient().requestDashboardToken(result -> tell(sender, result.success()
                ? Component.text("Open the Conjure dashboard: ", NamedTextColor.GRAY).append(link(result.url()))
                : Component.text("Could not open the dashboard: " + result.error(), NamedTextColor.RED)));
    }

    private void handleUpgrade(CommandSender sender, String[] args) {
        if (!requireAdmin(sender)) return;
        if (args.length < 1) {
            sender.sendMessage(Component.text("Usage: /cj upgrade <plan>", NamedTextColor.RED));
            return;
        }
        // The plan name is passed through unchanged; the result is reported as a clickable
        // checkout link or an error.
        plugin.getClient().requestCheckoutUrl(args[0], result -> tell(sender, result.success()
                ? Component.text("Complete the upgrade here: ", NamedTextColor.GRAY).append(link(result.url()))
                : Component.text("Could not start the upgrade: " + result.error(), NamedTextColor.RED)));
    }

    private void handleStyles(CommandSender sender) {
        // An empty style list is shown as "none".
        plugin.getClient().fetchAvailableStyles(result -> tell(sender, !result.success()
                ? Component.text("Could not fetch styles: " + result.error(), NamedTextColor.RED)
                : Component.text("Available styles: ", NamedTextColor.GRAY).append(Component.text(
                        result.styles().isEmpty() ? "none" : String.join(", ", result.styles()), NamedTextColor.AQUA))));
    }

    private void handleReroll(Player player) {
        // Only asset previews carry a generation id, so older and mock maps, and any non-preview
        // item, are refused here.
        String generationId = PreviewMapData.getGenerationId(player.getInventory().getItemInMainHand());
        if (generationId == null) {
            player.sendMessage(Component.text("Hold a delivered preview map to reroll its generation.", NamedTextColor.RED));
            return;
        }
        // Generations are paid through server credits.
        Optional<String> rejection = GenerationReplayPolicy.rejectionFor(true);
        // A present rejection text stops the reroll and is shown as is.
        if (rejection.isPresent()) {
            player.sendMessage(Component.text(rejection.get(), NamedTextColor.RED));
            return;
        }
        plugin.getClient().rerollGeneration(generationId, result -> tell(player, result.success()
                ? Component.text("Rerolled: " + result.tokensRefunded() + " credit(s) refunded, "
                        + result.totalRemaining() + " remaining.", NamedTextColor.GREEN)
                : Component.text("Reroll failed: " + result.error(), NamedTextColor.RED)));
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(Component.text("Conjure commands:", NamedTextColor.GOLD));
        for (String line : List.of(
                "/cj gen <prompt> [--palette 8|12|16 --content-size .. --outline .. --outline-weight .. --detail .. --props <behaviour>]",
                "/cj gen --book [prompt] | --dialog [prompt]", "/cj credits", "/cj styles", "/cj previews [retry|clear]",
                "/cj reroll", "/cj pair <code>", "/cj mint apply|status", "/cj dashboard", "/cj upgrade <plan>")) {
            sender.sendMessage(Component.text(" " + line, NamedTextColor.GRAY));
        }
    }

    // ---- Helpers ----

    private static Component link(String url) {
        // Underlined and clickable, opening the URL in the player's client.
        return Component.text(url, NamedTextColor.AQUA, TextDecoration.UNDERLINED).clickEvent(ClickEvent.openUrl(url));
    }

    private void asPlayer(CommandSender sender, Consumer<Player> action) {
        // Console and other non-player senders get a refusal instead of running the action.
        if (sender instanceof Player player) action.accept(player);
        else sender.sendMessage(Component.text("Only players can use this command.", NamedTextColor.RED));
    }

    private boolean requireAdmin(CommandSender sender) {
        if (sender.hasPermission(ADMIN)) return true;
        sender.sendMessage(Component.text("You need " + ADMIN + " for this command.", NamedTextColor.RED));
        return false;
    }

    /** Async results reach a player only while still online. */
    private void tell(CommandSender sender, Component message) {
        // Non-player senders are never filtered out.
        if (sender instanceof Player player && !player.isOnline()) return;
        sender.sendMessage(message);
    }

    /** The failure inside the CompletionException and ExecutionException layers that wrap it. */
    private static Throwable cause(Throwable error) {
        Throwable current = error;
        // Unwraps nested wrappers, stopping at one with no cause;
        // CompletionException(ExecutionException(ApiException)) yields the ApiException.
        while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private void onServer(Runnable task) {
        // Runs inline when already on the server thread, otherwise schedules the task for a later
        // tick.
        if (Bukkit.isPrimaryThread()) task.run();
        else plugin.getServer().getScheduler().runTask(plugin, task);
    }

    // ---- Quick mint ----

    /**
     * Mints the preview map in the player's main hand. onComplete runs exactly once, on the server
     * thread, whatever the outcome, so the caller's lock is always released.
     */
    public void executeQuickMint(Player player, String imageUrl, String prompt, String itemName, int quadrant,
                                 String propsPrompt, String preGeneratedComponents, boolean mockMode,
                                 Runnable onComplete) {
        // The QuickMint constructor reads the main-hand item at once, so it must be created while
        // the preview is still held.
        new QuickMint(player, imageUrl, prompt, itemName, quadrant, preGeneratedComponents, onComplete).start();
    }

    /**
     * One quick mint: the texture and capability are gathered off the server thread; the map,
     * rendering, install result and inventory are handled on it.
     */
    private final class QuickMint {
        /**
         * Shared by all quick mints: a 10-second connect timeout and normal redirect following;
         * each request adds its own 30-second timeout in download.
         */
        private static final HttpClient PREVIEW_DOWNLOADS = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();

        /** The texture and capability one mint uses, with the refreshed asset when the poll succeeded. */
        private record MintSource(String generationId, String assetId, MintCapabilityRefresher.Selection selection,
                                  byte[] texturePng, GenerationAsset refreshedAsset) {}

        private final Player player;
        private final String imageUrl;
        private final String prompt;
        private final String itemName;
        private final int quadrant;
        private final String preGeneratedComponents;
        private final Runnable onComplete;
        /**
         * Ensures onComplete runs only once, even when finish is reached from more than one path.
         */
        private final AtomicBoolean completed = new AtomicBoolean();
        private final MintingIntegration minting = MintingIntegration.getInstance();
        // Asset previews carry a generation id; older and mock previews do not.
        private final String generationId;
        /**
         * Read from the held map at construction, used to choose the asset or legacy path and to
         * recognise the same map later in heldPreview.
         */
        private final String assetId;
        private final String profile;
        private final String storedSpec;
        private final String storedWarning;

        QuickMint(Player player, String imageUrl, String prompt, String itemName, int quadrant,
                  String preGeneratedComponents, Runnable onComplete) {
            this.player = player;
            this.imageUrl = imageUrl;
            this.prompt = prompt;
            this.itemName = itemName;
            this.quadrant = quadrant;
            this.preGeneratedComponents = preGeneratedComponents;
            this.onComplete = onComplete;
            ItemStack held = player.getInventory().getItemInMainHand();
            this.generationId = PreviewMapData.getGenerationId(held);
            this.assetId = PreviewMapData.getAssetId(held);
            this.profile = PreviewMapData.getProfile(held);
            this.storedSpec = PreviewMapData.getCapabilitySpec(held);
            this.storedWarning = PreviewMapData.getCapabilityWarning(held);
        }

        void start() {
            // An unavailable backend ends the mint at once with its status message, without
            // touching the map.
            if (!minting.available()) {
                finish(Component.text(minting.statusMessage(), NamedTextColor.RED));
                return;
            }
            try {
                // Asset previews refresh from the backend and legacy ones use the map's own data;
                // both run on the common pool, then the outcome returns through QuickMint's
                // onServer.
                CompletableFuture.supplyAsync(generationId != null ? this::assetSource : this::legacySource)
                        .whenComplete((source, error) -> onServer(() -> {
                            if (error != null) {
                                fail(error);
                            } else {
                                mint(source);
                            }
                        }));
            } catch (RuntimeException error) {
                fail(error);
            }
        }

        /** Off the server thread: the exact asset and current capability, or the map's own on a failed poll. */
        private MintSource assetSource() {
            GenerationStatus status = null;
            // join wraps poll failures in a RuntimeException; the failure is logged and status
            // stays null, which selects the offline fallback below.
            try {
                status = plugin.getClient().poll(generationId).join();
            } catch (RuntimeException error) {
                plugin.getLogger().warning("Could not refresh preview " + assetId + ": " + detail(error));
            }
            if (status == null) {
                // The fallback downloads the map's stored image URL without a checksum and carries
                // no refreshed asset, so the map data is not updated.
                return new MintSource(generationId, assetId,
                        MintCapabilityRefresher.offlineFallback(storedSpec, storedWarning),
                        download(imageUrl, null), null);
            }
            // The asset is resolved from the fresh status and its download is checked against the
            // asset's sha256.
            GenerationAsset asset = MintAssetRefresher.resolve(status, assetId, profile);
            MintCapabilityRefresher.Selection selection = MintCapabilityRefresher.fromStatus(status, storedSpec, storedWarning);
            return new MintSource(generationId, assetId, selection,
                    download(asset.signedUrl().toString(), asset.sha256()), asset);
        }

        /** Off the server thread: the map's own image and capability; its URL and quadrant name the item. */
        private MintSource legacySource() {
            // Capability priority: the pre-generated components, then the map's stored spec, then
            // the safe basic capability.
            String spec = preGeneratedComponents != null ? preGeneratedComponents
                    : storedSpec != null ? storedSpec : GenerationRequest.SAFE_BASIC_CAPABILITY;
            // Mock URLs draw a sprite with no network access; other URLs download the full image
            // and crop out this quadrant.
            BufferedImage image = imageUrl.startsWith("mock://")
                    ? PreviewMapRenderer.generateMockSprite(quadrant)
                    : PreviewMapRenderer.cropToQuadrant(readImage(download(imageUrl, null)), quadrant);
            // The image URL fills the generation id slot and the asset id is derived from the
            // quadrant, for example "quadrant-2".
            return new MintSource(imageUrl, "quadrant-" + quadrant,
                    new MintCapabilityRefresher.Selection(spec, storedWarning, 0, false), png(image), null);
        }

        private void mint(MintSource source) {
            // The hand is checked again on the server thread because the player may have changed
            // items during the async work.
            ItemStack held = heldPreview();
            if (held == null) {
                finish(Component.text("The preview map is no longer in your hand; nothing was minted.", NamedTextColor.RED));
                return;
            }
            MintCapabilityRefresher.Selection selection = source.selection();
            // A refreshed asset writes the new signed URL, its expiry in epoch milliseconds and
            // the current capability onto the map.
            if (source.refreshedAsset() != null) {
                PreviewMapData.refreshSignedAsset(held, source.refreshedAsset().signedUrl().toString(),
                        source.refreshedAsset().urlExpiresAt().toEpochMilli());
                PreviewMapData.refreshCapability(held, selection.capabilitySpec(), selection.warning());
            } else if (generationId == null && preGeneratedComponents == null) {
                PreviewMapData.setGeneratedComponents(held, selection.capabilitySpec());
            }
            // Writes the updated stack back so the data changes land in the inventory.
            player.getInventory().setItemInMainHand(held);

            // An unusable spec falls back to a basic item; the fallback reason is told to the
            // player and added to the warning.
            ItemCapabilityValidator.ValidationResult validation = new ItemCapabilityValidator().parse(selection.capabilitySpec());
            // A blank warning becomes null and a real one is trimmed, so blank text never reaches
            // the player or the context.
            String warning = selection.warning() == null || selection.warning().isBlank() ? null : selection.warning().trim();
            if (warning != null) {
                player.sendMessage(Component.text(warning, NamedTextColor.YELLOW));
            }
            if (validation.usedFallback()) {
                player.sendMessage(Component.text("The item properties could not be used (" + validation.reason()
                        + "); minting a basic item instead.", NamedTextColor.YELLOW));
                // With no earlier warning and reason "bad field" the warning becomes "Basic item:
                // bad field"; otherwise the reason is appended after a space.
                warning = (warning == null ? "" : warning + " ") + "Basic item: " + validation.reason();
            }
            ItemCapabilitySpec spec = validation.spec();
            MintContext context = new MintContext(itemName, source.generationId(), source.assetId(), prompt,
                    warning == null || warning.length() <= 500 ? warning : warning.substring(0, 500), source.texturePng());
            // Rendering runs on the server thread; installation is asynchronous and its outcome
            // returns through onServer.
            RenderedMintItem rendered = minting.render(spec, context);
            minting.install(rendered).whenComplete((result, error) -> onServer(() -> {
                if (error != null) {
                    fail(error);
                } else {
                    installed(result, rendered, spec);
                }
            }));
        }

        private void installed(MintResult result, RenderedMintItem rendered, ItemCapabilitySpec spec) {
            switch (result.status()) {
                case INSTALLED -> {
                    // MintFinalizer drives the two inventory callbacks; its result reports whether
                    // the item reached the player, which picks the message.
                    boolean given = MintFinalizer.finish(result, new MintFinalizer.Inventory() {
                        @Override
                        public boolean giveVerifiedItem(String itemId) {
                            // No item is given once this preview has left the hand.
                            if (heldPreview() == null) {
                                return false;
                            }
                            ItemStack item = minting.buildVerifiedItem(itemId, rendered.ownerKey(), rendered.payloadKey(), spec);
                            // The item counts as given only if it is built and fits completely.
                            return item != null && player.getInventory().addItem(item).isEmpty();
                        }

                        @Override
                        public void consumePreview() {
                            // Only one map is used up from a stack; a single map empties the hand.
                            ItemStack held = heldPreview();
                            if (held.getAmount() > 1) {
                                held.setAmount(held.getAmount() - 1);
                                player.getInventory().setItemInMainHand(held);
                            } else {
                                player.getInventory().setItemInMainHand(null);
                            }
                        }
                    });
                    finish(given
                            ? Component.text("✔ ", NamedTextColor.GREEN)
                                .append(Component.text("Minted ", NamedTextColor.WHITE))
                                .append(Component.text(itemName, NamedTextColor.AQUA))
                                .append(Component.text(" (" + result.itemId() + ") with " + minting.backendName() + "!", NamedTextColor.WHITE))
                            : Component.text(result.itemId() + " is installed, but it could not be given to you; the preview was kept. "
                                + "Hold the preview with a free slot and mint it again.", NamedTextColor.YELLOW));
                }
                // A staged install needs a manual apply; the guidance differs for admins.
                case STAGED_MANUAL -> finish(Component.text(
                        ManualApplyGuidance.message(player.hasPermission(ADMIN)), NamedTextColor.YELLOW));
                // Any other status is a failed mint, and the map stays in the hand.
                default -> finish(Component.text("Minting failed: " + result.message() + ". The preview was kept.",
                        NamedTextColor.RED));
            }
        }

        /** The held item when it is still this preview map, else null. */
        private ItemStack heldPreview() {
            ItemStack held = player.getInventory().getItemInMainHand();
            // An offline player or a non-preview item in the hand counts as not held.
            if (!player.isOnline() || !PreviewMapData.isPreviewMap(held)) {
                return null;
            }
            // Asset maps match on generation id and asset id, using Objects.equals since assetId
            // may be null; legacy maps match on image URL and quadrant.
            boolean same = generationId != null
                    ? generationId.equals(PreviewMapData.getGenerationId(held)) && Objects.equals(assetId, PreviewMapData.getAssetId(held))
                    : imageUrl.equals(PreviewMapData.getImageUrl(held)) && quadrant == PreviewMapData.getQuadrant(held);
            return same ? held : null;
        }

        private void onServer(Runnable task) {
            // Unlike the outer onServer this one always schedules, even on the server thread, and
            // routes any runtime exception to fail so finish still runs.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                try {
                    task.run();
                } catch (RuntimeException error) {
                    fail(error);
                }
            });
        }

        private void fail(Throwable error) {
            // Logged and told with the unwrapped detail; the preview map is not changed.
            plugin.getLogger().warning("Quick mint of " + itemName + " failed: " + detail(error));
            finish(Component.text("Minting failed: " + detail(error) + ". The preview was kept.", NamedTextColor.RED));
        }

        private void finish(Component message) {
            // The message is sent on every call, but onComplete runs only for the first, so a
            // later fail still reaches the player without releasing twice.
            player.sendMessage(message);
            if (completed.compareAndSet(false, true)) {
                onComplete.run();
            }
        }

        /** Fetches a preview image, checked against its sha256 when one is known. */
        private static byte[] download(String url, String sha256) {
            try {
                HttpResponse<byte[]> response = PREVIEW_DOWNLOADS.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
                // Any status outside 200 to 299 is an error; for example 403 becomes "HTTP 403".
                if (response.statusCode() / 100 != 2) {
                    throw new IllegalStateException("the preview image could not be downloaded (HTTP " + response.statusCode() + ")");
                }
                // The body's SHA-256 hex is compared case-insensitively, and only when a checksum
                // is known.
                if (sha256 != null && !sha256.equalsIgnoreCase(
                        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(response.body())))) {
                    throw new IllegalStateException("the downloaded preview image does not match its checksum");
                }
                return response.body();
            } catch (IOException | NoSuchAlgorithmException error) {
                throw new IllegalStateException("the preview image could not be downloaded: " + detail(error), error);
            } catch (InterruptedException error) {
                // The interrupt flag is restored before the failure is raised.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("the preview image download was interrupted", error);
            }
        }

        private static BufferedImage readImage(byte[] data) {
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                // ImageIO.read returns null when no reader recognises the data, which is turned
                // into a readable error.
                if (image == null) {
                    throw new IllegalStateException("the preview image is not a readable image");
                }
                return image;
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }

        private static byte[] png(BufferedImage image) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Re-encoding as PNG gives the minting backend one texture format whatever the
                // source was.
                ImageIO.write(image, "png", out);
                return out.toByteArray();
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }

        /** The innermost message of a wrapped failure, or its class name. */
        private static String detail(Throwable error) {
            // Unwraps wrapper exceptions first; a failure with no message is named by its simple
            // class name.
            Throwable current = cause(error);
            return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
        }
    }
}
