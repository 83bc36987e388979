// Stand-in for Minecraft's PackSource, written for this project from the way the mod calls it.
package net.minecraft.server.packs.repository;

import java.util.function.UnaryOperator;
import net.minecraft.network.chat.Component;

/** Where a pack comes from: decorates its name, says whether it is enabled automatically. */
public interface PackSource {
    PackSource DEFAULT = create(UnaryOperator.identity(), true);
    PackSource BUILT_IN = create(name -> Component.translatable("pack.nameAndSource", name, Component.translatable("pack.source.builtin")), true);
    PackSource FEATURE = create(name -> Component.translatable("pack.nameAndSource", name, Component.translatable("pack.source.feature")), false);
    PackSource WORLD = create(name -> Component.translatable("pack.nameAndSource", name, Component.translatable("pack.source.world")), true);
    PackSource SERVER = create(name -> Component.translatable("pack.nameAndSource", name, Component.translatable("pack.source.server")), true);

    Component decorate(Component name);

    boolean shouldAddAutomatically();

    static PackSource create(UnaryOperator<Component> decorator, boolean addAutomatically) {
        return new PackSource() {
            @Override public Component decorate(Component name) { return decorator.apply(name); }
            @Override public boolean shouldAddAutomatically() { return addAutomatically; }
        };
    }
}
