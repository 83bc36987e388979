/*
 * Defines and registers the two payloads behind the badge bank menu: Action from client to server
 * and State from server to client. Action packets are handled on the main thread and passed to
 * apply only when the player's open menu is a BadgeBankMenu with the same id and still valid. Each
 * decoded State goes to receiver, a replaceable consumer that does nothing by default. Both codecs
 * cap list sizes and string lengths, the State encoder throwing on an oversized snapshot and its
 * decoder rejecting bad counts.
 */
package fr.calvotia.industrialfacilities.access.ui;

import fr.calvotia.industrialfacilities.access.AccessBadges;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "industrial_facilities")
public final class BadgeBankMessages {
    /**
     * Sets both the menu's pagination and the largest entry list a State may carry.
     */
    public static final int PAGE_SIZE = 6;
    /**
     * Whatever is assigned here receives each decoded State on the main thread; the default
     * ignores it.
     */
    public static Consumer<State> receiver = state -> {};

    @SubscribeEvent public static void network(RegisterPayloadHandlersEvent event) {
        // Version string of this payload set; both sides must register the same one.
        PayloadRegistrar registrar = event.registrar("badge_bank_v3");
        registrar.playToServer(Action.TYPE, Action.CODEC,
                (data, context) -> context.enqueueWork(() -> {
                    // The menu id check drops packets aimed at a menu that has since been
                    // replaced.
                    if (context.player().containerMenu instanceof BadgeBankMenu menu && menu.containerId == data.menuId && menu.stillValid(context.player()))
                        menu.apply(context.player(), data.action, data.selectedId, data.value, data.text);
                }));
        registrar.playToClient(State.TYPE, State.CODEC, (data, context) -> context.enqueueWork(() -> receiver.accept(data)));
    }
    private BadgeBankMessages() {}

    public record Entry(UUID id,String name,int masterLevel,int codeCount,int remaining,boolean stored,UUID issuer,boolean foreign,boolean copyAllowed){
        /**
         * Shorter form that fills issuer with a zero UUID, foreign with false and copyAllowed with
         * true.
         */
        public Entry(UUID id,String name,int masterLevel,int codeCount,int remaining,boolean stored){this(id,name,masterLevel,codeCount,remaining,stored,new UUID(0,0),false,true);}
    }
    public record State(int menuId,int page,int pages,int total,UUID selectedId,List<Entry> entries,List<String> codes,
                        boolean canDeposit,String status,String searchQuery,int matched) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(AccessMenus.id("badge_bank_state"));
        /**
         * Field order here must match the decoder below exactly, since the buffer carries no field
         * names.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((buffer,data) -> {
            buffer.writeVarInt(data.menuId); buffer.writeVarInt(data.page); buffer.writeVarInt(data.pages); buffer.writeVarInt(data.total);
            buffer.writeBoolean(data.selectedId != null); if(data.selectedId != null) buffer.writeUUID(data.selectedId);
            // Throws instead of truncating; the menu keeps entries to one page and codes to one
            // badge.
            if(data.entries.size()>BadgeBankMessages.PAGE_SIZE||data.codes.size()>AccessBadges.MAX_CODES) throw new IllegalArgumentException("Oversized bank snapshot");
            buffer.writeVarInt(data.entries.size());
            for(Entry entry:data.entries){ buffer.writeUUID(entry.id); buffer.writeUtf(entry.name,64); buffer.writeVarInt(entry.masterLevel); buffer.writeVarInt(entry.codeCount); buffer.writeVarInt(entry.remaining); buffer.writeBoolean(entry.stored); buffer.writeUUID(entry.issuer); buffer.writeBoolean(entry.foreign); buffer.writeBoolean(entry.copyAllowed); }
            buffer.writeVarInt(data.codes.size()); for(String code:data.codes) buffer.writeUtf(code,36); buffer.writeBoolean(data.canDeposit); buffer.writeUtf(data.status,512); buffer.writeUtf(data.searchQuery,64); buffer.writeVarInt(data.matched);
        }, buffer -> {
            int id=buffer.readVarInt(), page=buffer.readVarInt(), pages=buffer.readVarInt(), total=buffer.readVarInt();
            // Rejects negative or too large counts before lists are allocated.
            UUID selected=buffer.readBoolean()?buffer.readUUID():null; int entryCount=buffer.readVarInt(); if(entryCount<0||entryCount>BadgeBankMessages.PAGE_SIZE) throw new IllegalArgumentException("Invalid bank page size");
            List<Entry> entries=new ArrayList<>(entryCount); for(int i=0;i<entryCount;i++) entries.add(new Entry(buffer.readUUID(),buffer.readUtf(64),buffer.readVarInt(),buffer.readVarInt(),buffer.readVarInt(),buffer.readBoolean(),buffer.readUUID(),buffer.readBoolean(),buffer.readBoolean()));
            int count=buffer.readVarInt(); if(count<0||count>AccessBadges.MAX_CODES) throw new IllegalArgumentException("Invalid bank code count");
            List<String> codes=new ArrayList<>(count); for(int i=0;i<count;i++) codes.add(buffer.readUtf(36));
            return new State(id,page,pages,total,selected,entries,codes,buffer.readBoolean(),buffer.readUtf(512),buffer.readUtf(64),buffer.readVarInt());
        });
        /**
         * Copies both lists into unmodifiable ones so a sent snapshot cannot change under the
         * equality check in broadcastChanges.
         */
        public State { entries=List.copyOf(entries); codes=List.copyOf(codes); }
        /**
         * Uses an empty search query and sets matched equal to total.
         */
        public State(int id,int page,int pages,int total,UUID selected,List<Entry> entries,List<String> codes,boolean canDeposit,String status){this(id,page,pages,total,selected,entries,codes,canDeposit,status,"",total);}
        /**
         * Same as above with canDeposit false.
         */
        public State(int id,int page,int pages,int total,UUID selected,List<Entry> entries,List<String> codes,String status){this(id,page,pages,total,selected,entries,codes,false,status,"",total);}
        @Override public Type<State> type(){return TYPE;}
    }
    public record Action(int menuId,int action,String selectedId,int value,String text) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(AccessMenus.id("badge_bank_action"));
        /**
         * Caps the id at 36 characters, the length of a UUID string, and text at 64; apply
         * rechecks both limits.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (buffer,data)->{buffer.writeVarInt(data.menuId); buffer.writeVarInt(data.action); buffer.writeUtf(data.selectedId,36); buffer.writeVarInt(data.value); buffer.writeUtf(data.text,64);},
                buffer->new Action(buffer.readVarInt(),buffer.readVarInt(),buffer.readUtf(36),buffer.readVarInt(),buffer.readUtf(64)));
        /**
         * Action without text, used for requests that need none.
         */
        public Action(int menuId,int action,String selectedId,int value){this(menuId,action,selectedId,value,"");}
        @Override public Type<Action> type(){return TYPE;}
    }
}
