/*
 * Compiles camera scenario programs from NBT and checks every event, statement and condition
 * against the terminal's linked devices and against fixed size, depth and duration limits, then
 * saves them back in a normalized form. A compiled Program turns a trigger for one camera (entry,
 * exit, empty or stage 1 to 3) into Jobs. Each Job walks its event body with a stack of frames,
 * emits actions through a callback, pauses at waits until a given tick and branches on conditions.
 * Conditions read a Snapshot of the triggering entity, taken when the jobs are made, or a list of
 * entities in a zone supplied at run time. The Snapshot's inventory part counts only the items
 * that the program's conditions ask about.
 */
package fr.calvotia.industrialfacilities.security;

import fr.calvotia.industrialfacilities.panel.PanelBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Validated, bounded facility scenario programs. */
public final class CameraProgram {
   public static final int MAX_EVENTS = 16;
   public static final int MAX_NODES = 64;
   public static final int MAX_DEPTH = 6;
   public static final int MAX_DURATION_TICKS = 72_000;
   public static final int MAX_JOBS = 128;
   /**
    * Also the only values a category zone filter accepts, and the only results category() can
    * return.
    */
   public static final List<String> ENTITY_CATEGORIES = List.of("player", "animal", "hostile", "other");
   private static final int MAX_INVENTORY_SLOTS = 256;
   private static final int MAX_EQUIPMENT_SLOTS = 16;
   public static final int MAX_ITEM_ID_LENGTH = 256;
   public static final int MAX_INVENTORY_COUNT = 1_000_000;
   public static final int MAX_ZONE_TYPE_LENGTH = 256;
   /**
    * One above the largest threshold a condition may hold, so a capped count still compares above
    * every allowed threshold: a 1,000,001 cap makes "gt 1000000" true.
    */
   private static final int COUNT_OVERFLOW = MAX_INVENTORY_COUNT + 1;

   /** Requested effect plus the program target and any bounded declarative parameter. */
   @FunctionalInterface
   public interface ActionOutput {
      /**
       * Text is the empty string for every action except panel_text.
       */
      void accept(UUID target, String action, String text);
   }

   /**
    * On failure, error is a translation key and program is the empty program. On success, error is
    * "" and program is the re-saved normalized form.
    */
   public record Validation(boolean ok, String error, CompoundTag program) {}
   /**
    * Only ticks drive timing; unit is stored and written back. Explicit decides whether an empty
    * event's delay is saved.
    */
   private record Duration(int ticks, String unit, boolean explicit) {}

   /**
    * Values are fixed when captured. Health is null for non-living entities, and inventory is null
    * when it could not be read.
    */
   record Snapshot(String type, String category, String name, String uuid, String team, double distance, Double health,
      Map<String, Integer> inventory
   ) {
      /**
       * Distance is measured from the given origin, and team is "" when the entity has none.
       */
      static Snapshot capture(Entity target, Vec3 origin, Set<String> requestedItems) {
         return new Snapshot(
            BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString(),
            CameraProgram.category(target),
            target.getName().getString(),
            target.getUUID().toString(),
            target.getTeam() == null ? "" : target.getTeam().getName(),
            target.position().distanceTo(origin),
            target instanceof LivingEntity living ? (double) living.getHealth() : null,
            inventorySnapshot(target, requestedItems)
         );
      }
   }

