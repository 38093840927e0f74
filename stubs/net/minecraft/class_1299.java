// Stand-in for Minecraft 1.21.3's net.minecraft.entity.EntityType (intermediary class_1299); its id is in Registries.ENTITY_TYPE.
package net.minecraft;

public final class class_1299 {
}
