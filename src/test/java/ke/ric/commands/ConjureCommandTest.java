package ke.ric.commands;

import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.nexomc.nexo.NexoPlugin;
import io.papermc.paper.dialog.Dialog;
import ke.ric.ConjureHarness;
import ke.ric.map.PreviewMapData;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.host.Dialogs;
import org.bukkit.host.StubPlayer;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /cj command as players and the console run it, against the backend stand-in. */
class ConjureCommandTest extends ConjureHarness {

    @Test
    void directGenerationIsGuardedQueuedAndDeliversFourMaps() throws Exception {
        start(5, Map.of());
        StubPlayer alex = join("alex", false);
        // The server is not yet paired, so generation is refused before any credit is involved.
        server.command(alex, "cj gen a ruby sword");
        awaitMessage(alex, "not paired with Conjure. Ask an admin to run /cj pair <code>");

        pair();
        // The rejected flag is reported before any request, and the message says no credit was
        // spent.
        server.command(alex, "cj gen --style pixel a ruby sword");
        awaitMessage(alex, "--style is no longer supported; no generation credit was used.");
        // The first generation is queued and still running when the second arrives, which is
        // refused; awaitMessage matches either message whatever order they arrive in.
        server.command(alex, "cj gen a ruby sword --palette 8");
        server.command(alex, "cj gen a second sword");
        awaitMessage(alex, "You already have a generation running");
        awaitMessage(alex, "Generation queued");

        // Five credits less the one this generation cost leaves 4, and one generation delivers
        // four preview maps.
        assertTrue(awaitMessage(alex, "Your previews are ready").contains("4 generations remaining"));
        assertEquals(4, previewMaps(alex).size());
    }

    @Test
    void bookFlowReviewsCyclesAndSubmits() throws Exception {
        start(5, Map.of());
        pair();
        StubPlayer alex = join("alex", false);
        // --book puts a writable prompt book in slot 0, which edit later targets.
        server.command(alex, "cj gen --book");
        ItemStack book = alex.getInventory().getItem(0);
        BookMeta written = (BookMeta) book.getItemMeta();

        // Saving the book with no pages gives an error instead of a draft.
        edit(alex, written);
        awaitMessage(alex, "The book is empty");
        // The run of spaces in the page text appears as single spaces in the review book.
        written.addPages(Component.text("a golden   apple"));
        edit(alex, written);
        // A valid edit takes the prompt book back and opens a review book showing the prompt and a
        // default palette of 12.
        assertNull(alex.getInventory().getItem(0), "the prompt book is taken back");
        assertTrue(pages(alex).contains("a golden apple"), pages(alex));
        assertTrue(pages(alex).contains("Palette: < 12 >"), pages(alex));

        // The cycle command ends in " 1"; changing that to " -1" steps the palette back from 12 to
        // 8, and substring(1) drops the slash that server.command does not expect.
        server.command(alex, bookCommand(alex, "/cj draft cycle ").replaceFirst(" 1$", " -1").substring(1));
        assertTrue(pages(alex).contains("Palette: < 8 >"), pages(alex));
        // An unknown draft id is refused with a message.
        server.command(alex, "cj draft submit no-such-draft");
        awaitMessage(alex, "That draft no longer exists");

        // Submitting the draft from the review book queues a real generation, which delivers four
        // maps.
        server.command(alex, bookCommand(alex, "/cj draft submit ").substring(1));
        awaitMessage(alex, "Generation queued");
        await(() -> previewMaps(alex).size() == 4);
    }

    @Test
    void dialogReportsInvalidInputAndSubmits() throws Exception {
        start(5, Map.of());
        pair();
        StubPlayer alex = join("alex", false);
        server.command(alex, "cj gen");
        // The dialog's initial values are copied into a mutable map so single fields can be
        // overridden before each press.
        Map<String, String> values = new HashMap<>(Dialogs.initialValues((Dialog) alex.lastDialog()));
        values.put("prompt", "a brass lantern");
        values.put("palette", "7");
        press(alex, values);
        // Palette 7 is not 8, 12 or 16, so the dialog shown again carries the error.
        assertTrue(Dialogs.describe((Dialog) alex.lastDialog()).contains("--palette must be 8, 12, or 16"));

        values.put("palette", "16");
        press(alex, values);
        awaitMessage(alex, "Generation queued");
        await(() -> previewMaps(alex).size() == 4);
    }

