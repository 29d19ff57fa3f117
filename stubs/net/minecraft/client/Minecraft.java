/*
 * Stand-in of Minecraft 1.20.1's Minecraft (the client), for running the mod here without the game.
 * There is one instance, made by the loader with the game folder; the thread that makes it is
 * the game thread. It holds the window, settings, screen, world and player, and runs the tasks
 * other threads hand it (execute) when the game loop calls m_18699_.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {

    /** The one client. */
    private static Minecraft instance;

    /** The font. */
    public final Font f_91062_ = new Font();
    /** Draws the world and its post effect. */
    public final GameRenderer f_91063_ = new GameRenderer();
    /** The HUD, with the chat. */
    public final Gui f_91065_ = new Gui();
    /** The settings and key mappings (options.txt). */
    public final Options f_91066_;
    /** The keyboard's side of the client: the clipboard. */
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    /** The mouse. */
    public final MouseHandler f_91067_ = new MouseHandler();
    /** The game folder. */
    public final File f_91069_;
    /** The player's game mode, while in a world. */
    public MultiPlayerGameMode f_91072_;
    /** The world, while in one. */
    public ClientLevel f_91073_;
    /** The player, while in a world. */
    public LocalPlayer f_91074_;
    /** The open screen, or null. */
    public Screen f_91080_;
    /** Stand-in only: the server inside this client while a single player world runs, else null. */
    public IntegratedServer singleplayerServer;

    /** The tick clock. */
    private final Timer timer = new Timer(20.0f, Util.m_137550_());
    private final Window window = new Window(1280, 720, 2.0);
    private final SoundManager soundManager = new SoundManager();
    private final Thread gameThread = Thread.currentThread();
    /** Tasks handed to the game thread, in order. */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** The client playing from this game folder; it becomes the one instance. */
    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        this.f_91066_ = new Options(gameDirectory);
        instance = this;
    }

    /** The one client (null before it is made). */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** Hands a task to the game thread; it runs at the game loop's next m_18699_. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs every task handed to the game thread so far (called by the game loop). */
    public void m_18699_() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Whether the caller is on the game thread. */
    public boolean m_18695_() {
        return Thread.currentThread() == gameThread;
    }

    /** Stand-in only: advances the tick clock to now and returns how many client ticks are due. */
    public int advanceTimer() {
        return timer.m_92525_(Util.m_137550_());
    }

    /** Stand-in only: the tick clock's milliseconds per tick, for the printed state. */
    public float msPerTick() {
        return timer.msPerTick();
    }

    /**
     * Opens a screen (null closes the open one): the old screen gets ScreenEvent.Closing and
     * m_7861_, the new one is initialised at the window's gui size.
     */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && screen != old) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            // As the game does, opening a screen lets go of every key mapping held down.
            for (KeyMapping mapping : f_91066_.f_92059_) mapping.m_7249_(false);
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** getFrameTime: how far the game is into the next tick (0 to 1). */
    public float m_91296_() {
        return timer.f_92518_;
    }

    /** The window. */
    public Window m_91268_() {
        return window;
    }

    /** The loading overlay: none is ever shown here. */
    public Overlay m_91265_() {
        return null;
    }

    /** The sounds. */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** The connection to the server: the player's, or null outside a world. */
    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    /** Whether a single player world runs in this client. */
    public boolean m_91091_() {
        return singleplayerServer != null;
    }

    /** isPaused: a pause screen is open in single player, which stops the world until it closes. */
    public boolean m_91104_() {
        return singleplayerServer != null && f_91080_ != null && f_91080_.m_7043_() && !singleplayerServer.m_6992_();
    }

    /** The server inside this client, or null. */
    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }
}
