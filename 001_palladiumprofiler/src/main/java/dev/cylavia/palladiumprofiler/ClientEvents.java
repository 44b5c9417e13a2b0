/*
 * Forge handlers that drive the manual profiler. Client ticks and render-frame boundaries are
 * forwarded to ProfilerManager, and a /palladiumprofile client command offers start, stop, reset
 * and report. Each command reports its outcome in chat through notifyPlayer and returns 1 on
 * success or 0 when nothing changed.
 */
package dev.cylavia.palladiumprofiler;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class ClientEvents {
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases, so forwarding only END makes
        // ProfilerManager.tick run once per tick.
        if (event.phase == TickEvent.Phase.END) {
            ProfilerManager.tick();
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Each render tick brackets a frame: START opens it and passes minecraft.f_91074_, and END
        // closes it, so start and end calls arrive in pairs.
        if (event.phase == TickEvent.Phase.START) {
            ProfilerManager.onRenderFrameStart(minecraft.f_91074_);
        } else {
            ProfilerManager.onRenderFrameEnd();
        }
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // "start" with no argument uses the configured default duration, and "start <seconds>"
        // accepts 1..3600. "report" requests a report and echoes
        // ProfilerManager.reportDirectory().
        event.getDispatcher().register(Commands.m_82127_("palladiumprofile")
                .then(Commands.m_82127_("start")
                        .executes(context -> startFromCommand(ClientConfig.DEFAULT_DURATION_SECONDS.get()))
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 3600))
                                .executes(context -> startFromCommand(IntegerArgumentType.getInteger(context, "seconds")))))
                .then(Commands.m_82127_("stop")
                        .executes(context -> {
                            boolean stopped = ProfilerManager.stop("client command");
                            notifyPlayer(stopped ? "Profile stopped; report is being written." : "No profile is active.");
                            return stopped ? 1 : 0;
                        }))
                .then(Commands.m_82127_("reset")
                        .executes(context -> {
                            ProfilerManager.reset();
                            notifyPlayer("In-memory profile metrics reset.");
                            return 1;
                        }))
                .then(Commands.m_82127_("report")
                        .executes(context -> {
                            ProfilerManager.reportNow();
                            notifyPlayer("Report requested: " + ProfilerManager.reportDirectory());
                            return 1;
                        })));
    }

    /**
     * Example: "start 30" while idle replies "Profile started for 30 seconds." and returns 1.
     * While a profile is already running, it says so and returns 0.
     */
    private static int startFromCommand(int seconds) {
        boolean started = ProfilerManager.start(seconds, "client command");
        notifyPlayer(started ? "Profile started for " + seconds + " seconds." : "A profile is already active.");
        return started ? 1 : 0;
    }

    private static void notifyPlayer(String text) {
        Minecraft minecraft = Minecraft.m_91087_();
        // While minecraft.f_91074_ is null the message is dropped, but the command still runs and
        // returns its result.
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(Component.m_237113_(PalladiumAnimationProfiler.PREFIX + " " + text), false);
        }
    }

    private ClientEvents() {
    }
}
