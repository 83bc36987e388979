/*
 * Registers the alarm block entity type, its menu type and two network payloads during mod events.
 * TYPE and MENU keep the results; they are null until the registry event fires. Settings packets
 * from clients are applied on the server main thread only through the player's matching open menu.
 * Signal packets from the server are passed to AlarmSignal.receiver on the client main thread.
 */
package fr.calvotia.industrialfacilities.alarm;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "industrial_facilities")
public final class AlarmContent {
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("industrial_facilities", path);
    }
    public static BlockEntityType<AlarmBlockEntity> TYPE;
    public static MenuType<AlarmMenu> MENU;

    @SubscribeEvent public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // This block entity type is valid only for the alarm block.
            TYPE = BlockEntityType.Builder.of(AlarmBlockEntity::new, IndustrialFacilitiesModBlocks.ALARM.get()).build(null);
            helper.register(id("alarm"), TYPE);
        });
        event.register(Registries.MENU, helper -> {
            // On the client, the menu is rebuilt through AlarmMenu's buffer constructor from the
            // data that AlarmBlockEntity.writeMenu sends.
            MENU = IMenuTypeExtension.create(AlarmMenu::new);
            helper.register(id("alarm"), MENU);
        });
    }

    @SubscribeEvent public static void network(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        r.playToServer(AlarmSettings.TYPE, AlarmSettings.CODEC, (data, context) -> context.enqueueWork(() -> {
            AbstractContainerMenu container = context.player().containerMenu;
            // The container ID check drops packets meant for an earlier or different menu; apply
            // then checks the values again.
            if (container instanceof AlarmMenu menu && menu.containerId == data.menuId()
                    && menu.stillValid(context.player()))
                menu.apply(data.soundId(), data.range(), data.fireAlarm(), context.player());
        }));
        r.playToClient(AlarmSignal.TYPE, AlarmSignal.CODEC,
            (data, context) -> context.enqueueWork(() -> AlarmSignal.receiver.accept(data)));
    }
    private AlarmContent() {}
}
