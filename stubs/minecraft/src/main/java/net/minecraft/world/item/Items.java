// Stand-in for Minecraft's net.minecraft.world.item.Items: the item kinds the stand-in game needs.
package net.minecraft.world.item;

import net.neoforged.neoforge.common.ItemAbilities;

public class Items {
    public static final Item AIR = new Item();
    public static final Item SHIELD = new Item(ItemAbilities.SHIELD_BLOCK);
    public static final Item IRON_CHESTPLATE = new Item();
}
