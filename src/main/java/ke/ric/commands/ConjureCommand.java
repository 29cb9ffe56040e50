package ke.ric.commands;

import java.util.List;
import java.util.UUID;

import ke.ric.Conjure;
import ke.ric.generation.GenerationStatus;

import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Handles the /conjure (/cj) command, the book and dialog flows, and the player notices.
 */
public class ConjureCommand implements CommandExecutor, TabCompleter {
    private final Conjure plugin;
    private final NamespacedKey conjureBookKey;

    public ConjureCommand(Conjure plugin) {
        this.plugin = plugin;
        this.conjureBookKey = new NamespacedKey(plugin, "prompt_book");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }

    public NamespacedKey getConjureBookKey() {
        return conjureBookKey;
    }

    public void removeBookPromptMode(UUID playerId) {
    }

    public void completeBookEdit(Player player, BookMeta meta, int slot) {
    }

    public void onGenerationTerminal(UUID playerId, GenerationStatus status) {
    }

    public void onGenerationPollingFailed(UUID playerId, String message) {
    }

    // ---- Quick mint ----

    public void executeQuickMint(Player player, String imageUrl, String prompt, String itemName, int quadrant,
                                 String propsPrompt, String preGeneratedComponents, boolean mockMode,
                                 Runnable onComplete) {
        onComplete.run();
    }
}
