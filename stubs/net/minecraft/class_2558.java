// Stand-in for Minecraft 1.21.3's net.minecraft.text.ClickEvent (intermediary class_2558).
package net.minecraft;

public class class_2558 {
    public final class_2559 action;
    public final String value;

    public class_2558(class_2559 action, String value) { this.action = action; this.value = value; }

    /** ClickEvent.Action: RUN_COMMAND runs the value as a chat command when the text is clicked. */
    public enum class_2559 { field_11750 }
}
