// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public final class YamlConfiguration extends FileConfiguration {
    private static final Tag ITEM_TAG = new Tag("!item");

    public static YamlConfiguration loadConfiguration(File file) {
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                return loadConfiguration(reader);
            } catch (IOException | YAMLException exception) {
                Logger.getLogger("Server").warning("Cannot load " + file + ": " + exception.getMessage());
            }
        }
        return new YamlConfiguration();
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        // Malformed YAML throws YAMLException out of this method; Bukkit's
        // loadConfiguration(Reader) logs the error and returns an empty configuration.
        if (yaml().load(reader) instanceof Map<?, ?> map) {
            configuration.load(map);
        }
        return configuration;
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), yaml().dump(toMap()), StandardCharsets.UTF_8);
    }

    private static Yaml yaml() {
        LoaderOptions loaderOptions = new LoaderOptions();
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(new ItemConstructor(loaderOptions), new ItemRepresenter(dumperOptions), dumperOptions, loaderOptions);
    }

    private static final class ItemRepresenter extends Representer {
        ItemRepresenter(DumperOptions options) {
            super(options);
            // Items are written under a custom !item tag holding only type, amount, display name
            // and lore, not in Bukkit's serialized form with its '==' class key, so other item
            // data is lost and the files differ from Bukkit's.
            representers.put(ItemStack.class, data -> {
                ItemStack item = (ItemStack) data;
                ItemMeta meta = item.getItemMeta();
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("type", item.getType().name());
                fields.put("amount", item.getAmount());
                if (meta != null && meta.getDisplayName() != null) {
                    fields.put("name", meta.getDisplayName());
                }
                if (meta != null && meta.getLore() != null) {
                    fields.put("lore", meta.getLore());
                }
                return representMapping(ITEM_TAG, fields, DumperOptions.FlowStyle.BLOCK);
            });
        }
    }

    private static final class ItemConstructor extends SafeConstructor {
        ItemConstructor(LoaderOptions options) {
            super(options);
            yamlConstructors.put(ITEM_TAG, new AbstractConstruct() {
                @Override
                @SuppressWarnings("unchecked")
                public Object construct(Node node) {
                    Map<Object, Object> fields = constructMapping((MappingNode) node);
                    ItemStack item = new ItemStack(Material.valueOf((String) fields.get("type")), ((Number) fields.get("amount")).intValue());
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName((String) fields.get("name"));
                        meta.setLore((List<String>) fields.get("lore"));
                        item.setItemMeta(meta);
                    }
                    return item;
                }
            });
        }
    }
}
