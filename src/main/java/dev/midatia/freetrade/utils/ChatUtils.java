package dev.midatia.freetrade.utils;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;

/**
 * One clickable chat line: '&' colour codes in the text, with an optional click and hover event.
 */
public class ChatUtils {

    private final TextComponent textComponent;

    public ChatUtils(String text, ClickEvent clickEvent, HoverEvent hoverEvent) {
        // '&' codes become section-sign codes before the legacy text is split into components.
        // Wrapping the parts in one component makes the click and hover events cover the whole
        // line.
        textComponent = new TextComponent(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', text)));
        // A null event leaves the line without that event.
        if (clickEvent != null) {
            textComponent.setClickEvent(clickEvent);
        }
        if (hoverEvent != null) {
            textComponent.setHoverEvent(hoverEvent);
        }
    }

    public TextComponent getTextComponent() {
        return textComponent;
    }
}
