// Stand-in for a Bukkit server with Vault and an economy plug-in (no Minecraft server can be had
// here). It loads a plug-in jar as a server does, dispatches its commands, hands events to its
// @EventHandler methods, runs its scheduled tasks, and reads console actions one a line
// (README.md lists them). Everything it prints is also kept for tests in output().
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    private final File workDir;
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<String> output = new ArrayList<>();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final StandInEconomy economy = new StandInEconomy();
    private RegisteredServiceProvider<Economy> economyRegistration;
    private long currentTick;

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(plain(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
    };

    // With Vault, the plug-in Vault is loaded and the economy registered as Vault's Economy.
    public StandInServer(File workDir, boolean withVault) {
        this.workDir = workDir;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // Each new server replaces the last one here, unlike Bukkit, whose setServer refuses a
        // second server.
        Bukkit.setServer(this);
        if (withVault) {
            JavaPlugin vault = new JavaPlugin() { };
            vault.init(this, "Vault", new File(workDir, "plugins/Vault"), getClass().getClassLoader());
            plugins.put("Vault", vault);
            vault.setEnabled(true);
            economyRegistration = new RegisteredServiceProvider<>(economy);
        }
    }

    // Loads a plug-in from its jar (or a folder of its classes) by its plugin.yml, and enables it.
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(workDir, "plugins/" + name), loader);
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            // The entry's permission and usage keys are not read, so no permission is checked
            // before the executor runs, unlike Bukkit.
            PluginCommand command = new PluginCommand(plugin);
            // No "plugin:command" label is registered, unlike Bukkit, which adds one for each
            // command.
            commands.put(entry.getKey().toLowerCase(), command);
            Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
            for (Object alias : aliases instanceof List ? (List<Object>) aliases : List.of()) {
                commands.putIfAbsent(alias.toString().toLowerCase(), command);
            }
        }
        plugins.put(name, plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), !Arrays.asList(args).contains("--no-vault"));
        for (String arg : args) {
            if (!arg.startsWith("--")) {
                server.load(new File(arg));
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.print("Console closed: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // 20 ticks a second: each runs the tasks that are due, then at most one console action.
        for (long next = System.currentTimeMillis(); ; next += 50) {
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            server.tick();
            String line = lines.poll();
            try {
                if (line != null && !server.handle(line)) {
                    return;
                }
            } catch (RuntimeException e) {
                server.print("Error: " + e);
            }
        }
    }

    // Runs one console action; false once the server has stopped.
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        int colon = line.indexOf(": ");
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
        } else if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            chat(player(line.substring(0, colon)), line.substring(colon + 2));
        } else {
            switch (words[0]) {
                case "":
                    break;
                case "join":
                    players.computeIfAbsent(words[1].toLowerCase(), key -> new StandInPlayer(this, words[1],
                            UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)))).setOnline(true);
                    break;
                case "quit":
                    player(words[1]).setOnline(false);
                    break;
                case "op":
                    player(words[1]).setOp(true);
                    break;
                case "money":
                    economy.setBalance(player(words[1]), Double.parseDouble(words[2]));
                    break;
                case "balance":
                    print(words[1] + " has " + economy.getBalance(player(words[1])));
                    break;
                case "click":
                    click(player(words[1]), Integer.parseInt(words[2]));
                    break;
                case "stop":
                    stop();
                    return false;
                default:
                    print("Unknown action: " + line);
            }
        }
        return true;
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " has joined");
        }
        return player;
    }

    public double balance(String name) {
        return economy.getBalance(player(name));
    }

    public List<String> output() {
        return output;
    }

    void print(String line) {
        System.out.println(line);
        output.add(line);
    }

    // Text without its colour and format codes, as a console shows it.
    static String plain(String text) {
        return text.replaceAll("\u00A7.", "");
    }

    private void chat(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            dispatch(player, text.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        // The event is called on the tick thread, unlike Bukkit, which calls it off the main
        // thread for a player's chat.
        callEvent(event);
        if (!event.isCancelled()) {
            for (Player online : getOnlinePlayers()) {
                online.sendMessage("<" + player.getName() + "> " + text);
            }
        }
    }

    private void click(StandInPlayer player, int slot) {
        StandInInventory view = player.getOpenInventory();
        if (view == null) {
            print(player.getName() + " has no inventory open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, player, slot);
        callEvent(event);
        ItemStack item = view.getItem(slot);
        // A click that no plug-in cancels takes the item out, as a player's cursor does.
        if (!event.isCancelled() && item != null) {
            view.setItem(slot, null);
            print(player.getName() + " took " + item.getType() + " from slot " + slot);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A false result is answered as an unknown command, unlike Bukkit, which sends the
        // command's usage text.
        if (command == null || !command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage("Unknown command: /" + words[0]);
        }
    }

    private void callEvent(Event event) {
        for (Listener listener : new ArrayList<>(listeners.keySet())) {
            // Only public handler methods are found, in listener registration order, unlike
            // Bukkit, which also finds the class's non-public @EventHandler methods and orders
            // handlers by priority.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        // A handler's exception ends the event and the console action, unlike
                        // Bukkit, which logs it and goes on to the next handler.
                        throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + listeners.get(listener).getName(), e);
                    }
                }
            }
        }
    }

    // One server tick: runs each task that is due, in the order they were scheduled.
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.nextRun <= currentTick && tasks.contains(task)) {
                if (task.period > 0) {
                    task.nextRun += task.period;
                } else {
                    tasks.remove(task);
                }
                task.runnable.run();
            }
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    // Disables the plug-ins, the last loaded first.
    public void stop() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            disablePlugin(loaded.get(i));
        }
    }

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst()
                .orElseGet(() -> new StandInPlayer(this, null, id));
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // Each call gives a new list, unlike Bukkit, which returns an unmodifiable view of the
        // live player list.
        return players.values().stream().filter(StandInPlayer::isOnline).collect(Collectors.toList());
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is accepted, unlike Bukkit, which throws unless the size is a multiple of 9
        // from 9 to 54.
        return new StandInInventory(size, title);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    // A disabled plug-in's listeners and tasks are dropped.
    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        listeners.values().removeIf(plugin::equals);
        tasks.removeIf(task -> task.owner == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, plugin);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return service == Economy.class ? (RegisteredServiceProvider<T>) economyRegistration : null;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    // A period below 1 runs the task once; a delay below 1 runs it on the next tick.
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 runs the task once, unlike Bukkit's scheduler, which turns it into 1 and
        // repeats every tick.
        Task scheduled = new Task(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    private static class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;

        Task(Plugin owner, Runnable runnable, long nextRun, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }
    }
}