   /** Bounded inventory summary; counts are capped just above the largest count a condition can compare. */
   private static Map<String, Integer> inventorySnapshot(Entity entity, Set<String> requestedItems) {
      if (requestedItems.isEmpty()) return Map.of();
      Map<String, Integer> counts = new HashMap<>();
      // Compared by identity, so one stack object reached through two views, such as a container
      // slot and an equipment slot, is counted once.
      Set<ItemStack> visitedStacks = Collections.newSetFromMap(new IdentityHashMap<>());
      try {
         // Players return after their own inventory and skip the equipment loop below.
         if (entity instanceof Player player) {
            countContainer(player.getInventory(), requestedItems, counts, visitedStacks);
            return Map.copyOf(counts);
         }
         if (entity instanceof ContainerEntity containerEntity) {
            NonNullList<ItemStack> stacks = containerEntity.getItemStacks();
            int slots = stacks.size();
            // An oversized inventory gives a null map, which makes advance skip any If whose
            // condition needs inventory.
            if (slots < 0 || slots > MAX_INVENTORY_SLOTS) return null;
            for (int i = 0; i < slots; i++) countStack(stacks.get(i), requestedItems, counts, visitedStacks);
         } else if (entity instanceof Container container) {
            countContainer(container, requestedItems, counts, visitedStacks);
         } else if (entity instanceof InventoryCarrier carrier) {
            countContainer(carrier.getInventory(), requestedItems, counts, visitedStacks);
         } else if (entity instanceof AbstractHorse horse) {
            countContainer(horse.getInventory(), requestedItems, counts, visitedStacks);
         }
         // Equipment is added on top of any container counted above.
         if (entity instanceof LivingEntity living) {
            int equipmentSlots = 0;
            for (ItemStack stack : living.getAllSlots()) {
               // The 17th slot aborts the whole snapshot with null.
               if (equipmentSlots++ >= MAX_EQUIPMENT_SLOTS) return null;
               countStack(stack, requestedItems, counts, visitedStacks);
            }
         }
         return Map.copyOf(counts);
      } catch (RuntimeException unreadable) {
         return null;
      }
   }

   /**
    * Throws instead of returning null, and inventorySnapshot's catch turns that into a null
    * inventory.
    */
   private static void countContainer(Container container, Set<String> items, Map<String, Integer> counts, Set<ItemStack> visited) {
      int slots = container.getContainerSize();
      if (slots < 0 || slots > MAX_INVENTORY_SLOTS) throw new IllegalArgumentException("Unbounded inventory");
      for (int slot = 0; slot < slots; slot++) countStack(container.getItem(slot), items, counts, visited);
   }

   private static void countStack(ItemStack stack, Set<String> items, Map<String, Integer> counts, Set<ItemStack> visited) {
      // Skips empty stacks and stack objects already counted.
      if (stack.isEmpty() || !visited.add(stack)) return;
      String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
      if (!items.contains(id)) return;
      // Summed as a long and capped: a running 999,990 plus 64 gives 1,000,054, stored as
      // 1,000,001.
      long sum = (long) counts.getOrDefault(id, 0) + stack.getCount();
      counts.put(id, (int) Math.min(COUNT_OVERFLOW, sum));
   }

   /**
    * Only If statements hold conditions, so actions and waits are passed over. Both branches are
    * walked whatever would run.
    */
   private static void inventoryQueries(List<Stmt> body, Set<String> output) {
      for (Stmt statement : body) {
         if (statement instanceof If branch) {
            inventoryQueries(branch.condition, output);
            inventoryQueries(branch.yes, output);
            inventoryQueries(branch.no, output);
         }
      }
   }

   private static void inventoryQueries(Cond cond, Set<String> output) {
      if (cond instanceof Compare compare) {
         // Adds the normalized item id the parser stored in text. Zone presence conditions add
         // nothing.
         if (compare.getter.equals("inventory_item")) output.add(compare.text);
      } else if (cond instanceof BooleanCondition node) {
         inventoryQueries(node.left, output);
         if (node.right != null) inventoryQueries(node.right, output);
      }
   }

   /**
    * One statement list plus the index of its next statement. The index moves before a statement
    * runs, so a paused job resumes after its wait.
    */
   private static final class Frame {
      final List<Stmt> nodes;
      int index;

      Frame(List<Stmt> nodes) {
         this.nodes = nodes;
      }
   }

   /** One bounded event instance with an explicit runtime cursor. */
   public static final class Job {
      private final UUID camera;
      private final boolean empty;
      private final boolean scheduled;
      private final Snapshot snapshot;
      private final Deque<Frame> stack = new ArrayDeque<>();
      private long readyAt;

      /**
       * The frame stack starts with the event body, and readyAt starts at now plus the trigger
       * delay.
       */
      private Job(Event event, Snapshot snapshot, long now) {
         this.camera = event.camera;
         this.empty = event.trigger.equals("empty");
         this.snapshot = snapshot;
         // True when any wait exists at any branch depth, even in a branch that may never run;
         // immediate() refuses such jobs.
         this.scheduled = event.delay.ticks > 0 || hasWait(event.body);
         this.readyAt = after(now, event.delay.ticks);
         this.stack.addLast(new Frame(event.body));
      }

      public UUID camera() {
         return this.camera;
      }

      public boolean empty() {
         return this.empty;
      }
      public long readyAt() { return this.readyAt; }