    @Test
    void mockPreviewsNeedDevelopmentModeAndAdminAndCostNothing() throws Exception {
        // Development mode is on, but alex is not an operator, so mock generation is still
        // refused.
        start(5, Map.of("development-commands-enabled", true));
        StubPlayer alex = join("alex", false);
        server.command(alex, "cj gen --mock a gem");
        awaitMessage(alex, "Mock and debug generation need development-commands-enabled and conjure.admin");
        assertEquals(0, previewMaps(alex).size());

        StubPlayer admin = join("admin", true);
        server.command(admin, "cj gen --mock a gem --props glows");
        List<ItemStack> maps = previewMaps(admin);
        assertEquals(4, maps.size());
        assertEquals(Set.of(0, 1, 2, 3), maps.stream().map(PreviewMapData::getQuadrant).collect(Collectors.toSet()));
        assertTrue(maps.stream().allMatch(map -> PreviewMapData.isMockMode(map)
                && PreviewMapData.getImageUrl(map).startsWith("mock://")
                && "glows".equals(PreviewMapData.getPropsPrompt(map))));

        // A draft opened in mock mode is submitted as mock too, on an unpaired server.
        server.command(admin, "cj gen --book --mock a second gem");
        // The draft from this mock book is submitted as mock as well: four more maps make 8, and
        // no message mentions pairing.
        server.command(admin, bookCommand(admin, "/cj draft submit ").substring(1));
        assertEquals(8, previewMaps(admin).size());
        assertTrue(admin.plainMessages().stream().noneMatch(message -> message.contains("not paired")));
    }

    @Test
    void pairingChecksTheCodeAndReportsTheBackendAnswer() throws Exception {
        start(5, Map.of());
        StubPlayer alex = join("alex", false);
        // Pairing needs conjure.admin, so alex is refused even with a valid code.
        server.command(alex, "cj pair " + backend.newPairingCode());
        awaitMessage(alex, "You need conjure.admin");

        server.command(server.console(), "cj pair abc");
        awaitMessage(server.console(), "Pairing code must be eight letters or digits from the dashboard");
        server.command(server.console(), "cj pair ABCDEFGH");
        awaitMessage(server.console(), "Pairing failed: Unknown pairing code");
        server.command(server.console(), "cj pair " + backend.newPairingCode());
        awaitMessage(server.console(), "Server paired with Conjure");
    }

    @Test
    void tabCompletionOffersTheFirstAndSecondWordsOnly() throws Exception {
        start(5, Map.of());
        StubPlayer alex = join("alex", false);
        assertEquals(List.of("mint"), server.complete(alex, "/cj m"));
        assertEquals(List.of("apply", "status"), server.complete(alex, "/cj mint "));
        assertEquals(List.of("--book"), server.complete(alex, "/cj gen --b"));
        // Only the first and second words are completed, so a third word gets nothing.
        assertEquals(List.of(), server.complete(alex, "/cj mint apply "));
    }

    @Test
    void creditsShowTheRemainingGenerationsOrTheError() throws Exception {
        // Seven credits; before pairing, the credit query fails with a connection error.
        start(7, Map.of());
        StubPlayer alex = join("alex", false);
        server.command(alex, "cj credits");
        awaitMessage(alex, "Could not get credits: Connection error");
        pair();
        server.command(alex, "cj credits");
        awaitMessage(alex, "Remaining generations: 7");
    }

    @Test
    void quarantinedPreviewsCanBeRetriedAndCleared() throws Exception {
        start(5, Map.of());
        pair();
        StubPlayer alex = join("alex", false);
        // Alex leaves so the delivery file can be written while they are offline; it holds four
        // assets whose links expired at the epoch and a random generation id.
        server.quit("alex");
        // Paid previews whose links expired and whose generation the backend no longer knows.
        String asset = "{\"asset_id\":\"%s\",\"profile\":\"vanilla\",\"display_name\":\"Vanilla\","
                + "\"signed_url\":\"%s/storage/x.png\",\"sha256\":\"00\",\"expires_at\":\"%s\"}";
        String assets = Stream.generate(() -> asset.formatted(UUID.randomUUID(), backend.url(), Instant.EPOCH))
                .limit(4).collect(Collectors.joining(","));
        Files.writeString(folder.resolve("plugins/Conjure/preview-deliveries.json"), "[{\"player_id\":\""
                + alex.getUniqueId() + "\",\"generation_id\":\"" + UUID.randomUUID()
                + "\",\"prompt\":\"a ruby sword\",\"refresh_attempt\":0,\"assets\":[" + assets + "]}]");

        // Rejoining loads the preserved deliveries and reports them as quarantined.
        server.join("alex");
        awaitMessage(alex, "Your paid previews are preserved");
        server.command(alex, "cj gen another sword");
        // Previews still waiting block a new generation.
        awaitMessage(alex, "You still have previews waiting");
        server.command(alex, "cj previews retry");
        awaitMessage(alex, "Retrying your preserved previews");
        // The retry fails again for the same expired links, so the notice appears a second time.
        await(() -> count(alex, "Your paid previews are preserved") == 2);

        // Clearing discards the quarantine, so a further retry has nothing to work on and no
        // previews are waiting.
        server.command(alex, "cj previews clear");
        awaitMessage(alex, "Quarantined previews discarded");
        server.command(alex, "cj previews retry");
        awaitMessage(alex, "You have no quarantined previews");
        server.command(alex, "cj previews");
        awaitMessage(alex, "You have no previews waiting");
    }

