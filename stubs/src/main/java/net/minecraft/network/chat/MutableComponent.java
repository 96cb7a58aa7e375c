// Stand-in for Minecraft's MutableComponent: a Component whose style and siblings can still be changed.
package net.minecraft.network.chat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    // Contents: either literal text, or a translation key with optional fallback and arguments.
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args.clone();
    }

    String text() {
        return text;
    }

    String key() {
        return key;
    }

    String fallback() {
        return fallback;
    }

    Object[] args() {
        return args.clone();
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(Style applied) {
        return setStyle(applied.applyTo(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return setStyle(s);
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /** The key's text (else the fallback, else the key) with the arguments put in; a text that does not fit them shows as it is. */
    private String translate() {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        Object[] shown = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        try {
            // Java's String.format places the arguments here, so all its conversions work on the
            // string forms of the arguments; Minecraft's own parser accepts only %s, %n$s and %%.
            return String.format(Locale.ROOT, format, shown);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, fallback, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Objects.equals(fallback, c.fallback) && normalArgs().equals(c.normalArgs())
                && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, fallback, normalArgs(), style, siblings);
    }

    /** Numbers compare by value, so an int argument equals the same number read back from the wire. */
    private List<Object> normalArgs() {
        // Minecraft compares translation arguments with their own equals, so there an int and a
        // long of one value differ, while here they are equal.
        return Arrays.stream(args).map(a -> {
            if (!(a instanceof Number n)) return a;
            try {
                return new BigDecimal(n.toString()).stripTrailingZeros();
            } catch (NumberFormatException e) {
                return n.toString();
            }
        }).toList();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        if (text != null) {
            out.append("literal{").append(text).append('}');
        } else {
            out.append("translation{key='").append(key).append('\'');
            if (fallback != null) out.append(", fallback='").append(fallback).append('\'');
            out.append(", args=").append(Arrays.toString(args)).append('}');
        }
        if (!siblings.isEmpty()) out.append("[siblings=").append(siblings).append(']');
        if (!style.isEmpty()) out.append("[style=").append(style).append(']');
        return out.toString();
    }
}