      public boolean advance(long now, BiConsumer<UUID, String> output) {
         // Drops the action text, which matters only for panel_text.
         return advance(now, (target, action, text) -> output.accept(target, action));
      }
      public boolean advance(long now, ActionOutput output) {
         // The zone supplier always gives null, so every If whose condition needs a zone is
         // skipped here.
         return advance(now, output, camera -> null);
      }
      /**
       * Returns true once the body is finished, and false when not yet ready or paused at a wait.
       */
      boolean advance(long now, ActionOutput output, Function<UUID, List<Entity>> zone) {
         if (now < this.readyAt) return false;
         int steps = 0;
         while (!this.stack.isEmpty()) {
            Frame current = this.stack.peekLast();
            // Spent frames are popped, so finishing a branch resumes the parent list after its If.
            if (current.index >= current.nodes.size()) {
               this.stack.removeLast();
               continue;
            }
            // Counts statements run in this call only. Each statement runs at most once per job
            // and the parser caps a program at 64 nodes, so a compiled body stays within this.
            if (++steps > MAX_NODES) throw new IllegalStateException("Invalid compiled camera sequence");
            Stmt statement = current.nodes.get(current.index++);
            if (statement instanceof Action action) {
               action.request(output);
            } else if (statement instanceof Wait wait) {
               // Measured from this call's tick, not from the previous readyAt: ready at 100,
               // advanced at 105, waiting 20 gives 125.
               this.readyAt = after(now, wait.duration.ticks);
               return false;
            } else if (statement instanceof If branch) {
               // The If's cursor has already moved, so neither branch runs. Compare.test returning
               // false would instead pick the else branch.
               if (branch.condition.requiresInventory() && (this.snapshot == null || this.snapshot.inventory == null)) continue;
               List<Entity> insideZone = null;
               if (branch.condition.requiresZone()) {
                  insideZone = zone.apply(this.camera);
                  if (insideZone == null) continue;
               }
               // An empty chosen branch is pushed anyway and popped on the next loop.
               this.stack.addLast(new Frame(branch.condition.test(this.snapshot, insideZone) ? branch.yes : branch.no));
            }
         }
         return true;
      }
   }

   private static long after(long now, int ticks) {
      // Saturates: now of Long.MAX_VALUE minus 5 plus 10 ticks gives Long.MAX_VALUE, not a
      // negative tick.
      return now > Long.MAX_VALUE - ticks ? Long.MAX_VALUE : now + ticks;
   }

   private static boolean hasWait(List<Stmt> body) {
      for (Stmt statement : body) {
         if (statement instanceof Wait || statement instanceof If branch && (hasWait(branch.yes) || hasWait(branch.no)))
            return true;
      }
      return false;
   }

   public static final class Program {
      private final List<Event> events;
      private final Set<String> entryInventoryItems;
      private final Map<UUID, Set<String>> exitInventoryItems;

      /**
       * Item sets are worked out once here, so snapshots only count what conditions compare.
       */
      private Program(List<Event> events) {
         this.events = List.copyOf(events);
         Set<String> entry = new HashSet<>();
         Map<UUID, Set<String>> exit = new HashMap<>();
         for (Event event : events) {
            // computeIfAbsent keeps a camera's entry even when its exit bodies ask for no items,
            // so observeExit still captures a snapshot with an empty inventory.
            if (event.trigger.equals("exit"))
               inventoryQueries(event.body, exit.computeIfAbsent(event.camera, camera -> new HashSet<>()));
            else if (event.trigger.equals("entry")) inventoryQueries(event.body, entry);
         }
         this.entryInventoryItems = Set.copyOf(entry);
         exit.replaceAll((camera, items) -> Set.copyOf(items));
         this.exitInventoryItems = Map.copyOf(exit);
      }

      /**
       * Distinct cameras with at least one event.
       */
      public Set<UUID> cameras() {
         Set<UUID> cameras = new HashSet<>();
         for (Event event : this.events) cameras.add(event.camera);
         return Set.copyOf(cameras);
      }

      public boolean requiresStages(UUID camera) {
         return this.events.stream().anyMatch(event -> event.camera.equals(camera) && event.trigger.startsWith("stage"));
      }

