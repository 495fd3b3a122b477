/*
 * Loads player-facing text from messages.yml in the plugin's data folder, with the copy bundled in
 * the jar as defaults, and turns it into coloured chat. The getters look up a path, swap %key%
 * placeholders using alternating key/value arguments, and then either parse MiniMessage and
 * serialise to legacy codes or translate '&' codes. The send methods add the configured prefix and
 * pass the text to sendRawMessage. That method first tries a Player.sendMessage(Component) found
 * by reflection at construction, and otherwise falls back to legacy strings. All lookups share
 * messagesConfig and the useMiniMessage flag, which the constructor sets up and reloadMessages
 * replaces.
 */
package com.example.coinflipz;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class MessageManager {
    
    /**
     * Supplies the data folder, bundled resources, logger and main config; every method here
     * depends on it.
     */
    private final CoinFlipZ plugin;
    /**
     * Replaced as a whole by loadMessages and reloadMessages. Its defaults are the jar's
     * messages.yml, so a key missing from the file still resolves to the bundled text.
     */
    private FileConfiguration messagesConfig;
    private File messagesFile;
    /**
     * Parses tag markup such as <gold> into Adventure components; used only while useMiniMessage
     * is true.
     */
    private final MiniMessage miniMessage;
    /**
     * Renders parsed components to section-sign legacy codes, the ones a client shows as colours.
     */
    private final LegacyComponentSerializer legacySerializer;
    /**
     * Chooses between MiniMessage parsing and plain '&' translation in every getter and in
     * sendRawMessage. It is re-read from the plugin config on reload, and setUseMiniMessage can
     * override it until then.
     */
    private boolean useMiniMessage;
    
    // Reflection-cached lookup for native Adventure support
    private boolean hasNativeAdventure = false;
    /**
     * Stays null unless checkAdventureSupport finds the method, and sendNativeComponent checks
     * this before invoking it.
     */
    private Method sendComponentMethod = null;
    
    /**
     * Order matters: the Adventure probe runs first so that refreshMiniMessageSetting can log its
     * result, and messages are loaded before any lookup can reach messagesConfig.
     */
    public MessageManager(CoinFlipZ plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        this.legacySerializer = LegacyComponentSerializer.legacySection();
        
        // Check for native Adventure API once during initialization
        checkAdventureSupport();
        
        loadMessages();
        refreshMiniMessageSetting();
    }
    
    /**
     * Probes once for a Player.sendMessage overload taking a Component. Any failure, whether the
     * class or the method is absent, is caught and leaves the manager in compatibility mode, where
     * sendNativeComponent always declines.
     */
    private void checkAdventureSupport() {
        try {
            // Check if we can access the Adventure API
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            sendComponentMethod = Player.class.getMethod("sendMessage", componentClass);
            hasNativeAdventure = true;
            plugin.getLogger().info("Native Adventure API support detected!");
        } catch (Exception e) {
            hasNativeAdventure = false;
            plugin.getLogger().info("Using compatibility mode for Adventure API");
        }
    }
    
    /**
     * Defaults to true when the config has no messages.use-minimessage key.
     */
    public void refreshMiniMessageSetting() {
        this.useMiniMessage = plugin.getConfig().getBoolean("messages.use-minimessage", true);
        plugin.getLogger().info("MiniMessage setting: " + (useMiniMessage ? "ENABLED" : "DISABLED"));
        plugin.getLogger().info("Native Adventure: " + (hasNativeAdventure ? "YES" : "NO"));
    }
    
    /**
     * Copies the bundled messages.yml out only when no file exists, so an edited file on disk is
     * never overwritten. The file is then parsed and the jar copy is attached as defaults.
     */
    public void loadMessages() {
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        
        // Load default messages from jar
        InputStream defConfigStream = plugin.getResource("messages.yml");
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream));
            messagesConfig.setDefaults(defConfig);
        }
        
        plugin.getLogger().info("Messages configuration loaded successfully!");
    }
    
    /**
     * Unlike loadMessages, this does not extract the bundled file again if it has been deleted. It
     * only re-reads the file path, reattaches the jar defaults and re-reads the MiniMessage flag.
     */
    public void reloadMessages() {
        if (messagesFile == null) {
            messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        
        // Load default messages from jar
        InputStream defConfigStream = plugin.getResource("messages.yml");
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream));
            messagesConfig.setDefaults(defConfig);
        }
        
        // Refresh MiniMessage setting
        refreshMiniMessageSetting();
    }
    
    // Helper method to send native components safely with reflection
    private boolean sendNativeComponent(Player player, Component component) {
        // Returns false instead of throwing so sendRawMessage can drop to its legacy path. A
        // failed reflective invoke takes the same route.
        if (!hasNativeAdventure || sendComponentMethod == null) {
            return false;
        }
        
        try {
            sendComponentMethod.invoke(player, component);
            return true;
        } catch (Exception e) {
            // If native component sending fails, return false to use fallback
            return false;
        }
    }
    
    // Get message without prefix
    public String getMessage(String path) {
        // getString also consults the jar defaults, so null means the path exists in neither the
        // file nor the jar copy.
        String message = messagesConfig.getString(path);
        if (message == null) {
            plugin.getLogger().warning("Missing message: " + path);
            // The returned string is visible error text and not null, so callers can send it
            // directly; the warning goes to the server log.
            return ChatColor.RED + "Missing message: " + path;
        }
        
        // A tag that fails to parse does not lose the message: it falls back to '&' translation of
        // the raw text.
        if (useMiniMessage) {
            try {
                Component component = miniMessage.deserialize(message);
                return legacySerializer.serialize(component);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to parse MiniMessage: " + message);
                return ChatColor.translateAlternateColorCodes('&', message);
            }
        } else {
            return ChatColor.translateAlternateColorCodes('&', message);
        }
    }
    
    // Get message with placeholders replaced
    public String getMessage(String path, String... placeholders) {
        // Same lookup and rendering as the one-argument overload. The only difference is that
        // placeholders are substituted before parsing.
        String message = messagesConfig.getString(path);
        if (message == null) {
            plugin.getLogger().warning("Missing message: " + path);
            return ChatColor.RED + "Missing message: " + path;
        }
        
        // Replace placeholders before MiniMessage parsing
        for (int i = 0; i < placeholders.length; i += 2) {
            if (i + 1 < placeholders.length) {
                message = message.replace("%" + placeholders[i] + "%", placeholders[i + 1]);
            }
        }
        
        if (useMiniMessage) {
            try {
                Component component = miniMessage.deserialize(message);
                return legacySerializer.serialize(component);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to parse MiniMessage: " + message);
                return ChatColor.translateAlternateColorCodes('&', message);
            }
        } else {
            return ChatColor.translateAlternateColorCodes('&', message);
        }
    }
    
    // Get a list of messages
    public List<String> getMessageList(String path) {
        // getStringList gives an empty list for a missing path or a non-list value. Both cases
        // produce a single-element list holding a red warning line.
        List<String> messages = messagesConfig.getStringList(path);
        if (messages.isEmpty()) {
            plugin.getLogger().warning("Missing message list: " + path);
            return List.of(ChatColor.RED + "Missing message list: " + path);
        }
        
        // Each line is rendered on its own. A line whose MiniMessage fails falls back to '&' codes
        // without affecting the other lines.
        return messages.stream()
                .map(message -> {
                    if (useMiniMessage) {
                        try {
                            Component component = miniMessage.deserialize(message);
                            return legacySerializer.serialize(component);
                        } catch (Exception e) {
                            plugin.getLogger().warning("Failed to parse MiniMessage in list: " + message);
                            return ChatColor.translateAlternateColorCodes('&', message);
                        }
                    } else {
                        return ChatColor.translateAlternateColorCodes('&', message);
                    }
                })
                .collect(Collectors.toList());
    }
    
    // Get a list of messages with placeholders
    public List<String> getMessageList(String path, String... placeholders) {
        // Same as the one-argument list getter, but the placeholder pairs are applied to every
        // line before that line is parsed.
        List<String> messages = messagesConfig.getStringList(path);
        if (messages.isEmpty()) {
            plugin.getLogger().warning("Missing message list: " + path);
            return List.of(ChatColor.RED + "Missing message list: " + path);
        }
        
        return messages.stream()
                .map(message -> {
                    // Replace placeholders before MiniMessage parsing
                    for (int i = 0; i < placeholders.length; i += 2) {
                        if (i + 1 < placeholders.length) {
                            message = message.replace("%" + placeholders[i] + "%", placeholders[i + 1]);
                        }
                    }
                    
                    if (useMiniMessage) {
                        try {
                            Component component = miniMessage.deserialize(message);
                            return legacySerializer.serialize(component);
                        } catch (Exception e) {
                            plugin.getLogger().warning("Failed to parse MiniMessage in list: " + message);
                            return ChatColor.translateAlternateColorCodes('&', message);
                        }
                    } else {
                        return ChatColor.translateAlternateColorCodes('&', message);
                    }
                })
                .collect(Collectors.toList());
    }
    
    /**
     * The raw prefix and raw message are joined before any parsing, so both go through the same
     * renderer together.
     */
    public void sendMessage(Player player, String path) {
        // Get the raw message without any processing
        String rawMessage = messagesConfig.getString(path);
        String rawPrefix = messagesConfig.getString("prefix");
        
        if (rawMessage == null) {
            // A missing path is reported only to the player, with no log warning, unlike
            // getMessage.
            player.sendMessage(ChatColor.RED + "Missing message: " + path);
            return;
        }
        
        if (rawPrefix == null) {
            // Used only when neither the file nor the jar defaults define "prefix".
            rawPrefix = "&6[CoinFlipZ] &e";
        }
        
        // Combine prefix and message
        String fullMessage = rawPrefix + rawMessage;
        
        // Parse the complete message with MiniMessage if enabled
        sendRawMessage(player, fullMessage);
    }
    
    /**
     * Placeholders are applied to the message body only, never to the prefix, before the two are
     * joined.
     */
    public void sendMessage(Player player, String path, String... placeholders) {
        // Get the raw message without any processing
        String rawMessage = messagesConfig.getString(path);
        String rawPrefix = messagesConfig.getString("prefix");
        
        if (rawMessage == null) {
            player.sendMessage(ChatColor.RED + "Missing message: " + path);
            return;
        }
        
        if (rawPrefix == null) {
            rawPrefix = "&6[CoinFlipZ] &e";
        }
        
        // Replace placeholders before MiniMessage parsing
        for (int i = 0; i < placeholders.length; i += 2) {
            if (i + 1 < placeholders.length) {
                rawMessage = rawMessage.replace("%" + placeholders[i] + "%", placeholders[i + 1]);
            }
        }
        
        // Combine prefix and message
        String fullMessage = rawPrefix + rawMessage;
        
        // Parse the complete message with MiniMessage if enabled
        sendRawMessage(player, fullMessage);
    }
    
    /**
     * Same flow as sendMessage without the prefix: the raw text goes straight to sendRawMessage,
     * and a missing path gets a red error line.
     */
    public void sendMessageNoPrefix(Player player, String path) {
        // Get the raw message without any processing
        String rawMessage = messagesConfig.getString(path);
        
        if (rawMessage == null) {
            player.sendMessage(ChatColor.RED + "Missing message: " + path);
            return;
        }
        
        // Parse the message with MiniMessage if enabled
        sendRawMessage(player, rawMessage);
    }
    
    /**
     * Substitutes the key/value pairs into the raw text and then renders it without a prefix.
     */
    public void sendMessageNoPrefix(Player player, String path, String... placeholders) {
        // Get the raw message without any processing
        String rawMessage = messagesConfig.getString(path);
        
        if (rawMessage == null) {
            player.sendMessage(ChatColor.RED + "Missing message: " + path);
            return;
        }
        
        // Replace placeholders before MiniMessage parsing
        for (int i = 0; i < placeholders.length; i += 2) {
            if (i + 1 < placeholders.length) {
                rawMessage = rawMessage.replace("%" + placeholders[i] + "%", placeholders[i + 1]);
            }
        }
        
        // Parse the message with MiniMessage if enabled
        sendRawMessage(player, rawMessage);
    }
    
    // Send any raw message, parsing MiniMessage if enabled
    public void sendRawMessage(Player player, String message) {
        // With MiniMessage on, the native Component is tried first. If that fails, text containing
        // rainbow, gradient, hover or click tags is sent as a regex-simplified '&' string, and
        // everything else is serialised from the already parsed component. Any exception falls
        // back to translating '&' on the unparsed message.
        if (useMiniMessage) {
            try {
                Component component = miniMessage.deserialize(message);
                
                // Try to send as native component first
                if (sendNativeComponent(player, component)) {
                    // Successfully sent as native component
                    return;
                }
                
                // If native component sending failed, use fallback
                // For complex formatting that can't be represented in legacy, we'll keep basic formatting
                if (message.contains("<rainbow>") || message.contains("<gradient:") || 
                    message.contains("<hover:") || message.contains("<click:")) {
                    
                    // Strip out complex formatting and convert what we can
                    String simplified = simplifyComplexFormatting(message);
                    // The simplified text is built from the original message string, not from the
                    // parsed component.
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', simplified));
                } else {
                    // Convert basic formatting to legacy
                    String legacyMessage = legacySerializer.serialize(component);
                    // Serialising the component keeps colours and decorations that legacy section
                    // codes can represent.
                    player.sendMessage(legacyMessage);
                }
                
            } catch (Exception e) {
                // Fall back to legacy color codes
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            }
        } else {
            // messages.yml is written in MiniMessage, so its colour tags become '&' codes first
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', simplifyComplexFormatting(message)));
        }
    }
    
    // Helper method to simplify complex formatting for legacy compatibility
    private String simplifyComplexFormatting(String message) {
        // Remove rainbow and gradient tags, apply basic color
        message = message.replaceAll("<rainbow>(.*?)</rainbow>", "&6$1");
        // These patterns are non-greedy and have no DOTALL flag, so each one pairs with the
        // nearest closing tag and will not span a line break. For example,
        // "<gradient:red:blue>Hi</gradient>" becomes "&eHi".
        message = message.replaceAll("<gradient:[^>]*>(.*?)</gradient>", "&e$1");
        
        // Remove hover and click tags but keep text
        message = message.replaceAll("<hover:[^>]*>(.*?)</hover>", "$1");
        // Hover text is dropped and click actions are reduced to a visible hint. For example,
        // "<click:run_command:/cf>Join</click>" becomes "&eJoin &7(click)".
        message = message.replaceAll("<click:[^>]*>(.*?)</click>", "&e$1 &7(click)");
        
        // Convert basic MiniMessage colors to legacy
        message = message.replace("<red>", "&c").replace("</red>", "");
        message = message.replace("<green>", "&a").replace("</green>", "");
        message = message.replace("<blue>", "&9").replace("</blue>", "");
        message = message.replace("<yellow>", "&e").replace("</yellow>", "");
        message = message.replace("<gold>", "&6").replace("</gold>", "");
        message = message.replace("<aqua>", "&b").replace("</aqua>", "");
        message = message.replace("<white>", "&f").replace("</white>", "");
        message = message.replace("<black>", "&0").replace("</black>", "");
        message = message.replace("<dark_red>", "&4").replace("</dark_red>", "");
        message = message.replace("<dark_green>", "&2").replace("</dark_green>", "");
        message = message.replace("<dark_blue>", "&1").replace("</dark_blue>", "");
        message = message.replace("<dark_aqua>", "&3").replace("</dark_aqua>", "");
        message = message.replace("<dark_purple>", "&5").replace("</dark_purple>", "");
        message = message.replace("<dark_gray>", "&8").replace("</dark_gray>", "");
        message = message.replace("<gray>", "&7").replace("</gray>", "");
        message = message.replace("<light_purple>", "&d").replace("</light_purple>", "");
        
        // Convert basic formatting
        message = message.replace("<bold>", "&l").replace("</bold>", "&r");
        message = message.replace("<italic>", "&o").replace("</italic>", "&r");
        message = message.replace("<underlined>", "&n").replace("</underlined>", "&r");
        message = message.replace("<strikethrough>", "&m").replace("</strikethrough>", "&r");
        message = message.replace("<obfuscated>", "&k").replace("</obfuscated>", "&r");
        
        return message;
    }
    
    // Method to test MiniMessage formatting
    public void testMiniMessage(Player player) {
        // Reports the current mode and native Adventure state, then sends sample lines through
        // sendRawMessage that match the active combination of settings.
        player.sendMessage("=== MiniMessage Test ===");
        player.sendMessage("Current mode: " + (useMiniMessage ? "MiniMessage" : "Legacy"));
        player.sendMessage("Native Adventure: " + (hasNativeAdventure ? "YES" : "NO"));
        
        if (useMiniMessage) {
            sendRawMessage(player, "<gold>Simple <red>colored <green>text</green></red></gold>");
        } else {
            sendRawMessage(player, "&6Simple &ccolored &atext");
        }
        
        // The rainbow and gradient samples are sent only when a native Component send is
        // available. Otherwise they would go through the simplifier and lose those effects.
        if (useMiniMessage && hasNativeAdventure) {
            sendRawMessage(player, "<rainbow>This should be rainbow!</rainbow>");
            sendRawMessage(player, "<gradient:red:blue>This should be a gradient!</gradient>");
            sendRawMessage(player, "<bold><yellow>Bold yellow text!</yellow></bold>");
        } else if (useMiniMessage) {
            player.sendMessage(ChatColor.YELLOW + "Complex formatting not available (no native Adventure API)");
            sendRawMessage(player, "<gold>But simple <red>colors <green>still work!</green></red></gold>");
        } else {
            sendRawMessage(player, "&6&lBold &c&lcolored &a&ltext!");
        }
        
        // Test a message from config
        player.sendMessage("--- Testing from config ---");
        // Uses a real path from messages.yml, so this line also checks the prefix, the placeholder
        // substitution and the file's content.
        sendMessage(player, "coinflip.game-won", "winnings", "$1000");
    }
    
    /**
     * Does nothing before a load has set both fields. An IOException is logged at SEVERE and is
     * not rethrown to the caller.
     */
    public void saveMessages() {
        if (messagesConfig != null && messagesFile != null) {
            try {
                messagesConfig.save(messagesFile);
            } catch (IOException ex) {
                plugin.getLogger().log(Level.SEVERE, "Could not save config to " + messagesFile, ex);
            }
        }
    }
    
    // Helper method to get prefix only
    public String getPrefix() {
        // Rendered like any other message, so a missing prefix gives the red warning text here,
        // rather than the hard-coded default that sendMessage uses.
        return getMessage("prefix");
    }
    
    // Helper method for bet descriptions
    public String getBetDescription(String betType, int number) {
        // Matching ignores case, and number is used only by the "number" case. An unmatched type
        // is returned exactly as passed, without lower-casing, and a null betType throws at
        // toLowerCase.
        switch (betType.toLowerCase()) {
            case "number": 
                return getMessage("bet-descriptions.number", "number", String.valueOf(number));
            case "red": 
                return getMessage("bet-descriptions.red");
            case "black": 
                return getMessage("bet-descriptions.black");
            case "even": 
                return getMessage("bet-descriptions.even");
            case "odd": 
                return getMessage("bet-descriptions.odd");
            case "dozen-1": 
                return getMessage("bet-descriptions.dozen-1");
            case "dozen-2": 
                return getMessage("bet-descriptions.dozen-2");
            case "dozen-3": 
                return getMessage("bet-descriptions.dozen-3");
            case "low": 
                return getMessage("bet-descriptions.low");
            case "high": 
                return getMessage("bet-descriptions.high");
            default: 
                return betType;
        }
    }
    
    // Helper method for roulette number colors
    public String getRouletteNumberColor(int number) {
        if (number == 0) {
            return getMessage("roulette-colors.green");
        } else if (number % 2 == 0) {
            return getMessage("roulette-colors.red");
        } else {
            return getMessage("roulette-colors.black");
        }
    }
    
    // Helper method to format currency
    public String formatCurrency(double amount) {
        // Whole values print without decimals and others print with two places in the default
        // locale. For example, 1000.0 gives "1000" and 12.5 gives "12.50". Values beyond the long
        // range fail the equality test after the cast clamps them, so they also take the "%.2f"
        // branch.
        if (amount == (long) amount) {
            return String.valueOf((long) amount);
        } else {
            return String.format("%.2f", amount);
        }
    }
    
    // Check if MiniMessage is enabled
    public boolean isUsingMiniMessage() {
        return useMiniMessage;
    }
    
    // Set MiniMessage usage
    public void setUseMiniMessage(boolean useMiniMessage) {
        // Changes the mode only in memory. The next reloadMessages or refreshMiniMessageSetting
        // reads the config value again and replaces this setting.
        this.useMiniMessage = useMiniMessage;
        plugin.getLogger().info("MiniMessage setting changed to: " + (useMiniMessage ? "ENABLED" : "DISABLED"));
    }
    
    // Getter for adventure support status
    public boolean hasNativeAdventureSupport() {
        // Fixed at construction by checkAdventureSupport; reloading does not probe again.
        return hasNativeAdventure;
    }
}
