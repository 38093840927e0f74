// Stand-in for Minecraft 1.21.3's net.minecraft.client.network.ServerInfo (intermediary class_642).
package net.minecraft;

public class class_642 {
    public String name;
    public String field_3761;

    public class_642(String name, String address) { this.name = name; this.field_3761 = address; }
}