      /**
       * Returns an empty list before any capture when the target is null or nothing matches. All
       * matched jobs share one snapshot, in program order.
       */
      public List<Job> entryJobs(UUID sourceCamera, Entity target, Vec3 origin, long now) {
         if (target == null) return List.of();
         List<Event> matched = this.events.stream().filter(event -> event.trigger.equals("entry")
            && event.camera.equals(sourceCamera)).toList();
         if (matched.isEmpty()) return List.of();
         Snapshot subject = Snapshot.capture(target, origin, this.entryInventoryItems);
         List<Job> jobs = new ArrayList<>();
         for (Event event : matched) jobs.add(new Job(event, subject, now));
         return List.copyOf(jobs);
      }
      /**
       * Null when the camera has no exit event, and exitJobs turns that into no jobs.
       */
      Snapshot observeExit(UUID camera, Entity target, Vec3 origin) {
         Set<String> items = this.exitInventoryItems.get(camera);
         return items == null ? null : Snapshot.capture(target, origin, items);
      }
      List<Job> exitJobs(UUID camera, Snapshot subject, long now) { return subject == null ? List.of() : jobsFor(camera, "exit", subject, now); }
      public List<Job> emptyJobs(UUID sourceCamera, long now) { return jobsFor(sourceCamera, "empty", null, now); }
      /**
       * Stages outside 1 to 3 give no jobs.
       */
      public List<Job> stageJobs(UUID sourceCamera, int stage, long now) { return stage < 1 || stage > 3 ? List.of() : jobsFor(sourceCamera, "stage" + stage, null, now); }

      private List<Job> jobsFor(UUID sourceCamera, String trigger, Snapshot subject, long now) {
         List<Job> jobs = new ArrayList<>();
         // Empty and stage jobs get a null subject; the parser limits their bodies to actions and
         // waits.
         for (Event event : this.events) if (event.trigger.equals(trigger) && event.camera.equals(sourceCamera)) jobs.add(new Job(event, subject, now));
         return List.copyOf(jobs);
      }

      public void dispatch(UUID sourceCamera, Entity target, Vec3 origin, BiConsumer<UUID, String> output) {
         // Runs synchronously at tick 0 through the text-dropping output.
         immediate(entryJobs(sourceCamera, target, origin, 0L), output);
      }

      public void dispatchEmpty(UUID sourceCamera, Vec3 origin, BiConsumer<UUID, String> output) {
         immediate(emptyJobs(sourceCamera, 0L), output);
      }

      private void immediate(List<Job> jobs, BiConsumer<UUID, String> output) {
         // Checked before any job runs, so a timed program produces no partial output.
         if (jobs.stream().anyMatch(job -> job.scheduled)) throw new IllegalStateException("Timed camera programs require entryJobs/emptyJobs");
         for (Job job : jobs) job.advance(0L, output);
      }

      /**
       * Entry events omit Trigger because parse defaults a missing Trigger to entry. A delay is
       * written only for empty events that had Ticks or Unit.
       */
      public CompoundTag save() {
         CompoundTag tag = new CompoundTag();
         tag.putInt("Version", 1);
         ListTag list = new ListTag();
         for (Event event : this.events) {
            CompoundTag item = new CompoundTag();
            item.putUUID("Camera", event.camera);
            if (!event.trigger.equals("entry")) {
               item.putString("Trigger", event.trigger);
               if (event.trigger.equals("empty") && event.delay.explicit) CameraProgram.duration(item, event.delay);
            }
            item.put("Body", CameraProgram.statements(event.body));
            list.add(item);
         }
         tag.put("Events", list);
         return tag;
      }
   }

