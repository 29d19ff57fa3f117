/*
 * Part of the stand-in of Minecraft 1.20.1's client, for running the mod here without the game:
 * lines typed on standard input stand in for the player's hands (keyboard, mouse, the game's own
 * screens and items) and for looking at the game (screenshots and a printed state). Each line is
 * one action; "help" lists them.
 */
package net.minecraft.client.main;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.controls.ControlsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.PlayerControls;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.lwjgl.glfw.GLFW;

/** Runs the typed lines, each when the one before it (a wait, a held key) is done. */
final class TypedInput {
    private static final String HELP = String.join("\n",
            "press KEY | release KEY | tap KEY [MS held]   KEY: k, space, left.shift, grave.accent, f1, mouse.left ...",
            "type TEXT                     characters to the open screen",
            "clipboard TEXT                puts TEXT on the clipboard, as copying it outside the game",
            "move X Y | click X Y [left|right|middle] | drag X1 Y1 X2 Y2 [BUTTON] | scroll DELTA [X Y]",
            "                              X, Y in window pixels, as a screenshot shows them",
            "tick [N] | wait MS            let the game run",
            "screenshot FILE.png",
            "chat TEXT                     chat, or a command when TEXT starts with /",
            "give ITEM [N] | wear ITEM | hold ITEM|nothing | offhand ITEM|nothing | select SLOT(1-9) | clear",
            "pack ITEM                     put ITEM into the backpack worn (wear sophisticatedbackpacks:backpack)",
            "dimension overworld|the_nether|the_end | gamemode survival|creative|adventure|spectator | ride ENTITY|off",
            "join | leave                  enter or leave the world",
            "controls                      open the game's Controls screen",
            "state                         print the game's state",
            "quit");

    private final Main game;
    private final BlockingQueue<String> typed;
    /** Lines due before the typed ones (the release of a held tap). */
    private final Deque<String> pending = new LinkedList<>();
    private long waitUntilMs;
    private long waitUntilTick;

    TypedInput(Main game, BlockingQueue<String> typed) {
        this.game = game;
        this.typed = typed;
    }

