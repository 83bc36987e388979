// Stand-in for Minecraft's ComponentSerialization, written for this project from the way the mod calls it.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * The component codec, in the chat JSON shape: {"text"} or {"translate","fallback","with"}, plus
 * "color" (#RRGGBB), "bold", "italic", "underlined", "strikethrough", "obfuscated" and "extra".
 * A bare string decodes as a literal.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.of(new Codec.Encoder<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) { return DataResult.success(encode(ops, input)); }
    }, new Codec.Decoder<>() {
        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) { return decode(ops, input); }
    }, "Component");

    private ComponentSerialization() {
    }

    private static <T> T encode(DynamicOps<T> ops, Component component) {
        Map<String, T> map = new LinkedHashMap<>();
        if (component.getContents() instanceof TranslatableContents t) {
            map.put("translate", ops.createString(t.getKey()));
            if (t.getFallback() != null) map.put("fallback", ops.createString(t.getFallback()));
            if (t.getArgs().length > 0) {
                List<T> with = new ArrayList<>();
                for (Object arg : t.getArgs()) with.add(arg instanceof Component c ? encode(ops, c) : ops.createString(String.valueOf(arg)));
                map.put("with", ops.createList(with.stream()));
            }
        } else {
            map.put("text", ops.createString(component.getContents().resolve()));
        }
        Style s = component.getStyle();
        if (s.color() != null) map.put("color", ops.createString(String.format("#%06X", s.color().value())));
        putFlag(ops, map, "bold", s.bold());
        putFlag(ops, map, "italic", s.italic());
        putFlag(ops, map, "underlined", s.underlined());
        putFlag(ops, map, "strikethrough", s.strikethrough());
        putFlag(ops, map, "obfuscated", s.obfuscated());
        if (!component.getSiblings().isEmpty())
            map.put("extra", ops.createList(component.getSiblings().stream().map(c -> encode(ops, c))));
        return ops.createMap(map);
    }

    private static <T> void putFlag(DynamicOps<T> ops, Map<String, T> map, String name, Boolean value) {
        if (value != null) map.put(name, ops.createBoolean(value));
    }

    private static <T> DataResult<Component> decode(DynamicOps<T> ops, T input) {
        DataResult<String> plain = ops.getStringValue(input);
        if (plain.isSuccess()) return DataResult.success(Component.literal(plain.getOrThrow()));
        DataResult<Map<String, T>> entries = ops.getMapEntries(input);
        if (entries.isError()) return DataResult.error(() -> "Not a component: " + input);
        Map<String, T> map = entries.getOrThrow();
        MutableComponent result;
        if (map.containsKey("translate")) {
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                for (T arg : (Iterable<T>) ops.getStream(map.get("with")).result().orElseThrow()::iterator) {
                    DataResult<Component> decoded = decode(ops, arg);
                    args.add(ops.getStringValue(arg).result().<Object>map(x -> x).orElseGet(decoded::getOrThrow));
                }
            }
            String fallback = map.containsKey("fallback") ? ops.getStringValue(map.get("fallback")).result().orElse(null) : null;
            result = MutableComponent.create(new TranslatableContents(string(ops, map, "translate"), fallback, args.toArray()));
        } else {
            result = MutableComponent.create(PlainTextContents.create(string(ops, map, "text")));
        }
        Style style = Style.EMPTY;
        String color = map.containsKey("color") ? string(ops, map, "color") : "";
        if (color.startsWith("#")) style = style.withColor(Integer.parseInt(color.substring(1), 16));
        else if (!color.isEmpty()) style = style.withColor(net.minecraft.ChatFormatting.getByName(color));
        style = style.withBold(flag(ops, map, "bold")).withItalic(flag(ops, map, "italic")).withUnderlined(flag(ops, map, "underlined"))
                .withStrikethrough(flag(ops, map, "strikethrough")).withObfuscated(flag(ops, map, "obfuscated"));
        result.setStyle(style);
        if (map.containsKey("extra")) {
            for (T extra : (Iterable<T>) ops.getStream(map.get("extra")).result().orElseThrow()::iterator) {
                DataResult<Component> sibling = decode(ops, extra);
                if (sibling.isError()) return sibling;
                result.append(sibling.getOrThrow());
            }
        }
        return DataResult.success(result);
    }

    private static <T> String string(DynamicOps<T> ops, Map<String, T> map, String key) {
        return ops.getStringValue(map.get(key)).result().orElse("");
    }

    private static <T> Boolean flag(DynamicOps<T> ops, Map<String, T> map, String key) {
        return map.containsKey(key) ? ops.getBooleanValue(map.get(key)).result().orElse(null) : null;
    }
}