   private record Event(UUID camera, String trigger, Duration delay, List<Stmt> body) {}
   private interface Stmt { CompoundTag save(); }
   /**
    * The two flags let advance skip an If whose data is unavailable rather than evaluate it.
    */
   private interface Cond { boolean test(Snapshot snapshot, List<Entity> zone); CompoundTag save(); default boolean requiresInventory() { return false; } default boolean requiresZone() { return false; } }
   private record Action(UUID target, String action, String text) implements Stmt { public void request(ActionOutput output) { output.accept(target, action, text); } public CompoundTag save() { CompoundTag tag = op("action"); tag.putUUID("Target", target); tag.putString("Action", action); if (action.equals("panel_text")) tag.putString("Text", text); return tag; } }
   private record Wait(Duration duration) implements Stmt { public CompoundTag save() { CompoundTag tag = op("wait"); CameraProgram.duration(tag, duration); return tag; } }
   private record If(Cond condition, List<Stmt> yes, List<Stmt> no) implements Stmt { public CompoundTag save() { CompoundTag tag = op("if"); tag.put("Condition", condition.save()); tag.put("Then", statements(yes)); tag.put("Else", statements(no)); return tag; } }
   /**
    * Right is null only for not, which the default case handles. And and or short-circuit, but the
    * requirement flags combine both sides.
    */
   private record BooleanCondition(String operator, Cond left, Cond right) implements Cond { public boolean requiresInventory() { return left.requiresInventory() || right != null && right.requiresInventory(); } public boolean requiresZone() { return left.requiresZone() || right != null && right.requiresZone(); } public boolean test(Snapshot snapshot, List<Entity> zone) { return switch (operator) { case "and" -> left.test(snapshot, zone) && right.test(snapshot, zone); case "or" -> left.test(snapshot, zone) || right.test(snapshot, zone); default -> !left.test(snapshot, zone); }; } public CompoundTag save() { CompoundTag tag = op(operator); tag.put(operator.equals("not") ? "Value" : "Left", left.save()); if (right != null) tag.put("Right", right.save()); return tag; } }
   /**
    * Numbers compare as doubles, a missing inventory item counts as 0, and the default case is ge.
    * For text, "ne" with text minecraft:zombie against type minecraft:pig gives false == false, so
    * true.
    */
   private record Compare(String getter, String test, String text, double number) implements Cond { public boolean requiresInventory() { return getter.equals("inventory_item"); } public boolean test(Snapshot snapshot, List<Entity> zone) { if (snapshot == null) return false; if (getter.equals("distance") || getter.equals("health") || getter.equals("inventory_item")) { if (getter.equals("health") && snapshot.health == null || getter.equals("inventory_item") && snapshot.inventory == null) return false; double value = getter.equals("distance") ? snapshot.distance : getter.equals("health") ? snapshot.health : snapshot.inventory.getOrDefault(text, 0); return switch (this.test) { case "eq" -> value == number; case "ne" -> value != number; case "lt" -> value < number; case "le" -> value <= number; case "gt" -> value > number; default -> value >= number; }; } String value = switch (getter) { case "type" -> snapshot.type; case "category" -> snapshot.category; case "name" -> snapshot.name; case "uuid" -> snapshot.uuid; case "team" -> snapshot.team; default -> ""; }; return this.test.equals("eq") == value.equals(text); } public CompoundTag save() { CompoundTag tag = op("compare"); tag.putString("Getter", getter); tag.putString("Test", test); if (getter.equals("inventory_item")) { tag.putString("Item", text); tag.putDouble("Number", number); } else if (getter.equals("distance") || getter.equals("health")) tag.putDouble("Number", number); else tag.putString("Text", text); return tag; } }
   /**
    * Expected is true for ne, so the condition holds when at least one matching entity is present;
    * eq holds when none is. A type filter compares EntityType identity, and a category filter uses
    * category().
    */
   private record ZonePresence(String filter, String value, EntityType<?> type, boolean expected) implements Cond { public boolean requiresZone() { return true; } public boolean test(Snapshot snapshot, List<Entity> zone) { boolean present = type == null
            ? zone.stream().anyMatch(entity -> category(entity).equals(value))
            : zone.stream().anyMatch(entity -> entity.getType() == type);
         // Writes ne or eq back from expected, so a save and parse round trip keeps the meaning.
         return present == expected; } public CompoundTag save() { CompoundTag tag = op("compare"); tag.putString("Getter", "zone_presence"); tag.putString("Test", expected ? "ne" : "eq"); tag.putString("Filter", filter); tag.putString("Text", value); return tag; } }
   /**
    * Players are checked before the type's mob category. MONSTER maps to hostile, the listed
    * categories to animal, and every other category to other.
    */
   private static String category(Entity entity) { if (entity instanceof Player) return "player";
      String category = entity.getType().getCategory().name();
      if (category.equals("MONSTER")) return "hostile";
      return Set.of("CREATURE", "AMBIENT", "WATER_CREATURE", "WATER_AMBIENT", "UNDERGROUND_WATER_CREATURE",
            "AXOLOTLS").contains(category) ? "animal" : "other"; }
   private static CompoundTag op(String name) { CompoundTag tag = new CompoundTag(); tag.putString("Op", name); return tag; }
   private static void duration(CompoundTag tag, Duration duration) { tag.putInt("Ticks", duration.ticks); tag.putString("Unit", duration.unit); }
   private static ListTag statements(List<Stmt> nodes) { ListTag list = new ListTag(); for (Stmt node : nodes) list.add(node.save()); return list; }

