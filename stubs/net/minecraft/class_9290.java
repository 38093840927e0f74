// Stand-in for Minecraft 1.21.3's net.minecraft.component.type.LoreComponent (intermediary class_9290).
package net.minecraft;

import java.util.List;

public record class_9290(List<class_2561> comp_2400) {
}
