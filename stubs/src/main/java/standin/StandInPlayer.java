// Stand-in for a player on the server: what the player receives is printed as "[NAME] text", and
// an inventory that opens for them as its title and the items in its slots.
package standin;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private boolean online;
    private boolean op;
    private StandInInventory openInventory;

    public StandInPlayer(StandInServer server, String name, UUID uniqueId) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uniqueId; }
    public boolean isOnline() { return online; }
    public StandInInventory getOpenInventory() { return openInventory; }

    // Quitting closes whatever inventory the player had open.
    public void setOnline(boolean online) {
        this.online = online;
        openInventory = null;
    }

    // An operator holds every permission; nobody else holds any.
    public void setOp(boolean op) { this.op = op; }
    @Override public boolean hasPermission(String name) { return op; }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + StandInServer.plain(message));
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openInventory = (StandInInventory) inventory;
        sendMessage("opened " + openInventory.getTitle());
        for (int slot = 0; slot < openInventory.getSize(); slot++) {
            ItemStack item = openInventory.getItem(slot);
            if (item != null) {
                String lore = item.getItemMeta().getLore() == null ? "" : " | " + String.join(" | ", item.getItemMeta().getLore());
                server.print("  slot " + slot + ": " + item.getType() + " " + StandInServer.plain(item.getItemMeta().getDisplayName() + lore));
            }
        }
        return openInventory;
    }

    @Override
    public void closeInventory() {
        openInventory = null;
    }
}