   /**
    * One Parser per compile, so the node budget starts at zero. Links maps each linked id to its
    * kind.
    */
   private static final class Parser {
      int nodes;
      final Map<UUID, String> links = new HashMap<>();

      Parser(List<CameraTerminalEntity.LinkView> links) { for (CameraTerminalEntity.LinkView link : links) this.links.put(link.id(), link.kind()); }
      /**
       * Each event, statement and condition counts once. Top-level statements count at depth 2, so
       * an If at depth 5 can hold branches at 6, but an If at 6 fails because its condition counts
       * at 7.
       */
      void count(int depth) { if (++this.nodes > MAX_NODES || depth > MAX_DEPTH) throw new IllegalArgumentException("program_limits"); }
      UUID id(CompoundTag tag, String key) { if (!tag.hasUUID(key)) throw new IllegalArgumentException("invalid_program"); return tag.getUUID(key); }
      List<Stmt> body(CompoundTag owner, String key, int depth) { return body(owner, key, depth, false); }
      /**
       * Needs a list of compounds or an empty list, with more than 64 entries rejected before
       * parsing. With waitOnly, any op but action or wait is rejected.
       */
      List<Stmt> body(CompoundTag owner, String key, int depth, boolean waitOnly) { if (!(owner.get(key) instanceof ListTag raw) || !(raw.isEmpty() || raw.getElementType() == 10)) throw new IllegalArgumentException("invalid_program"); if (raw.size() > MAX_NODES) throw new IllegalArgumentException("program_limits"); List<Stmt> body = new ArrayList<>(); for (Tag value : raw) { CompoundTag tag = (CompoundTag) value; if (waitOnly && !Set.of("action", "wait").contains(tag.getString("Op"))) throw new IllegalArgumentException("empty_actions_only"); body.add(statement(tag, depth)); } return List.copyOf(body); }
      /**
       * Ticks must be an int tag when required or present, and Unit a string tag. With neither
       * present and not required, the result is 0 ticks with explicit false. Unit alone gives
       * explicit true with 0 ticks, and a wait needs 1 to 72,000 ticks.
       */
      Duration time(CompoundTag owner, boolean required) { boolean explicit = owner.contains("Ticks") || owner.contains("Unit"); if (required || owner.contains("Ticks")) if (!owner.contains("Ticks", 3)) throw new IllegalArgumentException("invalid_duration"); int ticks = owner.contains("Ticks") ? owner.getInt("Ticks") : 0; if (ticks < (required ? 1 : 0) || ticks > MAX_DURATION_TICKS) throw new IllegalArgumentException("invalid_duration"); if (owner.contains("Unit") && !owner.contains("Unit", 8)) throw new IllegalArgumentException("invalid_duration"); String unit = owner.contains("Unit") ? owner.getString("Unit") : "seconds"; if (!Set.of("seconds", "minutes").contains(unit)) throw new IllegalArgumentException("invalid_duration"); return new Duration(ticks, unit, explicit || required); }
      /**
       * Counted before dispatch. A missing Op reads as "" and fails as invalid_program.
       */
      Stmt statement(CompoundTag tag, int depth) { count(depth); return switch (tag.getString("Op")) {
         case "action" -> action(tag);
         case "wait" -> new Wait(time(tag, true));
         case "if" -> new If(condition(tag.getCompound("Condition"), depth + 1), body(tag, "Then", depth + 1), body(tag, "Else", depth + 1));
         default -> throw new IllegalArgumentException("invalid_program"); }; }
      /**
       * The action's prefix must match the target's link kind: a link of kind alarm accepts
       * alarm_on but not door_open. An unlinked target fails.
       */
      private Action action(CompoundTag tag) { UUID target = id(tag, "Target"); String action = tag.getString("Action"); String kind = this.links.get(target); if (kind == null || !Set.of("door_open", "door_close", "alarm_on",
         "alarm_off", "emitter_on", "emitter_off", "panel_text").contains(action) || !action.startsWith(kind + "_")) throw new IllegalArgumentException("invalid_target");
         String text = "";
         // Text must already equal its sanitized form and fit the panel's limit, so it is stored
         // unchanged.
         if (action.equals("panel_text")) { text = tag.getString("Text"); if (!tag.contains("Text", 8) || text.length() > PanelBlockEntity.MAX_TEXT || !text.equals(PanelBlockEntity.sanitize(text))) throw new IllegalArgumentException("invalid_panel_text"); }
         return new Action(target, action, text); }
      /**
       * And and or need both sides. A missing side reads as an empty compound whose Op is "",
       * which fails as invalid_program.
       */
      Cond condition(CompoundTag tag, int depth) { count(depth); String op = tag.getString("Op"); if (op.equals("and") || op.equals("or")) return new BooleanCondition(op, condition(tag.getCompound("Left"), depth + 1), condition(tag.getCompound("Right"), depth + 1));
         if (op.equals("not")) return new BooleanCondition(op, condition(tag.getCompound("Value"), depth + 1), null);
         if (!op.equals("compare")) throw new IllegalArgumentException("invalid_program"); String getter = tag.getString("Getter"); String test = tag.getString("Test");
         if (getter.equals("zone_presence")) return zonePresence(tag, test);
         if (!Set.of("type", "category", "name", "uuid", "team", "distance", "health", "inventory_item").contains(getter)) throw new IllegalArgumentException("invalid_program");
         // Stored as the parsed id's string, matching the registry keys snapshots use: stone
         // becomes minecraft:stone. Air and unregistered ids are rejected.
         if (getter.equals("inventory_item")) { String item = tag.getString("Item"); ResourceLocation id = item.length() > MAX_ITEM_ID_LENGTH ? null : ResourceLocation.tryParse(item); if (!tag.contains("Item", 8) || id == null || !BuiltInRegistries.ITEM.containsKey(id) || BuiltInRegistries.ITEM.get(id) == Items.AIR) throw new IllegalArgumentException("invalid_inventory_item");
            // Accepts any numeric tag holding a whole number from 0 to 1,000,000; 2.5 fails
            // because rint gives 2.0.
            double number = tag.getDouble("Number"); if (!tag.contains("Number", 99) || !Double.isFinite(number) || number < 0 || number > MAX_INVENTORY_COUNT || number != Math.rint(number) || !Set.of("eq", "ne", "lt", "le", "gt", "ge").contains(test)) throw new IllegalArgumentException("invalid_inventory_count");
            return new Compare(getter, test, id.toString(), number); }
         // Distance and health allow fractions, bounded to plus or minus 1,000,000.
         if (getter.equals("distance") || getter.equals("health")) { double number = tag.getDouble("Number"); if (!tag.contains("Number", 99) || !Double.isFinite(number) || Math.abs(number) > 1_000_000 || !Set.of("eq", "ne", "lt", "le", "gt", "ge").contains(test)) throw new IllegalArgumentException("invalid_program");
            return new Compare(getter, test, "", number); }
         // Text getters allow up to 64 characters with no control characters, and only eq or ne.
         String text = tag.getString("Text"); if (!tag.contains("Text", 8) || text.length() > 64 || text.codePoints().anyMatch(Character::isISOControl) || !Set.of("eq", "ne").contains(test)) throw new IllegalArgumentException("invalid_program"); return new Compare(getter, test, text, 0D); }
      private ZonePresence zonePresence(CompoundTag tag, String test) { if (!Set.of("eq", "ne").contains(test)) throw new IllegalArgumentException("invalid_program");
         String filter = tag.getString("Filter"); String value = tag.getString("Text"); boolean expected = test.equals("ne");
         if (filter.equals("category") && ENTITY_CATEGORIES.contains(value)) return new ZonePresence(filter, value, null, expected);
         // The type id must be registered, and value keeps the string exactly as written.
         if (filter.equals("type") && !value.isEmpty() && value.length() <= MAX_ZONE_TYPE_LENGTH) { ResourceLocation id = ResourceLocation.tryParse(value); if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return new ZonePresence(filter, value, BuiltInRegistries.ENTITY_TYPE.get(id), expected); }
         throw new IllegalArgumentException("invalid_zone_filter"); }
      /**
       * Version must be exactly 1 and there may be at most 16 events. Each event costs one node of
       * the 64-node budget, and its camera must be linked with kind camera.
       */
      Program parse(CompoundTag root) { if (root.getInt("Version") != 1 || !(root.get("Events") instanceof ListTag raw) || !(raw.isEmpty() || raw.getElementType() == 10)) throw new IllegalArgumentException("invalid_program"); if (raw.size() > MAX_EVENTS) throw new IllegalArgumentException("program_limits"); List<Event> events = new ArrayList<>(); for (Tag value : raw) { count(1); CompoundTag tag = (CompoundTag) value; UUID camera = id(tag, "Camera"); if (!"camera".equals(this.links.get(camera))) throw new IllegalArgumentException("invalid_camera");
            if (tag.contains("Trigger") && !tag.contains("Trigger", 8)) throw new IllegalArgumentException("invalid_trigger");
            // Stage bodies are checked first, so one holding an If fails as
            // entity_context_required, while an empty event holding an If fails as
            // empty_actions_only inside body(). Ticks and Unit are allowed only on empty events.
            String trigger = tag.contains("Trigger") ? tag.getString("Trigger") : "entry"; if (!Set.of("entry", "exit", "empty", "stage1", "stage2", "stage3").contains(trigger)) throw new IllegalArgumentException("invalid_trigger"); if (!trigger.equals("empty") && (tag.contains("Ticks") || tag.contains("Unit"))) throw new IllegalArgumentException("invalid_duration"); Duration delay = trigger.equals("empty") ? time(tag, false) : new Duration(0, "seconds", false); if (trigger.startsWith("stage") && tag.get("Body") instanceof ListTag stageBody) for (Tag stageValue : stageBody) { if (!(stageValue instanceof CompoundTag stageTag) || !Set.of("action", "wait").contains(stageTag.getString("Op"))) throw new IllegalArgumentException("entity_context_required"); }
            // Only entry and exit have an entity snapshot, so other triggers are limited to
            // actions and waits.
            boolean entityContext = trigger.equals("entry") || trigger.equals("exit");
            events.add(new Event(camera, trigger, delay, body(tag, "Body", 2, !entityContext))); }
         return new Program(events); }
   }

