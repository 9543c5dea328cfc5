// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key binding that counts its clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final int key;
    private int clickCount;

    /**
     * type and category are not kept here; Minecraft stores both.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = key;
        ALL.put(name, this);
    }

    /** Counts one click on every mapping bound to {@code keyCode}. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL.values()) if (mapping.key == keyCode) mapping.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() { return name; }
    public int getKey() { return key; }
}
