// Stand-in for the server API (stubs/), not the real one.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface; this class also loads plugins, runs ticks and fakes player
 * actions itself, and none of that follows Bukkit's implementation.
 */
public final class Server {
    private final File folder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"));
        World world = server.addWorld("world", World.Environment.NORMAL);
        for (int x = -32; x <= 32; x++) {
            for (int z = -32; z <= 32; z++) {
                world.getBlockAt(x, 63, z).setType(Material.STONE);
            }
        }
        server.loadPlugins();
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(() -> {
            synchronized (server) {
                server.tick(1);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            synchronized (server) {
                if (!line.isBlank() && !server.dispatchCommand(server.getConsoleSender(), line.trim())) {
                    System.out.println("Unknown command: " + line.trim());
                }
            }
        }
        ticker.shutdown();
        ticker.awaitTermination(1, TimeUnit.SECONDS);
        server.stop();
    }

    public World addWorld(String name, World.Environment environment) {
        World world = new World(name, environment);
        worlds.put(name, world);
        return world;
    }

    public void loadPlugins() throws Exception {
        File[] jars = new File(folder, "plugins").listFiles((directory, name) -> name.endsWith(".jar"));
        List<ClassLoader> loaders = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            loaders.add(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        if (loaders.isEmpty()) {
            loaders.add(Server.class.getClassLoader());
        }
        for (ClassLoader loader : loaders) {
            YamlConfiguration description;
            try (Reader reader = new InputStreamReader(Objects.requireNonNull(loader.getResource("plugin.yml"), "plugin.yml").openStream(), StandardCharsets.UTF_8)) {
                description = YamlConfiguration.loadConfiguration(reader);
            }
            String name = description.getString("name");
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getConstructor().newInstance();
            plugin.init(this, name, new File(folder, "plugins/" + name), loader);
            ConfigurationSection commandSection = description.getConfigurationSection("commands");
            // Only command names are registered; aliases and permissions declared in plugin.yml
            // are ignored, unlike Bukkit, which registers them too.
            for (String command : commandSection == null ? List.<String>of() : commandSection.getKeys(false)) {
                commands.put(command.toLowerCase(), new PluginCommand(command));
            }
            // Each plugin is enabled as soon as it is loaded, in the order its jar was listed;
            // Bukkit loads every plugin first and orders enabling by declared dependencies.
            plugins.add(plugin);
            plugin.onEnable();
        }
    }

    public void stop() {
        // Plugins are disabled in the order they were enabled, whereas Bukkit disables them in
        // reverse order.
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
    }

    public Player addPlayer(String name, Location location) {
        Player player = new Player(name, location);
        location.getWorld().getEntities().add(player);
        players.put(player.getUniqueId(), player);
        return player;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // Returns false whenever the executor returns false; Bukkit's dispatchCommand returns true
        // once a registered command is found, and checks the command's permission before running
        // it.
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            scheduler.tick();
        }
    }

    public void kill(Player player, String deathMessage) {
        PlayerInventory inventory = player.getInventory();
        List<ItemStack> drops = new ArrayList<>(Arrays.stream(inventory.getContents()).filter(Objects::nonNull).toList());
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, Math.min(100, player.getLevel() * 7), deathMessage);
        call(event);
        if (event.getDroppedExp() > 0) {
            player.getWorld().spawnEntity(player.getLocation(), EntityType.EXPERIENCE_ORB);
        }
        drops.forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        inventory.clear();
        player.setLevel(0);
        player.setTotalExperience(0);
    }

    public void respawn(Player player) {
        call(new PlayerRespawnEvent(player));
        player.teleport(player.getWorld().getSpawnLocation());
    }

    public void rightClick(Player player, Block block) {
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND));
    }

    public void breakBlock(Player player, Block block) {
        if (!call(new BlockBreakEvent(block, player))) {
            return;
        }
        if (block.getType().isSolid()) {
            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(block.getType()));
        }
        block.setType(Material.AIR);
    }

    public void click(Player player, int rawSlot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        Inventory clicked = view.getInventory(rawSlot);
        if (!call(new InventoryClickEvent(view, rawSlot, click)) || clicked == null) {
            return;
        }
        // The stand-in has no cursor: a click that goes through moves the stack to the view's other inventory.
        Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
        ItemStack item = clicked.getItem(view.convertSlot(rawSlot));
        if (item != null) {
            clicked.setItem(view.convertSlot(rawSlot), other.addItem(item).get(0));
        }
    }

    public void drag(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        Inventory target = view.getInventory(rawSlot);
        if (call(new InventoryDragEvent(view)) && target != null) {
            // With no cursor, the stack dragged is the one in the first hotbar slot.
            target.setItem(view.convertSlot(rawSlot), player.getInventory().getItem(0));
            player.getInventory().setItem(0, null);
        }
    }

    public void explode(Location location, double radius, Entity source) {
        List<Block> blocks = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    Block block = location.getWorld().getBlockAt(location.getBlockX() + x, location.getBlockY() + y, location.getBlockZ() + z);
                    if (block.getType() != Material.AIR && block.getLocation().add(0.5, 0.5, 0.5).distanceSquared(location) <= radius * radius) {
                        blocks.add(block);
                    }
                }
            }
        }
        if (call(source != null ? new EntityExplodeEvent(blocks) : new BlockExplodeEvent(blocks))) {
            blocks.forEach(block -> block.setType(Material.AIR));
        }
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner and title are ignored and the size is not checked; Bukkit throws
        // IllegalArgumentException unless the size is a multiple of 9 from 9 to 54.
        return new Inventory(size);
    }

    public PlayerProfile createPlayerProfile(UUID uniqueId) {
        return new PlayerProfile(uniqueId);
    }

    public Entity getEntity(UUID uniqueId) {
        return worlds.values().stream()
            .flatMap(world -> world.getEntities().stream())
            .filter(entity -> entity.getUniqueId().equals(uniqueId))
            .findFirst()
            .orElse(null);
    }

    public Player getPlayer(UUID uniqueId) {
        return players.get(uniqueId);
    }

    public int broadcastMessage(String message) {
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    private boolean call(Event event) {
        pluginManager.callEvent(event);
        return !(event instanceof Cancellable cancellable && cancellable.isCancelled());
    }
}
