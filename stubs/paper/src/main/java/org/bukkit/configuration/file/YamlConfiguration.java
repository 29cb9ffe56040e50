// Stand-in for the Paper API: org.bukkit.configuration.file.YamlConfiguration (backed by SnakeYAML).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML: nested mappings become sections, other values are kept as read. The
 * comments above each key (and after a scalar value) are kept and written back on save.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    private final Map<String, List<CommentLine>> blockComments = new HashMap<>();
    private final Map<String, List<CommentLine>> inlineComments = new HashMap<>();
    private List<CommentLine> endComments;

    private static Yaml yaml() {
        // SnakeYAML's default limits on aliases and on document size apply here; Bukkit raises
        // both to Integer.MAX_VALUE.
        LoaderOptions loading = new LoaderOptions();
        loading.setProcessComments(true);
        DumperOptions dumping = new DumperOptions();
        dumping.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumping.setIndent(2);
        dumping.setWidth(4096);
        dumping.setProcessComments(true);
        // With SafeConstructor, a map keyed "==" loads as a plain section, whereas Bukkit's
        // constructor turns it back into a ConfigurationSerializable object.
        return new Yaml(new SafeConstructor(loading), new Representer(dumping), dumping, loading);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toPlainMap();
        if (values.isEmpty()) {
            return "";
        }
        Yaml yaml = yaml();
        Node root = yaml.represent(values);
        if (root instanceof MappingNode mapping) {
            applyComments(mapping, "");
            mapping.setEndComments(endComments);
        }
        StringWriter text = new StringWriter();
        yaml.serialize(root, text);
        return text.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node root;
        Object values;
        try {
            Yaml yaml = yaml();
            root = yaml.compose(new StringReader(contents));
            values = yaml.load(contents);
        } catch (YAMLException error) {
            throw new InvalidConfigurationException(error.getMessage(), error);
        }
        if (values != null && !(values instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        blockComments.clear();
        inlineComments.clear();
        endComments = null;
        if (values != null) {
            putAll((Map<?, ?>) values);
        }
        if (root instanceof MappingNode mapping) {
            collectComments(mapping, "");
            endComments = mapping.getEndComments();
        }
    }

    private static String child(String prefix, NodeTuple tuple) {
        String key = ((ScalarNode) tuple.getKeyNode()).getValue();
        return prefix.isEmpty() ? key : prefix + "." + key;
    }

    private void collectComments(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode)) {
                continue;
            }
            String path = child(prefix, tuple);
            List<CommentLine> block = tuple.getKeyNode().getBlockComments();
            if (block != null && !block.isEmpty()) {
                blockComments.put(path, block);
            }
            Node value = tuple.getValueNode();
            if (value instanceof MappingNode nested) {
                collectComments(nested, path);
            } else if (value.getInLineComments() != null && !value.getInLineComments().isEmpty()) {
                inlineComments.put(path, value.getInLineComments());
            }
        }
    }

    private void applyComments(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode)) {
                continue;
            }
            String path = child(prefix, tuple);
            tuple.getKeyNode().setBlockComments(blockComments.get(path));
            if (tuple.getValueNode() instanceof MappingNode nested) {
                applyComments(nested, path);
            } else if (tuple.getValueNode() instanceof ScalarNode scalar) {
                scalar.setInLineComments(inlineComments.get(path));
            }
        }
    }

    /** Reads the file; a missing file gives an empty configuration, an unreadable one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (FileNotFoundException missing) {
            return configuration;
        } catch (IOException | InvalidConfigurationException error) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, error);
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(reader);
        } catch (IOException | InvalidConfigurationException error) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", error);
        }
        return configuration;
    }
}
