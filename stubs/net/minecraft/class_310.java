// Stand-in for Minecraft 1.21.3's net.minecraft.client.MinecraftClient (intermediary class_310).
// The game main creates it, joins/leaves servers with joinServer/disconnect, ticks it and draws frames with
// the world renderer, the in-game HUD and the current screen.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_310 extends class_1255 {
    private static class_310 instance;

    public final File runDirectory;
    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_329 field_1705 = new class_329(this);
    public class_746 field_1724;
    public final class_312 field_1729 = new class_312();
    public class_437 field_1755;
    public class_636 field_1761;
    public class_239 field_1765;
    public final class_761 field_1769 = new class_761(this);
    public final class_309 field_1774 = new class_309();
    private final class_1041 window = new class_1041();
    private final class_320 session;
    private final class_1144 soundManager = new class_1144();
    private final class_1060 textureManager = new class_1060();
    private final class_324 blockColors = new class_324();
    private final class_776 blockRenderManager = new class_776();
    private class_642 serverEntry;
    private class_634 networkHandler;

    public class_310(File runDirectory, String username) {
        this.runDirectory = runDirectory;
        this.session = new class_320(username);
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public class_320 method_1548() { return session; }

    public class_1041 method_22683() { return window; }

    public class_1144 method_1483() { return soundManager; }

    public class_1060 method_1531() { return textureManager; }

    public class_324 method_1505() { return blockColors; }

    public class_776 method_1541() { return blockRenderManager; }

    public class_642 method_1558() { return serverEntry; }

    public class_634 method_1562() { return networkHandler; }

    /** Connects: a world (overworld), the player at 0.5, -60, 0.5 on it, and a network handler. */
    public void joinServer(String address) {
        serverEntry = new class_642(address, address);
        networkHandler = new class_634(this);
        field_1761 = new class_636(networkHandler);
        field_1687 = new class_638(this, "overworld");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + session.method_1676()).getBytes(StandardCharsets.UTF_8));
        field_1724 = new class_746(this, field_1687, networkHandler, new GameProfile(id, session.method_1676()));
        field_1724.x = 0.5; field_1724.y = -60; field_1724.z = 0.5;
        field_1687.addEntity(field_1724);
        method_1507(null);
    }

    /** The player moves to a new world of that dimension (e.g. "resource"), keeping position and inventory. */
    public void changeDimension(String dimension) {
        field_1687 = new class_638(this, dimension);
        field_1724.setWorld(field_1687);
        field_1687.addEntity(field_1724);
    }

    /** Leaves the server: no world, player or connection. */
    public void disconnect() {
        method_1507(null);
        field_1687 = null;
        field_1724 = null;
        field_1761 = null;
        field_1765 = null;
        networkHandler = null;
        serverEntry = null;
    }

    public void method_1507(class_437 screen) {
        if (screen == null && field_1724 != null && field_1755 instanceof class_465<?>) field_1724.field_7512 = field_1724.field_7498;
        field_1755 = screen;
        if (screen != null) {
            System.out.println("[screen] " + screen.getClass().getSimpleName() + " \"" + screen.method_25440().getString() + "\"");
            screen.init(this, window.method_4486(), window.method_4502());
        }
    }

    /** Applies the GUI scale option and lays the open screen out again. */
    public void method_15993() {
        window.setScaleFactor(field_1690.field_1868.method_41753());
        if (field_1755 != null) field_1755.init(this, window.method_4486(), window.method_4502());
    }

    /** One client tick: queued tasks, the crosshair target, the HUD, the chat key, the open screen. */
    public void tick() {
        runTasks();
        field_1765 = field_1724 != null ? field_1724.method_5745(4.5, 0, false) : null;
        field_1705.tick();
        while (field_1755 == null && field_1724 != null && field_1690.field_1890.method_1436()) method_1507(new class_408(""));
        if (field_1755 != null) field_1755.method_25393();
    }
}
