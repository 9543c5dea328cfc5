// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: a literal or translatable text; styles are accepted and ignored.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final boolean translate;

    MutableComponent(String text, boolean translate) {
        this.text = text;
        this.translate = translate;
    }

    public MutableComponent withStyle(ChatFormatting format) { return this; }

    @Override public String getString() { return translate ? Language.getInstance().getOrDefault(text) : text; }

    /**
     * Gives the plain text; the game's toString prints the component's structure instead.
     */
    @Override public String toString() { return getString(); }
}
