/*
 * Stand-in of Minecraft 1.20.1's client start (net.minecraft.client.main.Main), for running the mod
 * here without the game: it has Forge's loader stand-in build the mods, makes the client, then runs
 * the game loop (ticks at the timer's rate, the world's server, packets, drawing) while lines typed
 * on standard input stand in for the player's hands (see TypedInput).
 *
 * Settings: --gameDir DIR (default run/client), --username NAME (default Player), --port N (join
 * the server on this machine at that port instead of playing single player), --mod CLASS (also
 * build that @Mod class, repeatable).
 */
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.StandInLoader;
import net.minecraftforge.network.NetworkRegistry;

/** The client: its start and its game loop. */
public final class Main {
    /** The time between frames, at the game's default frame rate limit of 120 a second. */
    private static final long FRAME_MS = 1000 / 120;
    /** The line that ends the game, also queued when standard input ends. */
    static final String QUIT = "quit";

    final Minecraft mc;
    final ServerLink link;
    final String playerName;
    /** Client ticks run so far. */
    long clientTicks;
    /** Whether the client is in a world. */
    boolean inWorld;
    boolean running = true;
    /** The last frame drawn. */
    BufferedImage frame;
    /** When the last frame was drawn. */
    private long frameMs;

    private Main(Minecraft mc, ServerLink link, String playerName) {
        this.mc = mc;
        this.link = link;
        this.playerName = playerName;
    }

    /** Starts the client with the settings above and plays the lines typed on standard input. */
    public static void main(String[] args) throws Exception {
        Map<String, List<String>> opts = options(args);
        Path dir = Path.of(first(opts, "gameDir", "run/client")).toAbsolutePath();
        Files.createDirectories(dir);
        StandInLoader.loadMods(Dist.CLIENT, dir, opts.getOrDefault("mod", List.of()));
        Minecraft mc = new Minecraft(dir.toFile());
        StandInLoader.setUpClient(mc);
        ServerLink link = opts.containsKey("port") ? new RemoteLink(Integer.parseInt(first(opts, "port", ""))) : new IntegratedLink(dir);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(QUIT);
        }, "Typed input");
        reader.setDaemon(true);
        reader.start();
        new Main(mc, link, first(opts, "username", "Player")).run(lines);
        System.exit(0);
    }

    /** The game loop, until the quit line. */
    private void run(BlockingQueue<String> lines) throws Exception {
        TypedInput hands = new TypedInput(this, lines);
        System.out.println("[Game] Ready: type lines (\"help\" lists them)");
        while (running) {
            hands.runDue();
            runFrame();
            Thread.sleep(2);
        }
        if (inWorld) link.leave(mc);
        mc.f_91066_.m_92169_();
    }

    /** One pass of the loop: queued tasks, the ticks due, the server, packets, and a frame when a tick ran or one is due. */
    void runFrame() {
        mc.m_18699_();
        int ticks = Math.min(10, mc.advanceTimer());
        for (int i = 0; i < ticks; i++) tick();
        if (inWorld) {
            deliverSent();
            link.tick(mc);
        }
        NetworkRegistry.runClientQueue();
        if (ticks > 0 || Util.m_137550_() - frameMs >= FRAME_MS) render();
    }

    /** One client tick, with Forge's tick events around it. */
    private void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        handleKeybinds();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        clientTicks++;
    }

    /** The game's own use of its keys in a world: a hotbar key's click selects that slot, the inventory key's opens the inventory. */
    private void handleKeybinds() {
        if (mc.f_91080_ != null || mc.f_91074_ == null) return;
        for (KeyMapping km : mc.f_91066_.f_92059_) {
            while (km.m_90860_().equals("key.inventory") && km.m_90859_()) mc.m_91152_(new InventoryScreen(mc.f_91074_));
            if (!km.m_90860_().startsWith("key.hotbar.")) continue;
            int slot = Integer.parseInt(km.m_90860_().substring("key.hotbar.".length())) - 1;
            while (km.m_90859_()) {
                mc.f_91074_.m_150109_().f_35977_ = slot;
                mc.f_91074_.f_108617_.m_104955_(new ServerboundSetCarriedItemPacket(slot));
            }
        }
    }

    /** Hands what the player sent (chat, commands, the selected slot) to the server. */
    private void deliverSent() {
        if (mc.f_91074_ == null) return;
        for (Object sent; (sent = mc.f_91074_.f_108617_.pollSent()) != null; ) {
            if (sent instanceof String line) link.chat(line);
            else if (sent instanceof ServerboundSetCarriedItemPacket p) link.carriedItem(p.m_134551_());
        }
    }

    /** Draws a frame: the world's backdrop, the HUD and chat in a world, then the open screen. */
    void render() {
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        double scale = mc.m_91268_().m_85449_();
        float partial = mc.m_91296_();
        BufferedImage image = new BufferedImage((int) (w * scale), (int) (h * scale), BufferedImage.TYPE_INT_ARGB);
        GuiGraphics g = new GuiGraphics(image, scale);
        frameMs = Util.m_137550_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        g.m_280509_(0, 0, w, h, inWorld ? 0xFF5A7A4A : 0xFF202428);
        if (inWorld && !mc.f_91066_.f_92062_) {
            List<Component> chat = mc.f_91065_.m_93076_().messages();
            for (int i = Math.max(0, chat.size() - 6), y = h - 40 - 10 * Math.min(6, chat.size()); i < chat.size(); i++, y += 10) {
                g.m_280614_(mc.f_91062_, chat.get(i), 4, y, 0xFFFFFFFF, false);
            }
            for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
                if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(g, partial, overlay.type()))) {
                    MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(g, partial, overlay.type()));
                }
            }
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, partial));
        }
        if (mc.f_91080_ != null) {
            int mx = (int) (mc.f_91067_.m_91589_() / scale), my = (int) (mc.f_91067_.m_91594_() / scale);
            mc.f_91080_.m_88315_(g, mx, my, partial);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
        frame = image;
    }

    /** Reads "--name value" settings; a setting may repeat. */
    private static Map<String, List<String>> options(String[] args) {
        Map<String, List<String>> opts = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.computeIfAbsent(args[i].replaceFirst("^--", ""), k -> new ArrayList<>()).add(args[i + 1]);
        }
        return opts;
    }

    /** The first value of a setting, or the default. */
    private static String first(Map<String, List<String>> opts, String name, String fallback) {
        List<String> values = opts.get(name);
        return values == null || values.isEmpty() ? fallback : values.get(0);
    }
}
