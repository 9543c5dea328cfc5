// Stand-in for Minecraft's net.minecraft.client.tutorial.Tutorial: tutorial hints are off, so mouse input only passes by.
package net.minecraft.client.tutorial;

public class Tutorial {
    public void onMouse(double yaw, double pitch) {}
}
