// Stand-in for Minecraft's net.minecraft.client.gui.screens.Overlay: a full-screen overlay such as the loading screen (type only).
package net.minecraft.client.gui.screens;

public abstract class Overlay {}
