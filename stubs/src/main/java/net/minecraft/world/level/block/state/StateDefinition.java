// Stand-in for Minecraft's StateDefinition, written for this project from the way the mod calls it.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * All states of one owner: one interned object per combination of property values, so states
 * compare with ==.
 */
public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final Map<String, Property<?>> byName = new HashMap<>();
    private final Map<List<Comparable<?>>, S> states = new HashMap<>();
    private final List<S> possible = new ArrayList<>();

    /** Builds one state from its owner and its property values (in property order). */
    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        for (Property<?> p : properties) byName.put(p.getName(), p);
        List<List<Comparable<?>>> combos = new ArrayList<>();
        combos.add(List.of());
        for (Property<?> p : this.properties) {
            List<List<Comparable<?>>> next = new ArrayList<>();
            for (List<Comparable<?>> c : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    List<Comparable<?>> n = new ArrayList<>(c);
                    n.add(v);
                    next.add(n);
                }
            }
            combos = next;
        }
        for (List<Comparable<?>> combo : combos) {
            Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
            for (int i = 0; i < combo.size(); i++) values.put(this.properties.get(i), combo.get(i));
            S state = factory.create(owner, Collections.unmodifiableMap(values));
            states.put(List.copyOf(combo), state);
            possible.add(state);
        }
    }

    public S any() { return possible.get(0); }
    public Property<?> getProperty(String name) { return byName.get(name); }

    /** The interned state with these values (keys must be this definition's properties). */
    public S state(Map<Property<?>, Comparable<?>> values) {
        List<Comparable<?>> key = new ArrayList<>(properties.size());
        for (Property<?> p : properties) key.add(values.get(p));
        S s = states.get(key);
        if (s == null) throw new IllegalArgumentException("No state of " + owner + " with " + values);
        return s;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new HashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only duplicate names are rejected in this stub; Minecraft's builder also rejects
                // property names outside its allowed characters and properties with fewer than two
                // possible values.
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has property: " + p.getName());
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Property<?>> sorted = new ArrayList<>(properties.values());
            sorted.sort(Comparator.comparing(Property::getName));
            return new StateDefinition<>(owner, sorted, factory);
        }
    }
}
