// Stand-in for Minecraft's net.minecraft.ChatFormatting: the text colours the mod uses.
package net.minecraft;

public enum ChatFormatting { WHITE, GRAY }
