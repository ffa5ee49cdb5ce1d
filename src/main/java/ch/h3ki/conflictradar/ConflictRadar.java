/*
 * Mod entry class whose event subscribers add a resource conflict scanner for server data on every
 * reload-listener event and register /conflictradar when commands are registered.
 */
package ch.h3ki.conflictradar;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@Mod(ConflictRadar.MODID)
@EventBusSubscriber(modid = ConflictRadar.MODID)
public class ConflictRadar {

    public static final String MODID = "conflictradar";

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        // The profile takes this event's registry access, so each reload gets a fresh scanner
        // built from it.
        event.addListener(new ResourceConflictScanner(ScanProfile.serverData(event.getRegistryAccess())));
    }

    /** Registers {@code /conflictradar}. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        ConflictCommand.register(event.getDispatcher());
    }
}