    @Test
    void mintStatusAndApplyAreForAdmins() throws Exception {
        start(5, Map.of("minting.automatic-apply", false), NexoPlugin.class);
        StubPlayer alex = join("alex", false);
        server.command(alex, "cj mint status");
        awaitMessage(alex, "You need conjure.admin");

        server.command(server.console(), "cj mint status");
        List<String> said = server.console().plainMessages();
        assertTrue(said.contains("Nexo 1.17-dev selected for item minting."), said.toString());
        assertTrue(said.stream().anyMatch(line -> line.startsWith(" - Nexo: compatible")), said.toString());
        assertTrue(said.stream().anyMatch(line -> line.startsWith(" - CraftEngine: missing: ")), said.toString());
        server.command(server.console(), "cj mint apply");
        awaitMessage(server.console(), "Staged items applied. Staged previews can be minted again.");
    }

    @Test
    void dashboardUpgradeStylesAndReroll() throws Exception {
        start(5, Map.of());
        pair();
        StubPlayer admin = join("admin", true);
        server.command(admin, "cj dashboard");
        // The dashboard link carries a token, and the last message has a child component that
        // opens it as a URL.
        awaitMessage(admin, backend.url() + "/dashboard?token=");
        assertTrue(admin.messages().getLast().children().stream().map(Component::clickEvent)
                .anyMatch(click -> click != null && click.action() == ClickEvent.Action.OPEN_URL));
        server.command(admin, "cj upgrade gold");
        awaitMessage(admin, "Could not start the upgrade: Unknown plan: gold");
        server.command(admin, "cj upgrade starter");
        awaitMessage(admin, backend.url() + "/checkout/");
        server.command(admin, "cj styles");
        awaitMessage(admin, "Available styles: Vanilla, Farmer's Delight, Farm & Charm, Hybrid");

        // Reroll works only on a held preview map from a delivery.
        server.command(admin, "cj reroll");
        awaitMessage(admin, "Hold a delivered preview map");
        server.command(admin, "cj gen a ruby sword");
        await(() -> previewMaps(admin).size() == 4);
        // Selects the hotbar slot that holds the first delivered preview map.
        admin.getInventory().setHeldItemSlot(Arrays.asList(admin.getInventory().getContents())
                .indexOf(previewMaps(admin).getFirst()));
        server.command(admin, "cj reroll");
        // Five credits, minus one for the generation, plus one refunded by the reroll, leaves 5.
        awaitMessage(admin, "Rerolled: 1 credit(s) refunded, 5 remaining.");
        server.command(admin, "cj reroll");
        // The same generation cannot be rerolled twice.
        awaitMessage(admin, "Reroll failed: This generation was already rerolled");
    }

    private void edit(StubPlayer player, BookMeta meta) {
        // Fires an unsigned edit of slot 0 that carries the given pages, as the client does when
        // the book is saved.
        server.fire(new PlayerEditBookEvent(player, 0, meta, meta.clone(), false));
    }

    private void press(StubPlayer player, Map<String, String> values) {
        // Presses the dialog button at index 1 with the given field values, run through
        // server.call.
        server.call(() -> Dialogs.press((Dialog) player.lastDialog(), 1, values, player));
    }

    private static String pages(StubPlayer player) {
        // Joins the review book's pages as plain text, one page per line, so the assertions can
        // search across all pages.
        return ((BookMeta) player.lastBook().getItemMeta()).pages().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).collect(Collectors.joining("\n"));
    }

    /** The first command of the open review book starting with the prefix. */
    private static String bookCommand(StubPlayer player, String prefix) {
        // Click commands can sit on nested child components, so every page is flattened before the
        // commands are read.
        return ((BookMeta) player.lastBook().getItemMeta()).pages().stream().flatMap(ConjureCommandTest::flatten)
                .map(Component::clickEvent).filter(Objects::nonNull).map(ClickEvent::value)
                .filter(command -> command.startsWith(prefix)).findFirst().orElseThrow();
    }

    private static Stream<Component> flatten(Component component) {
        // Depth first: a component comes before all of its children, so matches are taken in page
        // order.
        return Stream.concat(Stream.of(component), component.children().stream().flatMap(ConjureCommandTest::flatten));
    }
}
