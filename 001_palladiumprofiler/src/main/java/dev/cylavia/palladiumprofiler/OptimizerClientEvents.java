/*
 * Bridges client events to OptimizerManager. At the end of each client tick it compares
 * minecraft.f_91073_ by reference with the last value seen and reports any change through
 * onWorldChanged, then applies one toggle for each true result from the toggle key. At the end of
 * each render tick it counts a frame. It also registers the palladiumopt client command. Every
 * chat reply goes through notifyPlayer, which drops the message when f_91074_ is null.
 */
package dev.cylavia.palladiumprofiler;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class OptimizerClientEvents {
    /**
     * Last value of minecraft.f_91073_ handed to onWorldChanged. It starts null, so the first tick
     * with a non-null value reports a change, and a switch back to null is reported too.
     */
    private static Object observedLevel;

    private OptimizerClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Both phases fire each tick, so filtering on END keeps the work to once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (observedLevel != minecraft.f_91073_) {
            observedLevel = minecraft.f_91073_;
            OptimizerManager.onWorldChanged(observedLevel);
        }
        // A loop rather than an if, so each true result from m_90859_ flips the state once; two in
        // one tick leave it where it started.
        while (ClientBootstrap.OPTIMIZER_TOGGLE_KEY.m_90859_()) {
            boolean enabled = OptimizerManager.toggle();
            notifyPlayer("Optimizer " + (enabled ? "enabled" : "disabled") + ". " + OptimizerManager.statusText());
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.END) OptimizerManager.onRenderedFrame();
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // With no subcommand the root prints status, like "status". Each branch returns 1 as its
        // success count.
        event.getDispatcher().register(Commands.m_82127_("palladiumopt")
                .executes(context -> {
                    notifyPlayer(OptimizerManager.statusText());
                    return 1;
                })
                .then(Commands.m_82127_("on").executes(context -> {
                    OptimizerManager.setEnabled(true);
                    notifyPlayer(OptimizerManager.statusText());
                    return 1;
                }))
                .then(Commands.m_82127_("off").executes(context -> {
                    OptimizerManager.setEnabled(false);
                    notifyPlayer(OptimizerManager.statusText());
                    return 1;
                }))
                .then(Commands.m_82127_("status").executes(context -> {
                    notifyPlayer(OptimizerManager.statusText());
                    return 1;
                }))
                .then(Commands.m_82127_("reset").executes(context -> {
                    OptimizerManager.resetStats();
                    notifyPlayer("Optimizer counters reset.");
                    return 1;
                }))
                .then(Commands.m_82127_("report").executes(context -> {
                    // writeReport logs IO failures instead of throwing, so this confirmation is
                    // sent whether or not the files were written.
                    OptimizerManager.writeReport(ProfilerManager.reportDirectory(), "manual client command");
                    notifyPlayer("Optimizer report written under " + ProfilerManager.reportDirectory());
                    return 1;
                })));
    }

    private static void notifyPlayer(String text) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no f_91074_ there is no one to send to, so the text is silently discarded instead
        // of failing.
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(Component.m_237113_(PalladiumAnimationProfiler.PREFIX + " " + text), false);
        }
    }
}
