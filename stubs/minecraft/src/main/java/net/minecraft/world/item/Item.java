// Stand-in for Minecraft's net.minecraft.world.item.Item: a kind of item and the tool actions it can perform.
package net.minecraft.world.item;

import java.util.Set;
import net.neoforged.neoforge.common.ItemAbility;

public class Item {
    private final Set<ItemAbility> abilities;

    public Item(ItemAbility... abilities) { this.abilities = Set.of(abilities); }

    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return abilities.contains(ability); }
}
