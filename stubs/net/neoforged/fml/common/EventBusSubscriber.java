package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * Stand-in for NeoForge's mark on a class whose static {@code @SubscribeEvent} methods the loader
 * registers on one bus, on the given physical sides only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    Bus bus() default Bus.GAME;

    /** The game bus carries game events; the mod bus carries the mod's own lifecycle events. */
    enum Bus {
        GAME, MOD
    }
}
