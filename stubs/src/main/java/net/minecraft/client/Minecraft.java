// Stand-in for the Minecraft client (net.minecraft.client.Minecraft): starts the game, then ticks 20 times and renders
// about 60 frames a second on one thread, running the console's lines between frames.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.threetag.palladium.client.model.animation.PalladiumAnimation;
import net.threetag.palladium.client.model.animation.PalladiumAnimationRegistry;
import net.threetag.palladium.power.PowerUtil;

import org.slf4j.Logger;

public class Minecraft {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 1_000_000_000L / 60L;
    private static Minecraft instance;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final HumanoidModel<AbstractClientPlayer> playerModel = new HumanoidModel<>();
    private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private CommandDispatcher<CommandSourceStack> commands;
    private long consoleResumesAt;
    private boolean running = true;

    public static Minecraft m_91087_() {
        return instance;
    }

    /** The client's start; this thread then runs the client until it closes. */
    public static void run(Path gameDirectory) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDirectory);
        instance = new Minecraft();
        ModLoader.loadMods(instance.keyMappings);
        instance.reload();
        // Joins a world at once, so level, player and commands are set before the loop starts; the
        // real client starts at the title screen with no world.
        instance.join();
        instance.readConsole();
        instance.loop();
    }

    private void loop() throws InterruptedException {
        long nextTick = System.nanoTime();
        long nextFrame = nextTick;
        while (this.running) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                // One tick per pass with no cap: after a stall every missed tick still runs, where
                // the real client runs at most 10 ticks per frame and drops the rest.
                tick();
                nextTick += TICK_NANOS;
            }
            if (now >= nextFrame) {
                render(1.0F - (float) Math.max(0L, nextTick - now) / TICK_NANOS);
                nextFrame += FRAME_NANOS;
            }
            String line;
            while (this.running && System.nanoTime() >= this.consoleResumesAt && (line = this.console.poll()) != null) {
                if (!line.isBlank()) {
                    handle(line.trim());
                }
            }
            long sleep = Math.min(nextTick, nextFrame) - System.nanoTime();
            if (sleep > 0L) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        }
        LOGGER.info("Client closed");
    }

    private void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (this.f_91073_ != null) {
            this.f_91073_.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void render(float partialTicks) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        if (this.f_91074_ != null) {
            BiConsumer<PalladiumAnimation, PalladiumAnimation.Builder> pose = (animation, builder) -> this.playerModel.pose.putAll(builder.getAnimationData());
            float ageInTicks = this.f_91073_.m_46467_() + partialTicks;
            PalladiumAnimationRegistry.forEach(this.f_91074_, this.playerModel, PalladiumAnimation.FirstPersonContext.NONE, partialTicks, pose, 0.0F, 0.0F, ageInTicks, 0.0F, 0.0F);
            PalladiumAnimationRegistry.forEach(this.f_91074_, this.playerModel, PalladiumAnimation.FirstPersonContext.MAIN_HAND, partialTicks, pose);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
    }

    private void reload() {
        LOGGER.info("Reloading resources");
        PalladiumAnimationRegistry.INSTANCE.apply(Map.of(), null, null);
    }

    private void join() {
        this.f_91073_ = new ClientLevel();
        this.f_91074_ = new LocalPlayer(this.f_91073_);
        this.commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(this.commands));
        LOGGER.info("Joined a new world");
    }

    private void leave() {
        this.f_91074_ = null;
        this.f_91073_ = null;
        this.commands = null;
        LOGGER.info("Left the world");
    }

    /** Lines typed on stdin are queued for the client thread; the end of input closes the client. */
    private void readConsole() {
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = input.readLine()) != null) {
                    this.console.add(line);
                }
            } catch (IOException exception) {
                LOGGER.error("Console input failed", exception);
            }
            this.console.add("quit");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
    }

    private void handle(String line) {
        String[] words = line.split(" +", 2);
        String argument = words.length > 1 ? words[1] : "";
        try {
            if (line.startsWith("/")) {
                command(line.substring(1));
                return;
            }
            switch (words[0]) {
                case "key" -> this.keyMappings.forEach(mapping -> mapping.press(Integer.parseInt(argument)));
                case "power" -> {
                    ResourceLocation power = ResourceLocation.m_135820_(argument);
                    if (this.f_91074_ == null || power == null) {
                        LOGGER.warn("No player or no valid power id: {}", line);
                    } else {
                        LOGGER.info("Power {} is now {}", power, PowerUtil.togglePower(this.f_91074_, power) ? "on" : "off");
                    }
                }
                case "leave" -> leave();
                case "join" -> join();
                case "reload" -> reload();
                case "wait" -> this.consoleResumesAt = System.nanoTime() + (long) (Double.parseDouble(argument) * 1_000_000_000L);
                case "quit" -> this.running = false;
                default -> LOGGER.warn("Unknown console line: {}", line);
            }
        } catch (RuntimeException exception) {
            LOGGER.error("Console line failed: {}", line, exception);
        }
    }

    private void command(String command) {
        if (this.commands == null) {
            LOGGER.warn("Commands run only in a world: /{}", command);
            return;
        }
        try {
            this.commands.execute(command, new CommandSourceStack());
        } catch (CommandSyntaxException exception) {
            this.f_91074_.m_5661_(Component.m_237113_(exception.getMessage()), false);
        }
    }
}
