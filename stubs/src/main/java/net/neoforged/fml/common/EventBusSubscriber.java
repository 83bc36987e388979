// Stand-in for FML's EventBusSubscriber, written for this project from the way the mod calls it.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * The loader registers every static {@code @SubscribeEvent} method of a class carrying this
 * annotation, on the mod bus for {@link net.neoforged.fml.event.IModBusEvent} events and on
 * {@code NeoForge.EVENT_BUS} for the others. {@link #bus()} is accepted and ignored.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    String modid() default "";

    Bus bus() default Bus.GAME;

    enum Bus {
        GAME,
        MOD
    }
}
