// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent, written for this project from the way the mod calls it.
package net.neoforged.neoforge.event;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Fired on the mod bus for each creative tab after its own display generator ran, with the tab's
 * entries; listeners add or insert more. A stack may appear only once in each list.
 */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final Entries parentEntries;
    private final Entries searchEntries;

    /**
     * The tab is ignored: NeoForge's event keeps it for getTab and also offers insertBefore and
     * the tab's parameters, none of which exist here.
     */
    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey,
            Collection<ItemStack> parentEntries, Collection<ItemStack> searchEntries) {
        this.tabKey = tabKey;
        this.parentEntries = new Entries(parentEntries);
        this.searchEntries = new Entries(searchEntries);
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** The stacks of the tab itself; {@code contains} compares item and components. */
    public Collection<ItemStack> getParentEntries() {
        return parentEntries;
    }

    /** The stacks the search tab shows for this tab. */
    public Collection<ItemStack> getSearchEntries() {
        return searchEntries;
    }

    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (stack.getCount() != 1) throw new IllegalArgumentException("The stack count must be 1");
        if (parent(visibility)) parentEntries.add(stack);
        if (search(visibility)) searchEntries.add(stack);
    }

    public void accept(ItemStack stack) {
        accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }

    public void accept(ItemLike item) {
        accept(new ItemStack(item));
    }

    public void insertAfter(ItemStack existing, ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (parent(visibility)) parentEntries.insertAfter(existing, stack);
        if (search(visibility)) searchEntries.insertAfter(existing, stack);
    }

    private static boolean parent(CreativeModeTab.TabVisibility visibility) {
        return visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY;
    }

    private static boolean search(CreativeModeTab.TabVisibility visibility) {
        return visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY;
    }

    /** Ordered stacks, unique by item and components. */
    private static final class Entries extends AbstractCollection<ItemStack> {
        private final List<ItemStack> stacks = new ArrayList<>();

        Entries(Collection<ItemStack> initial) {
            initial.forEach(this::add);
        }

        private int indexOf(Object o) {
            if (o instanceof ItemStack stack)
                for (int i = 0; i < stacks.size(); i++)
                    if (ItemStack.isSameItemSameComponents(stacks.get(i), stack)) return i;
            return -1;
        }

        @Override
        public boolean contains(Object o) {
            return indexOf(o) >= 0;
        }

        @Override
        public boolean add(ItemStack stack) {
            if (stack.isEmpty()) throw new IllegalArgumentException("Empty stacks cannot be added to a creative tab");
            if (contains(stack)) throw new IllegalStateException("Duplicate creative tab entry: " + stack);
            return stacks.add(stack);
        }

        void insertAfter(ItemStack existing, ItemStack stack) {
            int index = indexOf(existing);
            if (index < 0) throw new IllegalArgumentException("Itemstack " + existing + " does not exist in the tab's list");
            if (contains(stack)) throw new IllegalStateException("Duplicate creative tab entry: " + stack);
            stacks.add(index + 1, stack);
        }

        @Override
        public Iterator<ItemStack> iterator() {
            return stacks.iterator();
        }

        @Override
        public int size() {
            return stacks.size();
        }
    }
}
