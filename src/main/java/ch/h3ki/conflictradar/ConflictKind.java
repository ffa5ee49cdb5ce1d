package ch.h3ki.conflictradar;

/** What kind of trouble (if any) a clash represents. */
public enum ConflictKind {
    /** All candidates are byte-identical - a harmless duplicate. */
    HARMLESS,
    /** A mod overrides a resource shipped by Minecraft itself - usually desired. */
    VANILLA_OVERRIDE,
    /** One mod silently overrides another mod's resource - worth investigating. */
    MOD_VS_MOD,
    /** A {@code "replace": true} tag wiped entries that other packs added to the same tag. */
    TAG_REPLACE,
    /** A sound event with {@code "replace": true} silences sounds registered by other packs. */
    SOUND_REPLACE,
    /** Two or more recipes produce different results from identical ingredients. */
    RECIPE_COLLISION
}
