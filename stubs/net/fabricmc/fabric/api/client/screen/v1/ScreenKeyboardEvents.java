// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

public final class ScreenKeyboardEvents {
    /** Fired after the screen handled a key press. */
    public static Event<AfterKeyPress> afterKeyPress(class_437 screen) {
        return ScreenEvents.perScreen(screen, "afterKeyPress", l -> (s, key, scancode, modifiers) ->
                l.forEach(e -> e.afterKeyPress(s, key, scancode, modifiers)));
    }

    public interface AfterKeyPress {
        void afterKeyPress(class_437 screen, int key, int scancode, int modifiers);
    }
}
