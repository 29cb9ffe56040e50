package ke.ric.nexo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stages one rendered item's texture and config into an item backend's folders, one install at a
 * time on its own thread. Neither file is ever seen half-written, and a failure restores what was
 * there before.
 */
public final class AtomicNexoInstaller implements AutoCloseable {
  private static final Pattern OWNER = Pattern.compile("(?m)^# conjure-owner: *(\\S+)\\s*$");

  private final Path textureRoot;
  private final Path configRoot;
  private final NexoRuntime runtime;
  private final boolean automaticApply;
  private final String backendName;
  private final BiPredicate<YamlConfiguration, String> definesItem;
  private final ExecutorService worker;
  /** The load token at which each item was last staged without a reload. */
  private final Map<String, String> stagedAt = new ConcurrentHashMap<>();
  /** Installs not yet answered, with their item ids. */
  private final Map<CompletableFuture<MintResult>, String> pending = new ConcurrentHashMap<>();

  public AtomicNexoInstaller(
      Path textureRoot,
      Path configRoot,
      NexoRuntime runtime,
      boolean automaticApply,
      String backendName,
      BiPredicate<YamlConfiguration, String> definesItem) {
    if (textureRoot == null || configRoot == null || runtime == null || definesItem == null) {
      throw new IllegalArgumentException("installer roots, runtime and item test are required");
    }
    this.textureRoot = textureRoot.toAbsolutePath().normalize();
    this.configRoot = configRoot.toAbsolutePath().normalize();
    this.runtime = runtime;
    this.automaticApply = automaticApply;
    this.backendName = backendName;
    this.definesItem = definesItem;
    this.worker =
        Executors.newSingleThreadExecutor(
            task -> {
              Thread thread = new Thread(task, "Conjure " + backendName + " installer");
              thread.setDaemon(true);
              return thread;
            });
  }

  /** Failures come back as a FAILED result, never as a failed stage. */
  public CompletionStage<MintResult> install(RenderedNexoItem item) {
    CompletableFuture<MintResult> result = new CompletableFuture<>();
    pending.put(result, item.itemId());
    result.whenComplete((ignored, error) -> pending.remove(result));
    try {
      worker.execute(() -> result.complete(installNow(item)));
    } catch (RejectedExecutionException closed) {
      result.complete(MintResult.failed(item.itemId(), backendName + " installer is closed"));
    }
    return result;
  }

  private MintResult installNow(RenderedNexoItem item) {
    String itemId = item.itemId();
    Path texture = inside(textureRoot, item.textureRelativePath());
    Path config = inside(configRoot, item.configRelativePath());
    if (texture == null || config == null) {
      return MintResult.failed(itemId, "unsafe item file path");
    }
    try {
      if (collides(item, config)) {
        return MintResult.collision(itemId);
      }
      // Right after manual staging the backend still holds what it loaded before, so a MATCH is
      // trusted only once the load token has moved on.
      String staged = stagedAt.get(itemId);
      if ((staged == null || !staged.equals(runtime.loadToken()))
          && runtime.verifyItem(itemId, item.ownerKey(), item.payloadKey())
              == RuntimeItemVerification.MATCH) {
        stagedAt.remove(itemId);
        return MintResult.installed(itemId);
      }
      byte[] previousTexture = read(texture);
      byte[] previousConfig = read(config);
      try {
        // The texture goes first, so the config never names a texture that is not there yet.
        replace(texture, item.texturePng());
        replace(config, item.yaml().getBytes(StandardCharsets.UTF_8));
      } catch (IOException | RuntimeException error) {
        restore(texture, previousTexture);
        restore(config, previousConfig);
        return MintResult.failed(
            itemId, "could not stage " + backendName + " files: " + detail(error));
      }
      if (!automaticApply) {
        stagedAt.put(itemId, runtime.loadToken());
        return MintResult.stagedManual(itemId);
      }
      String failure;
      try {
        runtime.reloadAndAwaitItemsLoaded().toCompletableFuture().join();
        RuntimeItemVerification verification =
            runtime.verifyItem(itemId, item.ownerKey(), item.payloadKey());
        if (verification == RuntimeItemVerification.MATCH) {
          stagedAt.remove(itemId);
          return MintResult.installed(itemId);
        }
        failure = backendName + " reloaded but reports the item as " + verification;
      } catch (RuntimeException error) {
        failure = backendName + " reload failed: " + detail(error);
      }
      restore(texture, previousTexture);
      restore(config, previousConfig);
      return MintResult.failed(itemId, failure);
    } catch (IOException | RuntimeException error) {
      return MintResult.failed(itemId, backendName + " install failed: " + detail(error));
    }
  }

