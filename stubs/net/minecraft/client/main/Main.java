// Stand-in for Minecraft 1.21.3's client main (net.minecraft.client.main.Main), started by the Knot stand-in. It starts
// the game as Minecraft and Fabric do (game dir, client, sound, lang, mod entrypoints, client commands, key options),
// then plays typed actions from standard input, one a line, until `quit` or end of input, printing what the player
// would see (the actions are listed in the README).
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.*;
import org.joml.Matrix4f;

public final class Main {
    private static final Set<String> WORLD = Set.of("dim", "pos", "look", "setblock", "hold", "slot", "chat", "actionbar",
            "title", "subtitle", "bossbar", "container", "items", "say", "tooltip");
    private static final Set<String> SCREEN = Set.of("click", "scroll", "drag", "type");
    private static final CommandDispatcher<FabricClientCommandSource> COMMANDS = new CommandDispatcher<>();
    private static final Map<Integer, Integer> ROWS = new HashMap<>();
    private static final List<class_304> TAPPED = new ArrayList<>();
    private static final class_9779 COUNTER = new class_9779() {};
    private static class_310 mc;
    private static ModMenuApi modMenu;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        String dir = ".", name = "Player";
        // Only --gameDir and --username are read and every other argument is skipped, whereas
        // Minecraft's main parses a full option set.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) dir = args[++i];
            else if (args[i].equals("--username")) name = args[++i];
        }
        FabricLoader.gameDir = Path.of(dir);
        mc = new class_310(new File(dir), name);
        mc.method_1483().openAudio();
        ClassLoader cl = Main.class.getClassLoader();
        for (URL u : Collections.list(cl.getResources("assets"))) {
            if (!"file".equals(u.getProtocol())) continue; // the mod's resources are a folder here
            try (DirectoryStream<Path> spaces = Files.newDirectoryStream(Path.of(u.toURI()))) {
                for (Path f : spaces) {
                    // Only en_us strings are loaded, and only from resource folders; Minecraft
                    // loads the chosen language over en_us from every resource pack.
                    if (Files.exists(f = f.resolve("lang/en_us.json"))) try (Reader r = Files.newBufferedReader(f)) {
                        JsonParser.parseReader(r).getAsJsonObject().entrySet().forEach(e -> class_2561.LANG.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        }
        class_634.chatHook = m -> ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(m)
                ? ClientSendMessageEvents.MODIFY_CHAT.invoker().modifySendChatMessage(m) : null;
        class_634.commandHook = Main::clientCommand;
        // Only the GAME event fires and the line is always shown; Fabric API also runs ALLOW_GAME,
        // which can hide it, and MODIFY_GAME, which can change it.
        class_634.gameMessageHook = (t, overlay) -> {
            ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(t, overlay);
            return t;
        };
        // Only AFTER_INIT is fired; Fabric API also fires BEFORE_INIT ahead of the screen's init.
        class_437.afterInitHook = s -> ScreenEvents.AFTER_INIT.invoker().afterInit(mc, s, s.field_22789, s.field_22790);
        for (URL u : Collections.list(cl.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) { mod = JsonParser.parseReader(r).getAsJsonObject(); }
            System.err.println("[Fabric] Loading mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
            JsonObject ep = mod.getAsJsonObject("entrypoints");
            // Only client and modmenu entrypoints are instantiated; Fabric Loader also runs main
            // entrypoints, before the client ones.
            for (String kind : List.of("client", "modmenu")) {
                if (ep == null || !ep.has(kind)) continue;
                for (JsonElement e : ep.getAsJsonArray(kind)) {
                    // Each entrypoint must be a bare class name with a no-argument constructor,
                    // while Fabric Loader also accepts Class::member references and adapter
                    // objects.
                    Object o = Class.forName(e.getAsString(), true, cl).getDeclaredConstructor().newInstance();
                    if (o instanceof ClientModInitializer c) c.onInitializeClient();
                    else modMenu = (ModMenuApi) o;
                }
            }
        }
        Path options = Path.of(dir, "options.txt"); // key bindings the player set: key_<binding>:key.keyboard.<key>
        if (Files.exists(options)) for (String l : Files.readAllLines(options)) {
            int c = l.indexOf(':');
            class_304 k = l.startsWith("key_") && c > 0 ? class_304.BY_ID.get(l.substring(4, c)) : null;
            // Only keyboard bindings are read; a mouse binding such as key.mouse.left leaves the
            // binding at its default, unlike Minecraft's options loading.
            if (k != null && l.startsWith("key.keyboard.", c + 1)) k.key = new class_3675.class_306(class_3675.class_307.field_1668, keyCode(l.substring(c + 14)));
        }
        // Commands register once at startup with no registry access, while Fabric API registers
        // them on joining a world and passes a CommandRegistryAccess.
        ClientCommandRegistrationCallback.EVENT.invoker().register(COMMANDS, null);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !(line = line.strip()).equals("quit"); ) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                act(line);
            } catch (Exception e) {
                System.out.println("[error] " + line + ": " + (e instanceof IllegalArgumentException || e instanceof IllegalStateException ? e.getMessage() : e));
                if (!(e instanceof IllegalArgumentException || e instanceof IllegalStateException)) e.printStackTrace();
            }
        }
        leave();
        System.exit(0);
    }

    private static void act(String line) throws Exception {
        String[] a = line.split(" ", 2);
        String cmd = a[0], rest = a.length > 1 ? a[1] : "";
        List<String> w = words(rest);
        class_746 p = mc.field_1724;
        class_437 s = mc.field_1755;
        int mods = (class_437.shiftDown ? 1 : 0) | (class_437.ctrlDown ? 2 : 0) | (class_437.altDown ? 4 : 0);
        if (p == null && WORLD.contains(cmd)) throw new IllegalStateException("not connected (join first)");
        if (s == null && SCREEN.contains(cmd)) throw new IllegalStateException("no screen open");
        switch (cmd) {
            case "join" -> {
                leave();
                mc.joinServer(rest);
                // A null packet sender is passed, where Fabric API supplies one.
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.method_1562(), null, mc);
            }
            case "leave" -> leave();
            case "dim" -> mc.changeDimension(rest);
            case "pos" -> { p.x = Double.parseDouble(w.get(0)); p.y = Double.parseDouble(w.get(1)); p.z = Double.parseDouble(w.get(2)); }
            case "look" -> { p.lookAt(pos(w)); mc.field_1765 = p.method_5745(4.5, 0, false); }
            case "setblock" -> mc.field_1687.setBlockState(pos(w), class_7923.block(w.get(3)).getDefaultState());
            case "hold" -> p.method_31548().setStack(p.method_31548().field_7545, item(w));
            case "slot" -> p.method_31548().setStack(num(w, 0), item(w.subList(1, w.size())));
            case "chat", "actionbar" -> mc.method_1562().method_43596(new class_7439(class_2561.method_43470(rest), cmd.equals("actionbar")));
            case "title" -> mc.field_1705.method_34004(class_2561.method_43470(rest));
            case "subtitle" -> mc.field_1705.method_34002(class_2561.method_43470(rest));
            case "bossbar" -> {
                if (w.get(0).equals("remove")) mc.field_1705.method_1740().remove(String.join(" ", w.subList(1, w.size())));
                else { // bossbar [@key] <name> <percent>: a bar with a @key keeps its id when its name changes
                    int k = w.get(0).startsWith("@") ? 1 : 0;
                    String name = String.join(" ", w.subList(k, w.size() - 1));
                    mc.field_1705.method_1740().set(k == 1 ? w.get(0) : name, name, Float.parseFloat(w.get(w.size() - 1)) / 100f);
                }
            }
            case "container" -> {
                ROWS.put(num(w, 0), num(w, 1));
                mc.method_1562().method_17587(new class_3944(num(w, 0), class_3917.generic(num(w, 1)), class_2561.method_43470(String.join(" ", w.subList(2, w.size())))));
            }
            case "items" -> { // the container's slots, then the player's main inventory and hotbar, as the server sends them
                Integer rows = ROWS.get(num(w, 0));
                if (rows == null) throw new IllegalArgumentException("no container " + w.get(0));
                List<class_1799> stacks = new ArrayList<>();
                for (int k = 0; k < rows * 9 + 36; k++) {
                    int j = k - rows * 9;
                    stacks.add(j < 0 ? class_1799.field_8037 : p.method_31548().method_5438(j < 27 ? j + 9 : j - 27));
                }
                for (int k = 1; k < w.size(); ) { // <slot>=<item> with the item's options up to the next <slot>=
                    int eq = w.get(k).indexOf('='), slot = Integer.parseInt(w.get(k).substring(0, eq));
                    List<String> it = new ArrayList<>(List.of(w.get(k).substring(eq + 1)));
                    while (++k < w.size() && !w.get(k).matches("\\d+=.*")) it.add(w.get(k));
                    stacks.set(slot, item(it));
                }
                mc.method_1562().method_11153(new class_2649(num(w, 0), stacks));
            }
            case "say" -> new class_408("").sendMessage(rest);
            case "key" -> {
                class_304 k = class_304.BY_ID.get(rest);
                if (k == null) throw new IllegalArgumentException("no key binding " + rest);
                if (s == null) { k.press(); k.setPressed(true); TAPPED.add(k); } // held down until the next tick ends
                else if (k.key.code() == -1) throw new IllegalArgumentException(rest + " has no key (options.txt: key_" + rest + ":key.keyboard.<key>)");
                else keyOnScreen(s, k.key.code(), mods);
            }
            case "press" -> {
                int code = keyCode(rest);
                if (code < 0) throw new IllegalArgumentException("unknown key " + rest);
                if (s != null) keyOnScreen(s, code, mods);
                else class_304.onKeyPressed(code);
            }
            case "mods" -> { class_437.ctrlDown = rest.contains("ctrl"); class_437.altDown = rest.contains("alt"); class_437.shiftDown = rest.contains("shift"); }
            case "click" -> {
                double x, y;
                int button = w.size() > 2 ? num(w, 2) : 0;
                if (w.get(0).matches("-?[\\d.]+")) { x = Double.parseDouble(w.get(0)); y = Double.parseDouble(w.get(1)); }
                else {
                    String label = String.join(" ", w);
                    class_339 c = s.children().stream().filter(e -> e instanceof class_339 b && b.field_22764 && b.method_25369().getString().equals(label))
                            .map(e -> (class_339) e).findFirst().orElseThrow(() -> new IllegalArgumentException("no widget \"" + label + "\""));
                    x = c.x + c.width / 2; y = c.y + c.height / 2;
                    button = 0;
                }
                mouse(x, y);
                s.method_25402(x, y, button);
                s.method_25406(x, y, button);
            }
            case "scroll" -> { mouse(num(w, 0), num(w, 1)); s.method_25401(num(w, 0), num(w, 1), 0, Double.parseDouble(w.get(2))); }
            case "drag" -> {
                int x1 = num(w, 0), y1 = num(w, 1), x2 = num(w, 2), y2 = num(w, 3);
                mouse(x1, y1);
                s.method_25402(x1, y1, 0);
                mouse(x2, y2);
                s.method_25403(x2, y2, 0, x2 - x1, y2 - y1);
                s.method_25406(x2, y2, 0);
            }
            case "type" -> { for (char c : rest.toCharArray()) s.method_25400(c, mods); }
            case "hover" -> { mouse(num(w, 0), num(w, 1)); frame(false); }
            case "tooltip" -> {
                class_1799 st = rest.equals("hand") ? p.method_6047() : p.field_7512 != p.field_7498
                        ? p.field_7512.field_7761.get(num(w, 0)).method_7677() : p.method_31548().method_5438(num(w, 0));
                if (st.method_7960()) throw new IllegalArgumentException("no item there");
                for (class_2561 t : st.method_7950(class_1792.class_9635.DEFAULT, p, class_1836.BASIC)) System.out.println("[tooltip] " + t.getString());
            }
            case "sound" -> mc.method_1483().method_4873(class_1109.method_4757(class_3414.method_47908(class_2960.method_60654(rest)), 1f, 1f)); // a sound the server plays
            case "hook" -> p.field_7513 = rest.equals("cast") ? new class_1536(mc.field_1687) : null; // hook cast|reel
            case "air" -> p.air = num(w, 0);
            case "health" -> p.health = Float.parseFloat(rest);
            case "effect" -> { if (rest.equals("clear")) p.statusEffects.clear(); else p.statusEffects.add(rest); } // effect <id>|clear
            case "modmenu" -> mc.method_1507(modMenu.getModConfigScreenFactory().create(s));
            case "tick" -> { for (int k = w.isEmpty() ? 1 : num(w, 0); k > 0; k--) tick(); }
            case "wait" -> { // the game runs on meanwhile: a tick every 50 ms
                for (long end = System.currentTimeMillis() + Long.parseLong(rest), left; (left = end - System.currentTimeMillis()) > 0; tick()) {
                    Thread.sleep(Math.min(50, left));
                }
            }
            case "render" -> frame(true);
            case "screen" -> {
                if (s == null) { System.out.println("[screen] none"); return; }
                System.out.println("[screen] " + s.getClass().getSimpleName() + " \"" + s.method_25440().getString() + "\"");
                for (class_364 e : s.children()) {
                    if (!(e instanceof class_339 c) || !c.field_22764) continue;
                    String text = c instanceof class_342 f ? f.method_1882() : c instanceof class_7529 b ? b.getText() : null;
                    System.out.println((text == null ? "[button] " : "[field] ") + c.x + "," + c.y + " \"" + c.method_25369().getString() + "\""
                            + (text != null ? " = \"" + text + "\"" : c.field_22763 ? "" : " inactive"));
                }
            }
            default -> throw new IllegalArgumentException("unknown action");
        }
    }

    /** Runs a client command (true), or says it is not one (false: it goes to the server), as Fabric API does. */
    private static boolean clientCommand(String line) {
        if (COMMANDS.getRoot().getChild(line.split(" ", 2)[0]) == null) return false;
        class_746 p = mc.field_1724;
        try {
            COMMANDS.execute(line, m -> p.method_7353(m, false));
        } catch (CommandSyntaxException e) {
            p.method_7353(class_2561.method_43470("§c" + e.getMessage()), false);
        }
        return true;
    }

    private static void leave() {
        class_634 nh = mc.method_1562();
        if (nh == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(nh, mc);
        mc.disconnect();
    }

    /** One client tick; a connection the mod closed ends the session first. */
    private static void tick() {
        class_634 nh = mc.method_1562();
        if (nh != null && !nh.method_48296().isOpen()) leave();
        // No START_CLIENT_TICK is fired before the tick, only END_CLIENT_TICK after it, unlike
        // Fabric API, which fires both.
        mc.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        TAPPED.forEach(k -> k.setPressed(false));
        TAPPED.clear();
    }

    /** One frame: world, world render end, HUD, screen; prints what it drew (fills left out) when asked. */
    private static void frame(boolean print) {
        class_332 ctx = new class_332(mc);
        List<String> out = new ArrayList<>();
        if (mc.field_1724 != null) {
            mc.field_1769.render(out, 16);
            class_1041 win = mc.method_22683();
            // The field of view is fixed at 70 degrees here, where Minecraft takes it from the
            // player's options.
            Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70), (float) win.method_4489() / win.method_4506(), 0.05f, 1024f);
            WorldRenderEvents.END.invoker().onEnd(new WorldRenderContext() {
                @Override public class_4184 camera() { return new class_4184(); }

                @Override public Matrix4f projectionMatrix() { return projection; }
            });
            mc.field_1705.method_1753(ctx, COUNTER);
            HudRenderCallback.EVENT.invoker().onHudRender(ctx, COUNTER);
        }
        class_437 s = mc.field_1755;
        if (s != null) {
            double k = mc.method_22683().method_4495();
            int mx = (int) (mc.field_1729.x / k), my = (int) (mc.field_1729.y / k);
            s.method_25394(ctx, mx, my, 0);
            ScreenEvents.afterRender(s).invoker().afterRender(s, ctx, mx, my, 0);
        }
        if (!print) return;
        out.addAll(ctx.drawn);
        out.stream().filter(l -> !l.startsWith("[fill]")).forEach(System.out::println);
    }

    private static void keyOnScreen(class_437 s, int code, int mods) {
        s.method_25404(code, 0, mods);
        // Only afterKeyPress fires here; Fabric API also has allowKeyPress, which can veto the
        // key, and beforeKeyPress.
        ScreenKeyboardEvents.afterKeyPress(s).invoker().afterKeyPress(s, code, 0, mods);
    }

    /** The pointer at scaled screen coordinates (the mouse keeps window pixels). */
    private static void mouse(double x, double y) {
        double k = mc.method_22683().method_4495();
        mc.field_1729.x = x * k;
        mc.field_1729.y = y * k;
    }

    /** GLFW key code of a key name (ESCAPE, ENTER, A, 7, F8, LEFT_SHIFT, ...), -1 if unknown. */
    private static int keyCode(String n) {
        n = n.toUpperCase(Locale.ROOT);
        if (n.length() == 1) return n.charAt(0);
        if (n.matches("F\\d\\d?")) return 289 + Integer.parseInt(n.substring(1));
        int i = List.of("ESCAPE", "ENTER", "TAB", "BACKSPACE", "INSERT", "DELETE", "RIGHT", "LEFT", "DOWN", "UP", "PAGE_UP", "PAGE_DOWN", "HOME", "END").indexOf(n);
        if (i >= 0) return 256 + i;
        i = List.of("LEFT_SHIFT", "LEFT_CONTROL", "LEFT_ALT").indexOf(n);
        return i >= 0 ? 340 + i : n.equals("SPACE") ? 32 : n.equals("EQUAL") ? 61 : n.equals("MINUS") ? 45 : -1;
    }

    private static int num(List<String> w, int i) { return Integer.parseInt(w.get(i)); }

    private static class_2338 pos(List<String> w) { return new class_2338(num(w, 0), num(w, 1), num(w, 2)); }

    /** An item: {@code <id> [count] [name=..] [lore=a|b] [bgi=<hex>] [damage=<taken>/<max>]}. */
    private static class_1799 item(List<String> w) {
        class_1799 st = new class_1799(class_7923.item(w.get(0)), w.size() > 1 && w.get(1).matches("\\d+") ? Integer.parseInt(w.get(1)) : 1);
        for (String o : w.subList(1, w.size())) {
            String v = o.substring(o.indexOf('=') + 1);
            if (o.startsWith("name=")) st.method_57379(class_9334.field_49631, class_2561.method_43470(v));
            else if (o.startsWith("lore=")) st.method_57379(class_9334.field_49632, new class_9290(Arrays.stream(v.split("\\|")).<class_2561>map(class_2561::method_43470).toList()));
            else if (o.startsWith("bgi=")) {
                class_2487 nbt = new class_2487();
                nbt.method_10570("bgi", HexFormat.of().parseHex(v));
                st.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
            } else if (o.startsWith("damage=")) { // damage=<taken>/<max>
                st.method_57379(class_9334.field_49629, Integer.parseInt(v.split("/")[0]));
                st.method_57379(class_9334.field_50072, Integer.parseInt(v.split("/")[1]));
            } else if (!o.matches("\\d+")) throw new IllegalArgumentException("bad item option " + o);
        }
        return st;
    }

    /** Splits at spaces; "double quotes" keep spaces inside a word and are dropped. */
    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder b = null;
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '"') { quoted = !quoted; if (b == null) b = new StringBuilder(); }
            else if (c == ' ' && !quoted) { if (b != null) out.add(b.toString()); b = null; }
            else (b == null ? b = new StringBuilder() : b).append(c);
        }
        if (b != null) out.add(b.toString());
        return out;
    }
}
