/*
 * Client-only mod-bus subscriber that registers a ResourceConflictScanner, built with the
 * client-assets profile, as a client reload listener; the private constructor keeps the class
 * static-only.
 */
package ch.h3ki.conflictradar;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = ConflictRadar.MODID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ConflictRadarClient {

    private ConflictRadarClient() {}

    @SubscribeEvent
    public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new ResourceConflictScanner(ScanProfile.clientAssets()));
    }
}