  /** A relative path that is empty, absolute or climbs out of its root gives null. */
  private static Path inside(Path root, Path relative) {
    if (relative.isAbsolute() || relative.toString().isBlank()) {
      return null;
    }
    for (Path part : relative) {
      if (part.toString().equals("..")) {
        return null;
      }
    }
    Path resolved = root.resolve(relative).normalize();
    return resolved.startsWith(root) && !resolved.equals(root) ? resolved : null;
  }

  /**
   * The target file must be Conjure's for this owner, and no other YAML file under the config root
   * may define the id.
   */
  private boolean collides(RenderedNexoItem item, Path config) throws IOException {
    if (Files.exists(config) && !item.ownerKey().equals(owner(config))) {
      return true;
    }
    if (!Files.isDirectory(configRoot)) {
      return false;
    }
    try (Stream<Path> files = Files.walk(configRoot)) {
      return files
          .filter(file -> !file.equals(config) && Files.isRegularFile(file))
          .filter(file -> file.toString().endsWith(".yml") || file.toString().endsWith(".yaml"))
          .anyMatch(file -> defines(file, item.itemId()));
    }
  }

  /** A file that cannot be parsed defines nothing that can be judged. */
  private boolean defines(Path file, String itemId) {
    try {
      YamlConfiguration yaml = new YamlConfiguration();
      yaml.load(file.toFile());
      return definesItem.test(yaml, itemId);
    } catch (Exception unreadable) {
      return false;
    }
  }

  private static String owner(Path config) throws IOException {
    Matcher matcher = OWNER.matcher(Files.readString(config, StandardCharsets.UTF_8));
    return matcher.find() ? matcher.group(1) : null;
  }

  private static byte[] read(Path file) throws IOException {
    return Files.exists(file) ? Files.readAllBytes(file) : null;
  }

  /** Puts back the earlier bytes, or removes the file when there was none. */
  private static void restore(Path file, byte[] previous) throws IOException {
    if (previous == null) {
      Files.deleteIfExists(file);
    } else {
      replace(file, previous);
    }
  }

  /**
   * Writes a uniquely named stage file beside the target and moves it into place; finally removes
   * the stage file whenever the write or the move fails.
   */
  public static void replace(Path file, byte[] content) throws IOException {
    Files.createDirectories(file.getParent());
    Path stage = file.resolveSibling(file.getFileName() + ".stage-" + UUID.randomUUID());
    try {
      Files.write(stage, content);
      try {
        Files.move(
            stage, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      } catch (AtomicMoveNotSupportedException atomicUnavailable) {
        Files.move(stage, file, StandardCopyOption.REPLACE_EXISTING);
      }
    } finally {
      Files.deleteIfExists(stage);
    }
  }

  private static String detail(Throwable error) {
    Throwable current = error;
    while (current instanceof CompletionException && current.getCause() != null) {
      current = current.getCause();
    }
    return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
  }

  /** Installs still waiting, and any later ones, report FAILED. */
  @Override
  public void close() {
    worker.shutdownNow();
    pending.forEach(
        (result, itemId) ->
            result.complete(MintResult.failed(itemId, backendName + " installer is closed")));
  }
}