   public static CompoundTag empty() { CompoundTag tag = new CompoundTag(); tag.putInt("Version", 1); tag.put("Events", new ListTag()); return tag; }

   /** Removes only actions exactly bound to deleted links, leaving structured branches intact. */
   static CompoundTag withoutTargets(CompoundTag program, Set<UUID> removed) {
      CompoundTag copy = program.copy(); boolean changed = false;
      // Starts at depth 2, the depth the parser gives event bodies.
      for (Tag item : copy.getList("Events", 10)) if (item instanceof CompoundTag event) changed |= removeTargets(event.getList("Body", 10), removed, 2);
      // Returns the same instance when nothing was removed.
      return changed ? copy : program;
   }

   private static boolean removeTargets(ListTag body, Set<UUID> removed, int depth) {
      // Stops below MAX_DEPTH, a depth parsed programs never reach.
      if (depth > MAX_DEPTH) return false; boolean changed = false;
      // Walks backwards so removing index i does not shift entries still to visit.
      for (int i = body.size() - 1; i >= 0; i--) { CompoundTag statement = body.getCompound(i); switch (statement.getString("Op")) {
         // If statements stay even when their branches end up empty.
         case "action" -> { if (statement.hasUUID("Target") && removed.contains(statement.getUUID("Target"))) { body.remove(i); changed = true; } }
         case "if" -> { changed |= removeTargets(statement.getList("Then", 10), removed, depth + 1); changed |= removeTargets(statement.getList("Else", 10), removed, depth + 1); }
         default -> {}
      } }
      return changed;
   }

   public static Validation validate(CompoundTag value, List<CameraTerminalEntity.LinkView> links) {
      if (value == null) return new Validation(false, "gui.industrial_facilities.camera.invalid_program", empty());
      // Success returns the re-saved form, not the input, so defaults are dropped.
      try { Program program = compile(value, links); return new Validation(true, "", program.save()); }
      catch (IllegalArgumentException error) { return new Validation(false, "gui.industrial_facilities.camera." + error.getMessage(), empty()); }
   }

   /**
    * A fresh Parser per call keeps node counts separate. Throws IllegalArgumentException on any
    * invalid input.
    */
   public static Program compile(CompoundTag value, List<CameraTerminalEntity.LinkView> links) { return new Parser(links).parse(value); }
   private CameraProgram() {}
}
