// Stand-in for a server's chest inventory and the view of it that a player has open.
package standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory, InventoryView {
    private final ItemStack[] items;
    private final String title;

    public StandInInventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public void setItem(int index, ItemStack item) { items[index] = item; }
    public ItemStack getItem(int index) { return items[index]; }
    public int getSize() { return items.length; }
    @Override public String getTitle() { return title; }
}
