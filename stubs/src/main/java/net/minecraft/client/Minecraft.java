// Stand-in for Minecraft's Minecraft: the client — its world, player, screens, settings, and the tick and frame the host drives.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;

/**
 * One per JVM, made by the host. What the host calls:
 * <ul>
 * <li>{@link #Minecraft(File)} with the game directory;</li>
 * <li>{@link #joinWorld} when the local player joins, {@link #disconnect} when it leaves;</li>
 * <li>{@link #tick()} once per game tick (queued tasks, the screen, key mappings, the level, END_CLIENT_TICK);</li>
 * <li>{@link #render(int, int, float)} once per frame (level hooks, HUD elements, then the screen);</li>
 * <li>{@link #keyPressed}/{@link #keyReleased} for keys (to the screen if one is open, else to the key mappings);
 *     mouse and typed characters go straight to {@code gui.screen()}.</li>
 * </ul>
 */
public class Minecraft {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;

    private final Window window = new Window(854, 480, 2);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager = new LanguageManager();
    /** Tasks may come from worker threads (photo encoding, video export). */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private int fps;
    private int framesThisSecond;
    private long secondStart = System.currentTimeMillis();

    public Minecraft(File gameDirectory) {
        // The game does not check this; this stub allows one client per JVM.
        if (instance != null) {
            throw new IllegalStateException("The client is already running");
        }
        // Published first: screens and HUD code built from here on look the client up.
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options();
        this.font = new Font();
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(new RenderTarget(window.getWidth(), window.getHeight()));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs the task on the client thread during the next tick. */
    public void execute(Runnable task) {
        // Always queued; the game runs a task given on its own client thread at once.
        tasks.add(task);
    }

    /** The local player enters the level; the host fills in the player list and other players itself. */
    public void joinWorld(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        this.gameMode = new MultiPlayerGameMode(connection);
        this.cameraEntity = player;
        level.addEntity(player);
    }

    /** Leaves the world: DISCONNECT fires, the screen closes and the world is dropped. */
    public void disconnect() {
        ClientPacketListener old = connection;
        if (old != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(old, this);
        }
        gui.setScreen(null);
        connection = null;
        level = null;
        player = null;
        gameMode = null;
        cameraEntity = null;
    }

    /** One client tick. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        gui.tick();
        if (player != null && gui.screen() == null) {
            handleKeybinds();
        }
        if (level != null) {
            level.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** The game's own key mappings; the inventory key would open the inventory, which the stand-in does not draw. */
    private void handleKeybinds() {
        while (options.keyInventory.consumeClick()) {
            // Drained so the press does not linger.
        }
    }

    /** One frame; the mouse is in GUI-scaled coordinates. */
    public void render(int mouseX, int mouseY, float partialTick) {
        DeltaTracker delta = runsNormally -> partialTick;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (level != null) {
            LevelRenderEvents.END_MAIN.invoker().endMain(new LevelRenderContext());
            // F1 hides the mod's HUD layers along with the game's.
            if (!gui.hud.isHidden()) {
                for (HudElement element : HudElementRegistry.elements()) {
                    element.render(graphics, delta);
                }
            }
        }
        gui.extractRenderState(graphics, mouseX, mouseY, partialTick);
        countFrame();
    }

    private void countFrame() {
        framesThisSecond++;
        long now = System.currentTimeMillis();
        if (now - secondStart >= 1000) {
            fps = framesThisSecond;
            framesThisSecond = 0;
            secondStart = now;
        }
    }

    /** A key went down: an open screen gets it, otherwise the key mappings bound to it are pressed. */
    public void keyPressed(KeyEvent event) {
        InputConstants.setKeyDown(event.key(), true);
        Screen screen = gui.screen();
        if (screen != null) {
            screen.keyPressed(event);
        } else {
            KeyMapping.set(event.key(), true);
        }
    }

    /** A key came up: its key mappings are released in any case, and an open screen is told. */
    public void keyReleased(KeyEvent event) {
        InputConstants.setKeyDown(event.key(), false);
        KeyMapping.set(event.key(), false);
        Screen screen = gui.screen();
        if (screen != null) {
            screen.keyReleased(event);
        }
    }

    /** Frames drawn during the last whole second. */
    public int getFps() {
        return fps;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /** The entity the view is rendered from: the player, or e.g. a CCTV camera's marker. */
    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }
}