    /** Runs the lines that are due, until one asks to wait. */
    void runDue() {
        while (Util.m_137550_() >= waitUntilMs && game.clientTicks >= waitUntilTick) {
            String line = pending.isEmpty() ? typed.poll() : pending.poll();
            if (line == null) return;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                run(line);
            } catch (RuntimeException e) {
                System.out.println("[Game] Could not run \"" + line + "\": " + e);
            }
        }
    }

    /** Runs one line. */
    private void run(String line) {
        Minecraft mc = game.mc;
        String[] w = line.split("\\s+");
        long window = mc.m_91268_().m_85439_();
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "help" -> System.out.println(HELP);
            case "press" -> key(w[1], GLFW.GLFW_PRESS);
            case "release" -> key(w[1], GLFW.GLFW_RELEASE);
            case "tap" -> {
                key(w[1], GLFW.GLFW_PRESS);
                if (w.length > 2) {
                    waitUntilMs = Util.m_137550_() + Long.parseLong(w[2]);
                    pending.addFirst("release " + w[1]);
                } else {
                    key(w[1], GLFW.GLFW_RELEASE);
                }
            }
            case "type" -> line.substring(line.indexOf(' ') + 1).codePoints()
                    .forEach(c -> mc.f_91068_.m_90889_(window, c, 0));
            case "clipboard" -> mc.f_91068_.m_90911_(line.substring(line.indexOf(' ') + 1));
            case "move" -> mc.f_91067_.m_91561_(window, Double.parseDouble(w[1]), Double.parseDouble(w[2]));
            case "click" -> {
                mc.f_91067_.m_91561_(window, Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                int button = w.length > 3 ? button(w[3]) : 0;
                mc.f_91067_.m_91530_(window, button, GLFW.GLFW_PRESS, mods());
                mc.f_91067_.m_91530_(window, button, GLFW.GLFW_RELEASE, mods());
            }
            case "drag" -> {
                double x1 = Double.parseDouble(w[1]), y1 = Double.parseDouble(w[2]);
                double x2 = Double.parseDouble(w[3]), y2 = Double.parseDouble(w[4]);
                int button = w.length > 5 ? button(w[5]) : 0;
                mc.f_91067_.m_91561_(window, x1, y1);
                mc.f_91067_.m_91530_(window, button, GLFW.GLFW_PRESS, mods());
                for (int i = 1; i <= 10; i++) {
                    mc.f_91067_.m_91561_(window, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
                }
                mc.f_91067_.m_91530_(window, button, GLFW.GLFW_RELEASE, mods());
            }
            case "scroll" -> {
                if (w.length > 3) mc.f_91067_.m_91561_(window, Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                mc.f_91067_.m_91526_(window, 0, Double.parseDouble(w[1]));
            }
            case "tick" -> waitUntilTick = game.clientTicks + (w.length > 1 ? Long.parseLong(w[1]) : 1);
            case "wait" -> waitUntilMs = Util.m_137550_() + Long.parseLong(w[1]);
            case "screenshot" -> screenshot(line.substring(line.indexOf(' ') + 1));
            case "chat" -> {
                requireWorld();
                String text = line.substring(line.indexOf(' ') + 1);
                if (text.startsWith("/")) mc.f_91074_.f_108617_.m_246623_(text.substring(1));
                else mc.f_91074_.f_108617_.m_246175_(text);
            }
            case "join" -> {
                if (game.inWorld) return;
                try {
                    game.link.join(mc, game.playerName);
                } catch (Exception e) {
                    throw new IllegalStateException("could not join: " + e.getMessage(), e);
                }
                game.inWorld = true;
            }
            case "leave" -> {
                requireWorld();
                mc.m_91152_(null);
                game.link.leave(mc);
                game.inWorld = false;
            }
            case "controls" -> mc.m_91152_(new ControlsScreen(mc.f_91080_, mc.f_91066_));
            case "state" -> System.out.println(state());
            case Main.QUIT -> game.running = false;
            default -> {
                if (!PlayerControls.handles(w[0])) throw new IllegalArgumentException("unknown line; \"help\" lists them");
                requireWorld();
                PlayerControls.apply(mc.f_91074_, w, dim -> new ClientLevel(dim));
                if (w[0].equals("dimension")) mc.f_91073_ = (ClientLevel) mc.f_91074_.m_9236_();
                if (w[0].equals("gamemode")) mc.f_91072_.m_105279_(GameType.valueOf(w[1].toUpperCase(Locale.ROOT)));
                game.link.control(line);
            }
        }
    }

    /** A key or mouse button goes down or up, with the modifiers held. */
    private void key(String name, int action) {
        Minecraft mc = game.mc;
        long window = mc.m_91268_().m_85439_();
        if (name.startsWith("mouse.") || name.startsWith("key.mouse.")) {
            mc.f_91067_.m_91530_(window, button(name.replaceFirst("^(key\\.)?mouse\\.", "")), action, mods());
            return;
        }
        InputConstants.Key key = InputConstants.m_84851_(name.startsWith("key.") ? name : "key.keyboard." + name);
        int code = key.m_84873_();
        // Like GLFW, a modifier's own press already counts it in the modifier bits.
        GLFW.setKeyDown(code, action != GLFW.GLFW_RELEASE);
        mc.f_91068_.m_90893_(window, code, GLFW.glfwGetKeyScancode(code), action, mods());
    }

    /** A mouse button by name (left, right, middle) or number. */
    private static int button(String name) {
        return switch (name) {
            case "left" -> 0;
            case "right" -> 1;
            case "middle" -> 2;
            default -> Integer.parseInt(name);
        };
    }

    /** The GLFW modifier bits of the keys held. */
    private static int mods() {
        int mods = 0;
        if (down(GLFW.GLFW_KEY_LEFT_SHIFT) || down(GLFW.GLFW_KEY_RIGHT_SHIFT)) mods |= GLFW.GLFW_MOD_SHIFT;
        if (down(GLFW.GLFW_KEY_LEFT_CONTROL) || down(GLFW.GLFW_KEY_RIGHT_CONTROL)) mods |= GLFW.GLFW_MOD_CONTROL;
        if (down(GLFW.GLFW_KEY_LEFT_ALT) || down(GLFW.GLFW_KEY_RIGHT_ALT)) mods |= GLFW.GLFW_MOD_ALT;
        return mods;
    }

    private static boolean down(int key) {
        // This asks GLFW about window handle 0 rather than the game's window. The library's
        // glfwGetKey needs a real window handle, so this relies on the GLFW class on this
        // classpath, the same one whose setKeyDown key() calls, which is a method the library's
        // GLFW does not have.
        return GLFW.glfwGetKey(0L, key) == GLFW.GLFW_PRESS;
    }

    private void requireWorld() {
        if (!game.inWorld) throw new IllegalStateException("not in a world (type \"join\")");
    }

    /** Draws a frame now and saves it as a PNG. */
    private void screenshot(String path) {
        game.render();
        try {
            File file = new File(path);
            if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(game.frame, "png", file);
            System.out.println("[Game] Saved " + file.getAbsolutePath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The game's state, one fact a line. */
    String state() {
        Minecraft mc = game.mc;
        List<String> out = new ArrayList<>();
        out.add("screen: " + (mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getName()));
        out.add("profile: " + activeProfile());
        out.add("ms per tick: " + mc.msPerTick());
        out.add("world: " + (game.inWorld ? "in " + mc.f_91073_.m_46472_().m_135782_() + ", " + mc.f_91072_.m_105295_().m_46405_() : "none"));
        out.add("paused: " + (mc.m_91104_() ? "yes" : "no") + (mc.m_91091_() ? ", server ticks " + mc.m_91092_().m_129921_() : ""));
        net.minecraft.client.player.LocalPlayer p = mc.f_91074_;
        if (p != null) {
            Inventory inv = p.m_150109_();
            out.add("hotbar slot: " + (inv.f_35977_ + 1) + " (" + item(inv.m_8020_(inv.f_35977_)) + ")");
            out.add("armor: head " + item(p.m_6844_(EquipmentSlot.HEAD)) + ", chest " + item(p.m_6844_(EquipmentSlot.CHEST))
                    + ", legs " + item(p.m_6844_(EquipmentSlot.LEGS)) + ", feet " + item(p.m_6844_(EquipmentSlot.FEET)));
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < inv.f_35974_.size(); i++) {
                if (!inv.f_35974_.get(i).m_41619_()) items.append(" ").append(i + 1).append("=").append(item(inv.f_35974_.get(i)));
            }
            out.add("inventory:" + (items.length() == 0 ? " empty" : items));
            out.add("riding: " + (p.m_20202_() == null ? "nothing" : BuiltInRegistries.f_256780_.m_7981_(p.m_20202_().m_6095_())));
            out.add("last chat sent: " + p.f_108617_.lastChat() + " | last command sent: " + p.f_108617_.lastCommand());
        }
        StringBuilder keys = new StringBuilder();
        for (KeyMapping km : mc.f_91066_.f_92059_) {
            int clicks = clicks(km);
            if (km.m_90857_() || clicks > 0) {
                keys.append(" ").append(km.m_90860_()).append(km.m_90857_() ? " down" : " up").append(" clicks=").append(clicks).append(";");
            }
        }
        out.add("key mappings down or clicked:" + (keys.length() == 0 ? " none" : keys));
        List<Component> chat = mc.f_91065_.m_93076_().messages();
        for (Component c : chat.subList(Math.max(0, chat.size() - 5), chat.size())) out.add("chat: " + c.getString());
        out.add("clipboard: " + mc.f_91068_.m_90876_());
        return String.join("\n", out);
    }

    /** The id of a stack's item, "empty" for none. */
    private static String item(ItemStack stack) {
        return stack.m_41619_() ? "empty" : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()) + (stack.m_41613_() > 1 ? " x" + stack.m_41613_() : "");
    }

    /** A mapping's clicks not yet used by the game. */
    private static int clicks(KeyMapping km) {
        try {
            Field f = KeyMapping.class.getDeclaredField("clickCount");
            f.setAccessible(true);
            return f.getInt(km);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    /** The mod's active profile, looked up by name since the game does not know the mod. */
    private static String activeProfile() {
        try {
            Object manager = Class.forName("dev.keyflow.KeyFlowMod", true, TypedInput.class.getClassLoader())
                    .getMethod("getProfileManager").invoke(null);
            if (manager == null) return "none";
            Object profile = manager.getClass().getMethod("getActiveProfile").invoke(manager);
            Method name = profile.getClass().getMethod("getDisplayName");
            return profile.getClass().getMethod("getId").invoke(profile) + " \"" + name.invoke(profile) + "\"";
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "none";
        }
    }
}
