// Stand-in for Minecraft's ComponentSerialization: component codecs (a JSON tree, sent as a string on the wire).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, toJson(input)));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(fromJson(ops.convertTo(JsonOps.INSTANCE, input)));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a component: " + input + " (" + e.getMessage() + ")");
            }
        }
    };

    /**
     * Sends the JSON text as a length-prefixed UTF-8 string of at most 1 << 20 chars, where
     * Minecraft writes the component to the wire as NBT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC =
            ByteBufCodecs.stringUtf8(1 << 20).<RegistryFriendlyByteBuf>cast()
                    .map(json -> fromJson(JsonParser.parseString(json)), c -> toJson(c).toString());

    private static JsonElement toJson(Component component) {
        MutableComponent c = (MutableComponent) component;
        JsonObject out = new JsonObject();
        if (c.text() != null) {
            out.addProperty("text", c.text());
        } else {
            out.addProperty("translate", c.key());
            if (c.fallback() != null) out.addProperty("fallback", c.fallback());
            Object[] args = c.args();
            if (args.length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : args) {
                    if (arg instanceof Component a) with.add(toJson(a));
                    else if (arg instanceof Number n) with.add(n);
                    else if (arg instanceof Boolean b) with.add(b);
                    else with.add(String.valueOf(arg));
                }
                out.add("with", with);
            }
        }
        Style s = c.getStyle();
        if (s.color() != null) out.addProperty("color", s.colorName() != null ? s.colorName() : String.format("#%06X", s.color()));
        if (s.bold() != null) out.addProperty("bold", s.bold());
        if (s.font() instanceof FontDescription.Resource(Identifier id)) out.addProperty("font", id.toString());
        if (s.clickEvent() instanceof ClickEvent.RunCommand(String command)) {
            JsonObject click = new JsonObject();
            click.addProperty("action", "run_command");
            click.addProperty("command", command);
            out.add("click_event", click);
        }
        if (s.hoverEvent() instanceof HoverEvent.ShowText(Component value)) {
            JsonObject hover = new JsonObject();
            hover.addProperty("action", "show_text");
            hover.add("value", toJson(value));
            out.add("hover_event", hover);
        }
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sibling : c.getSiblings()) extra.add(toJson(sibling));
            out.add("extra", extra);
        }
        return out;
    }

    private static MutableComponent fromJson(JsonElement json) {
        // Only the object form is read; a bare string or array, which Minecraft's codec takes as a
        // component, throws here, and parse turns that into an error.
        JsonObject o = json.getAsJsonObject();
        MutableComponent c;
        if (o.has("text")) {
            c = Component.literal(o.get("text").getAsString());
        } else {
            JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = argFromJson(with.get(i));
            String key = o.get("translate").getAsString();
            c = o.has("fallback")
                    ? Component.translatableWithFallback(key, o.get("fallback").getAsString(), args)
                    : Component.translatable(key, args);
        }
        Style s = Style.EMPTY;
        if (o.has("color")) {
            String color = o.get("color").getAsString();
            ChatFormatting named = ChatFormatting.getByName(color);
            s = named != null ? s.withColor(named) : s.withColor(Integer.parseInt(color.substring(1), 16));
        }
        if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
        if (o.has("font")) s = s.withFont(new FontDescription.Resource(Identifier.parse(o.get("font").getAsString())));
        // The action field is not read, so every click event comes back as RunCommand; Minecraft
        // picks the kind of event by its action.
        if (o.has("click_event")) s = s.withClickEvent(new ClickEvent.RunCommand(o.getAsJsonObject("click_event").get("command").getAsString()));
        // As with clicks, the action is ignored and every hover event becomes ShowText.
        if (o.has("hover_event")) s = s.withHoverEvent(new HoverEvent.ShowText(fromJson(o.getAsJsonObject("hover_event").get("value"))));
        c.setStyle(s);
        if (o.has("extra")) for (JsonElement sibling : o.getAsJsonArray("extra")) c.append(fromJson(sibling));
        return c;
    }

    private static Object argFromJson(JsonElement arg) {
        if (arg.isJsonObject()) return fromJson(arg);
        JsonPrimitive p = arg.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (!p.isNumber()) return p.getAsString();
        String n = p.getAsString();
        if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.parseDouble(n);
        long l = Long.parseLong(n);
        return l == (int) l ? (Object) (int) l : (Object) l;
    }
}
