/*
 * On Windows, installs a system-wide low-level keyboard hook on its own thread and, when the
 * configured key goes down while the game window is unfocused, calls method_2919 on field_1761 if
 * the item from method_6047 is a class_1787. The hook callback runs on the hook thread, so
 * onHotkey hands work to the client thread, where every game check takes place. install and
 * uninstall are synchronized and share hookHandle and hookThreadId: the thread started by install
 * fills both, and uninstall unhooks, then posts WM_QUIT to end the thread's message loop.
 */
package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class TabbedOutClickFeature {

    /**
     * Created on the first call to get().
     */
    private static TabbedOutClickFeature instance;

    public static TabbedOutClickFeature get() {
        if (instance == null) instance = new TabbedOutClickFeature();
        return instance;
    }

    /**
     * Win32 values for the low-level keyboard hook type and for the key-down, system-key-down,
     * quit and HC_ACTION codes used below.
     */
    private static final int WH_KEYBOARD_LL = 13;

    private static final int WM_KEYDOWN         = 256;

    /**
     * System key-down is reported for keys pressed together with Alt and for F10, so both messages
     * are checked.
     */
    private static final int WM_SYSKEYDOWN      = 260;

    private static final int WM_QUIT            = 18;

    private static final int HC_ACTION          = 0;

    /**
     * Hotkey names mapped to Windows virtual-key codes; the LinkedHashMap keeps insertion order,
     * and the map is read-only.
     */
    public static final Map<String, Integer> AVAILABLE_KEYS;
    static {
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("RIGHT_ALT",       0xA5);
        m.put("INSERT",          0x2D);
        m.put("SCROLL_LOCK",     0x91);
        m.put("PAUSE_BREAK",     0x13);
        m.put("RIGHT_CTRL",      0xA3);
        m.put("NUMPAD_0",        0x60);
        m.put("NUMPAD_MULTIPLY", 0x6A);
        m.put("NUMPAD_DIVIDE",   0x6F);
        AVAILABLE_KEYS = Collections.unmodifiableMap(m);
    }

    public static int resolveVkCode(String name) {
        // Null or unknown names fall back to RIGHT_ALT (0xA5), so the hook always has a key to
        // compare against.
        return AVAILABLE_KEYS.getOrDefault(name != null ? name : "RIGHT_ALT", 0xA5);
    }

    @Environment(EnvType.CLIENT)
    private interface HookProc extends StdCallLibrary.StdCallCallback {
        Pointer callback(int nCode, NativeLong wParam, Pointer lParam);
    }

    @Environment(EnvType.CLIENT)
    public static class KBDLLHOOKSTRUCT extends Structure {
        public int vkCode;
        public int scanCode;
        public int flags;
        public int time;
        public Pointer dwExtraInfo;

        public KBDLLHOOKSTRUCT(Pointer pointer) {
            super(pointer);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("vkCode", "scanCode", "flags", "time", "dwExtraInfo");
        }
    }

    @Environment(EnvType.CLIENT)
    private interface User32 extends StdCallLibrary {
        Pointer SetWindowsHookExW(int idHook, HookProc lpfn, Pointer hmod, int dwThreadId);
        boolean UnhookWindowsHookEx(Pointer hhk);
        Pointer CallNextHookEx(Pointer hhk, int nCode, NativeLong wParam, Pointer lParam);

        int GetMessageW(Pointer lpMsg, Pointer hWnd, int wMsgFilterMin, int wMsgFilterMax);
        boolean PostThreadMessageW(int idThread, int msg, NativeLong wParam, Pointer lParam);
    }

    @Environment(EnvType.CLIENT)
    private interface Kernel32 extends StdCallLibrary {
        int GetCurrentThreadId();
    }

    @Environment(EnvType.CLIENT)
    private static final class User32Holder {
        static final User32 INSTANCE = Native.load("user32", User32.class);
    }
    @Environment(EnvType.CLIENT)
    private static final class Kernel32Holder {
        static final Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);
    }

    /**
     * Volatile because the hook thread writes these while uninstall and the callback read them
     * from other threads.
     */
    private volatile Pointer hookHandle   = null;

    private volatile int     hookThreadId = 0;

    // Strong reference so the native callback is not garbage collected while hooked
    private HookProc hookProcRef = null;

    /**
     * Does nothing off Windows or while a handle is set; each call that gets past those checks
     * also registers a shutdown hook running uninstall.
     */
    public synchronized void install() {
        if (!isWindows()) return;
        if (hookHandle != null) return;

        HookProc proc = (nCode, wParam, lParam) -> {
            // Negative codes are passed on unexamined, and every path ends in CallNextHookEx, so
            // the key is never swallowed and later hooks still see it.
            if (nCode >= HC_ACTION) {
                int msg = wParam.intValue();
                if (msg == WM_KEYDOWN || msg == WM_SYSKEYDOWN) {
                    KBDLLHOOKSTRUCT kbd = new KBDLLHOOKSTRUCT(lParam);
                    // The configured key is resolved on each press, so a config change takes
                    // effect without reinstalling.
                    if (kbd.vkCode == resolveVkCode(ModConfig.get().tabbedOutClickKey)) {
                        onHotkey();
                    }
                }
            }

            return User32Holder.INSTANCE.CallNextHookEx(hookHandle, nCode, wParam, lParam);
        };
        hookProcRef = proc;

        // Windows calls a low-level hook on the thread that set it, and only while that thread
        // pumps messages, so setup and the GetMessageW loop share this one daemon thread.
        Thread t = new Thread(() -> {
            // The id is stored first so uninstall can post WM_QUIT to this thread.
            hookThreadId = Kernel32Holder.INSTANCE.GetCurrentThreadId();

            Pointer h = User32Holder.INSTANCE.SetWindowsHookExW(
                    WH_KEYBOARD_LL, proc, null, 0);

            if (h == null || Pointer.nativeValue(h) == 0L) {
                BlockgamePlus.LOGGER.warn(
                        "[Blockgame+] SetWindowsHookExW failed - tabbed-out right click unavailable");
                // Clearing the id keeps uninstall from posting to a thread that has already ended.
                hookThreadId = 0;
                return;
            }
            hookHandle = h;
            BlockgamePlus.LOGGER.info(
                    "[Blockgame+] Tabbed-out right click hook installed (win32 thread {})",
                    hookThreadId);

            // Buffer for the MSG structure that GetMessageW fills; the loop ends when it returns 0
            // on WM_QUIT.
            Memory msgBuf = new Memory(64);
            while (User32Holder.INSTANCE.GetMessageW(msgBuf, null, 0, 0) != 0) {
                // Message pump keeps the low-level hook alive until WM_QUIT
            }
            BlockgamePlus.LOGGER.info(
                    "[Blockgame+] Tabbed-out right click hook thread exited");
        }, "bgplus-tabredclick-hook");
        t.setDaemon(true);
        t.start();

        Runtime.getRuntime().addShutdownHook(
                new Thread(this::uninstall, "bgplus-tabredclick-shutdown"));
    }

    /**
     * Each step checks its own field and clears it, so repeated calls do nothing further; the
     * callback reference is dropped only after unhooking.
     */
    public synchronized void uninstall() {
        if (hookHandle != null) {
            User32Holder.INSTANCE.UnhookWindowsHookEx(hookHandle);
            hookHandle = null;
            hookProcRef = null;
            BlockgamePlus.LOGGER.info(
                    "[Blockgame+] Tabbed-out right click hook removed");
        }

        if (hookThreadId != 0) {
            User32Holder.INSTANCE.PostThreadMessageW(
                    hookThreadId, WM_QUIT, new NativeLong(0), null);
            hookThreadId = 0;
        }
    }

    public boolean isInstalled() {
        return hookHandle != null;
    }

    /**
     * Called on the hook thread, so all work is queued to the client thread, which requires an
     * unfocused window, no open screen, the config flag on, an allowed server, and non-null
     * field_1724, field_1687 and field_1761.
     */
    private void onHotkey() {

        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        mc.execute(() -> {

            long win = mc.method_22683().method_4490();
            // A press while the game window has focus is ignored.
            if (GLFW.glfwGetWindowAttrib(win, GLFW.GLFW_FOCUSED) != 0) return;

            if (mc.field_1755 != null) return;

            if (!ModConfig.get().fishingTabbedOutRightClick) return;

            if (!ServerGuard.isAllowed()) return;

            if (mc.field_1724 == null) return;
            if (mc.field_1687 == null || mc.field_1761 == null) return;

            if (!(mc.field_1724.method_6047().method_7909() instanceof net.minecraft.class_1787)) return;

            mc.field_1761.method_2919(mc.field_1724, net.minecraft.class_1268.field_5808);
        });
    }

    public static boolean isWindows() {
        // Case-insensitive substring test; a missing property becomes an empty string, which gives
        // false.
        return System.getProperty("os.name", "").toLowerCase().contains("windows");
    }
}
