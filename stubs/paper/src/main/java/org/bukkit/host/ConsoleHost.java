// Stand-in for the server (org.bukkit.host): a console that runs the in-memory server from typed lines.
package org.bukkit.host;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.dialog.Dialog;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

/**
 * Usage: java -jar paper-stub.jar &lt;server folder&gt; &lt;plug-in jar&gt;... ; then one action a line on
 * standard input (see {@link #run(String)}). Prints chat as "[name] text", books, dialogs and log lines.
 */
public final class ConsoleHost {
    private final InMemoryServer server;
    /** The book (ItemStack) or dialog shown last to each player. */
    private final Map<String, Object> lastShown = new ConcurrentHashMap<>();

    private ConsoleHost(InMemoryServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar paper-stub.jar <server folder> <plugin jar>...");
            System.exit(2);
        }
        List<Path> plugins = Arrays.stream(args).skip(1).map(Path::of).toList();
        ConsoleHost host = new ConsoleHost(InMemoryServer.start(Path.of(args[0]), plugins));
        host.server.listen(ConsoleHost::print);
        host.server.watch(host::shown);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) continue;
            print("> " + line);
            try {
                if (!host.run(line.stripLeading())) break;
            } catch (RuntimeException error) {
                print("! " + error);
            }
        }
        host.server.stop();
    }

    private static synchronized void print(String line) {
        System.out.println(line);
    }

    /** Runs one line (a trailing space counts for "tab"); false after "stop". */
    private boolean run(String line) throws Exception {
        if (line.startsWith("console:")) {
            server.command(server.console(), line.substring("console:".length()).strip());
            return true;
        }
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            server.command(online(line.substring(0, colon)), line.substring(colon + 2).strip());
            return true;
        }
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(words[1]);
            case "op", "deop" -> server.setOp(words[1], words[0].equals("op"));
            case "wait" -> server.tick((int) Math.round(Double.parseDouble(words[1]) * 20));
            case "restart" -> server.restart();
            case "stop" -> {
                return false;
            }
            default -> act(online(words[0]), words[1], words.length > 2 ? words[2] : "");
        }
        return true;
    }

    private void act(StubPlayer player, String verb, String rest) throws Exception {
        switch (verb) {
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(rest.strip()));
            case "inv" -> server.call(() -> {
                inventory(player);
                return null;
            });
            case "sneak-left-click" -> server.call(() -> {
                boolean sneaking = player.isSneaking();
                // Forces sneaking only for this one event and then restores it, without the
                // PlayerToggleSneakEvent that a real client's sneaking would cause.
                player.setSneaking(true);
                ItemStack held = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
                server.fire(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, held, EquipmentSlot.HAND));
                player.setSneaking(sneaking);
                return null;
            });
            case "write" -> server.call(() -> {
                write(player, rest);
                return null;
            });
            case "click" -> click(player, Integer.parseInt(rest.strip()));
            case "tab" -> {
                List<String> completions = server.complete(player, rest);
                print("[" + player.getName() + "] completions: " + (completions.isEmpty() ? "(none)" : String.join(" ", completions)));
            }
            case "dialog" -> {
                // A client sends every input: the dialog's current values, with the typed keys replaced.
                Dialog dialog = lastDialog(player);
                Map<String, String> values = Dialogs.initialValues(dialog);
                for (String pair : rest.strip().split(";")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) values.put(pair.substring(0, equals).strip(), pair.substring(equals + 1));
                }
                // Always presses the first button, whereas a real client lets the player choose
                // which button sends the values.
                server.call(() -> Dialogs.press(dialog, 1, values, player));
            }
            case "map" -> map(player, Path.of(rest.strip()));
            default -> throw new IllegalArgumentException("unknown action: " + verb);
        }
    }

    private StubPlayer online(String name) {
        StubPlayer player = server.player(name);
        if (player == null || !player.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void shown(StubPlayer player, Object shown) {
        lastShown.put(player.getName(), shown);
        StringBuilder text = new StringBuilder("[" + player.getName() + "] ");
        if (shown instanceof Dialog dialog) {
            text.append("dialog ").append(Dialogs.describe(dialog).stripTrailing());
        } else if (shown instanceof ItemStack book && book.getItemMeta() instanceof BookMeta meta) {
            text.append("book \"").append(meta.getTitle() == null ? "" : meta.getTitle()).append('"');
            List<Component> pages = meta.pages();
            for (int page = 0; page < pages.size(); page++) {
                text.append("\n  page ").append(page + 1).append(": ").append(StubSender.plain(pages.get(page)).replace("\n", "\n    "));
            }
            List<ClickEvent> clicks = clicks(book);
            for (int index = 0; index < clicks.size(); index++) {
                text.append("\n  (").append(index + 1).append(") ").append(describe(clicks.get(index)));
            }
        } else {
            text.append("shown ").append(shown);
        }
        print(text.toString());
    }

    private static List<ClickEvent> clicks(ItemStack book) {
        List<ClickEvent> clicks = new ArrayList<>();
        ((BookMeta) book.getItemMeta()).pages().forEach(page -> collect(page, clicks));
        return clicks;
    }

    private static void collect(Component component, List<ClickEvent> clicks) {
        if (component.clickEvent() != null) clicks.add(component.clickEvent());
        component.children().forEach(child -> collect(child, clicks));
    }

    private static String describe(ClickEvent click) {
        String payload = click.payload() instanceof ClickEvent.Payload.Text text ? text.value() : String.valueOf(click.payload());
        return click.action() + " " + payload;
    }

    private void click(StubPlayer player, int number) {
        Object shown = lastShown.get(player.getName());
        if (shown instanceof Dialog dialog) {
            Map<String, String> values = Dialogs.initialValues(dialog);
            // Sends only the inputs' initial values, whereas a real client sends whatever the
            // player has entered into them.
            if (!server.call(() -> Dialogs.press(dialog, number, values, player))) print("(the button does nothing)");
            return;
        }
        if (!(shown instanceof ItemStack book)) throw new IllegalStateException("nothing was shown to " + player.getName());
        ClickEvent click = clicks(book).get(number - 1);
        if (click.action() == ClickEvent.Action.RUN_COMMAND && click.payload() instanceof ClickEvent.Payload.Text text) {
            server.command(player, text.value());
        } else {
            print("(" + describe(click) + ")");
        }
    }

    private Dialog lastDialog(StubPlayer player) {
        if (lastShown.get(player.getName()) instanceof Dialog dialog) return dialog;
        throw new IllegalStateException("no dialog is open for " + player.getName());
    }

    private void inventory(StubPlayer player) throws IllegalAccessException {
        ItemStack[] contents = player.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null) continue;
            StringBuilder text = new StringBuilder(slot == player.getInventory().getHeldItemSlot() ? "* " : "  ");
            text.append(slot).append(": ").append(item.getType()).append(" x").append(item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) text.append(" \"").append(StubSender.plain(meta.displayName())).append('"');
            if (meta != null && !meta.getPersistentDataContainer().isEmpty()) {
                text.append(" pdc=").append(meta.getPersistentDataContainer().getKeys());
            }
            List<String> components = new ArrayList<>();
            for (Field field : DataComponentTypes.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || !(field.get(null) instanceof DataComponentType type)) continue;
                if (!item.isDataOverridden(type)) continue;
                components.add(type instanceof DataComponentType.Valued<?> valued
                        ? type.getKey().getKey() + "=" + item.getData(valued) : type.getKey().getKey());
            }
            if (!components.isEmpty()) text.append(" components=").append(components);
            print(text.toString());
        }
        print("  (held slot " + player.getInventory().getHeldItemSlot() + ")");
    }

    private void write(StubPlayer player, String text) {
        int slot = player.getInventory().getHeldItemSlot();
        ItemStack held = player.getInventory().getItem(slot);
        if (held == null || !(held.getItemMeta() instanceof BookMeta previous)) {
            throw new IllegalStateException(player.getName() + " does not hold a book");
        }
        BookMeta edited = previous.clone();
        edited.pages(Arrays.stream(text.split("\\|")).map(page -> (Component) Component.text(page.strip())).toList());
        // Always fires as an unsigned edit, whereas a real client can also sign the book, which
        // makes isSigning true.
        PlayerEditBookEvent event = server.fire(new PlayerEditBookEvent(player, slot, previous, edited, false));
        if (!event.isCancelled()) held.setItemMeta(event.getNewBookMeta());
    }

    /** Renders the held map until a renderer has drawn something (at most 10 s of ticks), then writes it. */
    private void map(StubPlayer player, Path file) throws Exception {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (!(held.getItemMeta() instanceof MapMeta meta) || !(meta.getMapView() instanceof StubMapView view)) {
            throw new IllegalStateException(player.getName() + " does not hold a map");
        }
        BufferedImage image = server.call(() -> view.render(player));
        for (int tick = 0; tick < 200 && blank(image); tick++) {
            server.tick(1);
            image = server.call(() -> view.render(player));
        }
        ImageIO.write(image, "png", file.toFile());
        print("[" + player.getName() + "] map #" + view.getId() + " written to " + file + (blank(image) ? " (still blank)" : ""));
    }

    private static boolean blank(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) >>> 24) != 0) return false;
            }
        }
        return true;
    }
}
