/*
 * Runs a block-mounted security camera on the server: it checks which entities are inside a view
 * frustum with a clear line of sight, and it drives a three-stage alert state machine with a
 * motorised head that can track a target. configure validates and stores the settings. tickServer
 * runs once per game tick: it moves the head, counts consecutive occupied or quiet ticks, and
 * records stage transitions. Visibility checks use fieldBounds to narrow the entity query, inCone
 * for the frustum shape, and a chunk-guarded raycast for occlusion. sync and getUpdateTag send
 * both settings and runtime head state to clients, and loadAdditional blends the received head
 * pose over two ticks.
 */
package fr.calvotia.industrialfacilities.security;

import fr.calvotia.industrialfacilities.access.AccessBadges;
import fr.calvotia.industrialfacilities.access.TerminalLinks;
import fr.calvotia.industrialfacilities.block.IndustrialDoorPartBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModSounds;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SecurityCameraEntity extends BlockEntity {
    public static final double MODEL_SCALE = 0.85;
    /**
     * Distance from the block centre along the view direction to the lens point, which is the
     * origin for cone tests, raycasts and bounds.
     */
    public static final double LENS_DISTANCE = 0.391;
    /**
     * Bounds on the sweep period, enforced by configure and by the clamp in loadAdditional;
     * sweepOffsetAt returns no sweep for periods below the minimum.
     */
    public static final int MIN_SWEEP_TICKS = 40;
    public static final int MAX_SWEEP_TICKS = 2400;
    public UUID instanceId = UUID.randomUUID();
    /**
     * Only the player whose UUID matches may configure the camera; while this is null,
     * canConfigure refuses everyone.
     */
    public UUID creator;
    public int range = 16;
    public float yaw;
    public float pitch;
    public boolean sweepEnabled = true;
    public float sweepAngle = 30.0F;
    /**
     * sweepEpoch is the game time at which the sine sweep phase starts, so the offset is zero at
     * that tick.
     */
    public int sweepPeriodTicks = 160; public long sweepEpoch;
    /**
     * Upper limit for alertTicks and resetTicks, and the cap on the occupied and quiet streak
     * counters.
     */
    public static final int MAX_STAGE_TICKS = 72000;
    public boolean stagesEnabled = false;
    public boolean haloEnabled = true;
    public int alertTicks = 60;
    public int resetTicks = 40;
    /**
     * Stage is 1 (idle), 2 (occupied) or 3 (alert); stageRevision increases on every transition or
     * reset and keys the entries in stageTransitions.
     */
    public int stage = 1; public long stageRevision;
    /**
     * Replaced by a new random value on every runtime reset, so a caller can tell that the stage
     * history restarted even if revisions look continuous.
     */
    private UUID stageResetToken = UUID.randomUUID();
    public UUID stageResetToken(){return stageResetToken;}
    public record StageTransition(long revision,int stage){}
    private final Deque<StageTransition>stageTransitions=new ArrayDeque<>();
    /**
     * A value of -1 means no streak is running; otherwise it holds the game time at which the
     * occupied or quiet streak began.
     */
    private long occupiedSince = -1;
    private long quietSince = -1;
    /**
     * The last game time processed by tickServer, used to ignore a second call in the same tick
     * and to notice skipped ticks.
     */
    private long lastStageTick = Long.MIN_VALUE;
    private int occupiedTicks, quietTicks;
    /**
     * Key fields for the fieldBounds cache; the box is rebuilt when any of them differs from the
     * live configuration or block facing.
     */
    private AABB boundsCache; private int boundsRange; private float boundsYaw,boundsPitch,boundsAngle; private boolean boundsSweep, boundsStages; private Direction boundsFacing;
    public int occupiedTicks(){return occupiedTicks;}
    public int quietTicks(){return quietTicks;}

    /**
     * Returns only transitions with a strictly greater revision; for example, after revision 5 it
     * yields revisions 6 and 7 if those exist. The deque holds at most 128 entries, so older ones
     * are gone.
     */
    public List<StageTransition>stageTransitionsAfter(long revision){return stageTransitions.stream().filter(t->t.revision()>revision).toList();}

    public SecurityCameraEntity(BlockPos pos, BlockState state) { super(SecurityContent.CAMERA_TYPE, pos, state); }

    /**
     * Shortcut that turns the sweep off while keeping the stored sweep angle, period and stage
     * settings.
     */
    public AccessBadges.Result configure(ServerPlayer player, int range, float yaw, float pitch) {
        return configure(player, range, yaw, pitch, false, sweepAngle, sweepPeriodTicks);
    }

    public AccessBadges.Result configure(ServerPlayer player, int range, float yaw, float pitch,
            boolean enabled, float angle, int periodTicks) {
        return configure(player, range, yaw, pitch, enabled, angle, periodTicks,
                stagesEnabled, alertTicks, resetTicks, haloEnabled);
    }

    public AccessBadges.Result configure(ServerPlayer player, int range, float yaw, float pitch,
            boolean enabled, float angle, int periodTicks, boolean stagesEnabled, int alertTicks,
            int resetTicks, boolean haloEnabled) {
        // Any unauthorised player or out-of-range value returns a failure before any field
        // changes; NaN and infinities are rejected before the range checks so the comparisons
        // below are meaningful.
        if (!canConfigure(player) || range < 1 || range > 16 || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || yaw < -180 || yaw > 180 || pitch < -80 || pitch > 80 || !Float.isFinite(angle) || angle < 0
                || angle > 90 || periodTicks < MIN_SWEEP_TICKS || periodTicks > MAX_SWEEP_TICKS
                || alertTicks < 1 || alertTicks > MAX_STAGE_TICKS || resetTicks < 0
                || resetTicks > MAX_STAGE_TICKS) {
            return AccessBadges.Result.fail("gui.industrial_facilities.camera.configure_denied");
        }
        // Optical changes restart the sweep phase, and together with stage changes they reset the
        // runtime. A change to haloEnabled alone does neither.
        boolean opticalChanged = this.range != range || this.yaw != yaw || this.pitch != pitch
                || sweepEnabled != enabled || sweepAngle != angle || sweepPeriodTicks != periodTicks;
        boolean stagesChanged = this.stagesEnabled != stagesEnabled || this.alertTicks != alertTicks || this.resetTicks != resetTicks;
        this.range = range;
        this.yaw = yaw;
        this.pitch = pitch;
        this.sweepEnabled = enabled;
        this.sweepAngle = angle;
        this.sweepPeriodTicks = periodTicks;
        // Restarting the epoch makes the sweep offset start from zero at the new settings instead
        // of jumping mid-cycle.
        if (opticalChanged) this.sweepEpoch = level.getGameTime();
        this.stagesEnabled=stagesEnabled; this.alertTicks=alertTicks; this.resetTicks=resetTicks; this.haloEnabled=haloEnabled;
        if (opticalChanged||stagesChanged) {
            // Plays the release sound before resetStageRuntime clears the tracked target, because
            // headMode's own release sound cannot fire once the target is already null.
            if(trackedEntity!=null)cameraSound(IndustrialFacilitiesModSounds.CAMERA_TRACKING_RELEASE.get(),.18F,1F);
            resetStageRuntime();
        }
        sync();
        return AccessBadges.Result.success("gui.industrial_facilities.camera.saved");
    }

    /**
     * Ends both streaks, so occupancy and quiet time are counted again from zero.
     */
    private void clearStreaks(){occupiedSince=-1;quietSince=-1;occupiedTicks=0;quietTicks=0;}
    /**
     * Puts the runtime back at stage 1 with an empty history, a new revision and reset token, and
     * a patrolling head.
     */
    private void resetStageRuntime(){clearStreaks();lastStageTick=Long.MIN_VALUE;stage=1;stageTransitions.clear();stageRevision++;stageResetToken=UUID.randomUUID();resetHead();}
    /**
     * Forces the next syncHead to send, and NaN audio angles stop the first motorAudio call from
     * counting as movement.
     */
    private void resetHead(){headInitialized=false;trackedEntity=null;headMode=PATROL;trackingRevision++;headSyncDirty=true;lastHeadSync=Long.MIN_VALUE;sentPitch=sentYaw=Float.NaN;audioPitch=audioYaw=Float.NaN;nextMotorSound=0L;}
    /**
     * Head modes: PATROL follows the sweep, TRACK turns toward a target, HOLD freezes the head in
     * place, and RETURN eases the head back to the sweep position. The client fields hold the pose
     * being blended from and toward.
     */
    private static final int PATROL=0,TRACK=1,HOLD=2,RETURN=3; private int headMode=PATROL; private UUID trackedEntity; public long trackingRevision; private float headYaw,headPitch; private long lastHeadSync=Long.MIN_VALUE; private float audioYaw=Float.NaN,audioPitch=Float.NaN; private long nextMotorSound; private boolean headInitialized,headSyncDirty; private float sentYaw=Float.NaN,sentPitch=Float.NaN; private boolean clientHeadReceived; private float clientFromYaw,clientFromPitch,clientToYaw,clientToPitch; private long clientBlendStart;
    public boolean trackingActive(){return stagesEnabled&&headMode==TRACK&&trackedEntity!=null;}
    public UUID trackedEntityId(){return trackedEntity;}
    /**
     * Changes state only when the mode or target differs. Gaining a target plays the acquire sound
     * and losing one plays release; switching between two non-null targets plays neither. Each
     * change bumps trackingRevision and marks the head for sync.
     */
    private void headMode(int mode,UUID target){if(headMode!=mode||!Objects.equals(trackedEntity,target)){if(trackedEntity==null&&target!=null)cameraSound(IndustrialFacilitiesModSounds.CAMERA_TRACKING_ACQUIRE.get(),.22F,1F);else if(trackedEntity!=null&&target==null)cameraSound(IndustrialFacilitiesModSounds.CAMERA_TRACKING_RELEASE.get(),.18F,1F);headMode=mode;trackedEntity=target;trackingRevision++;headSyncDirty=true;}}
    private void cameraSound(SoundEvent sound,float volume,float pitch){if(level instanceof ServerLevel server)server.playSound(null,worldPosition,sound,SoundSource.BLOCKS,volume,pitch);}
    /**
     * The head counts as moving if either angle changed by more than 0.025 degrees since the last
     * call. The rotate sound plays only in TRACK and at most once every 5 ticks.
     */
    private void motorAudio(long now,boolean enabled){float effectiveYaw=effectiveYaw(0F),effectivePitch=effectivePitch(0F);boolean moving=Float.isFinite(audioYaw)&&(Math.abs(effectiveYaw-audioYaw)>.025F||Math.abs(effectivePitch-audioPitch)>.025F);audioYaw=effectiveYaw;audioPitch=effectivePitch;if(enabled&&headMode==TRACK&&moving&&now>=nextMotorSound){cameraSound(IndustrialFacilitiesModSounds.CAMERA_ROTATE.get(),.065F,1.08F);nextMotorSound=now+5;}}
    /**
     * Seeds the head at the current sweep position the first time only, so later mode changes
     * start from a defined pose.
     */
    private void initializeHead(){if(!headInitialized){headYaw=yaw+sweepOffset(0F);headPitch=pitch;headInitialized=true;}}
    private void beginReturn(){initializeHead();headMode(RETURN,null);}
    /**
     * Moves value toward desired by at most step degrees; for example, value 0, desired 20, step 8
     * gives 8.
     */
    private static float approach(float value,float desired,float step){return value+Math.clamp(desired-value,-step,step);}
    private static float blend(float a,float b,double p){return(float)(a+(b-a)*p);}
    /**
     * Returns the angle equivalent to angle (mod 360) that is closest to reference. For example,
     * angle 170 with reference -170 gives a delta of 340, wrapped to -20, so the result is -190.
     */
    private static float angleNear(float angle,float reference){float delta=(angle-reference)%360F;if(delta>=180F)delta-=360F;if(delta<-180F)delta+=360F;return reference+delta;}
    /**
     * In RETURN the head chases the moving sweep target at 8 degrees of yaw and 6 of pitch per
     * tick, and it switches to PATROL once both are within 1e-3. PATROL then snaps exactly to the
     * sweep.
     */
    private void patrolHead(){if(headMode==RETURN){float goalYaw=yaw+sweepOffset(0F);headYaw=approach(headYaw,goalYaw,8F);headPitch=approach(headPitch,pitch,6F);if(Math.abs(headYaw-goalYaw)<1e-3&&Math.abs(headPitch-pitch)<1e-3)headMode(PATROL,null);}if(headMode==PATROL){headYaw=yaw+sweepOffset(0F);headPitch=pitch;}}
    /**
     * Sends when a change is pending, or while turning (TRACK or RETURN) at most every 2 ticks
     * when the pose differs from the last sent pose by more than 1e-3 degrees.
     */
    private void syncHead(long now){if(headSyncDirty||((headMode==TRACK||headMode==RETURN)&&now-lastHeadSync>=2&&(Math.abs(headYaw-sentYaw)>1e-3||Math.abs(headPitch-sentPitch)>1e-3)))sync();}
    /**
     * Entering stage 1 starts the head's return to patrol. The history is trimmed to the newest
     * 128 entries and every real transition is synced.
     */
    private void transition(int next){if(stage==next)return;stage=next;stageRevision++;if(next==1)beginReturn();stageTransitions.addLast(new StageTransition(stageRevision,next));while(stageTransitions.size()>128)stageTransitions.removeFirst();sync();}

    /**
     * Streaks are cleared after a gap of more than one tick, so alert and reset timing only counts
     * consecutive ticks. With stages off the camera just patrols and is forced to stage 1. If any
     * chunk under the field is not ready, the head holds and streaks are dropped. Otherwise the
     * head moves before the occupancy check, so visibleEntities uses this tick's head direction.
     */
    public void tickServer(){if(!(level instanceof ServerLevel server)||isRemoved())return;long now=server.getGameTime();if(lastStageTick==now)return;if(lastStageTick!=Long.MIN_VALUE&&now!=lastStageTick+1)clearStreaks();lastStageTick=now;initializeHead();if(!stagesEnabled){clearStreaks();headMode(PATROL,null);patrolHead();if(stage!=1){stage=1;stageTransitions.clear();stageRevision++;sync();}syncHead(now);motorAudio(now,true);return;}if(!fieldLoaded()){clearStreaks();headMode(HOLD,null);syncHead(now);motorAudio(now,false);return;}updateHead(server);updateStage(!visibleEntities().isEmpty(),now);syncHead(now);motorAudio(now,true);}

    /**
     * In stage 1 the head is steered back toward patrol; findTrackingTarget returns null there. In
     * stages 2 and 3 a target makes the head turn toward the clamped aim, and no target freezes
     * the head in HOLD.
     */
    private void updateHead(ServerLevel server){if(stage==1){if(headMode!=PATROL&&headMode!=RETURN)beginReturn();patrolHead();}Entity target=findTrackingTarget(server);if(target!=null){Aim aim=aim(target.getBoundingBox().getCenter());headMode(TRACK,target.getUUID());headYaw=approach(headYaw,aim.yaw,8F);headPitch=approach(headPitch,aim.pitch,6F);}else if(stage>=2)headMode(HOLD,null);}

    /**
     * Keeps the previous target while it is still valid; otherwise it picks the valid visible
     * entity closest to the block centre by squared distance, with ties broken by UUID so the
     * choice is stable.
     */
    private Entity findTrackingTarget(ServerLevel server){Entity target=null;if(stage>=2&&trackedEntity!=null){Entity previousTarget=server.getEntity(trackedEntity);if(validTracked(server,previousTarget))target=previousTarget;}if(target==null&&stage>=2){List<Entity>candidates=visibleEntities();target=candidates.stream().filter(e->validTracked(server,e)).min(Comparator.<Entity>comparingDouble(e->e.position().distanceToSqr(worldPosition.getCenter())).thenComparing(Entity::getUUID)).orElse(null);}return target;}

    /**
     * With alertTicks 60, the first occupied tick at t=100 moves stage 1 to 2 at once, and at
     * t=160 occupiedTicks reaches 60 and the stage becomes 3. With resetTicks 40, quiet ticks
     * starting at t=200 return the stage to 1 at t=240. A resetTicks of 0 resets on the first
     * quiet tick.
     */
    private void updateStage(boolean occupied,long now){if(occupied){quietSince=-1;quietTicks=0;if(occupiedSince<0)occupiedSince=now;occupiedTicks=(int)Math.min(MAX_STAGE_TICKS,now-occupiedSince);if(stage==1)transition(2);else if(stage==2&&occupiedTicks>=alertTicks)transition(3);}else{occupiedSince=-1;occupiedTicks=0;if(quietSince<0)quietSince=now;quietTicks=(int)Math.min(MAX_STAGE_TICKS,now-quietSince);if(stage!=1&&quietTicks>=resetTicks)transition(1);}}
    private record Aim(float yaw,float pitch){}
    /**
     * Yaw is the signed horizontal angle from the block facing to the target; when facing north, a
     * target due east gives atan2(1,0) = 90 degrees. A target straight above or below keeps the
     * current head yaw. The offset from the base yaw is wrapped to [-180,180) and limited to plus
     * or minus sweepAngle. Pitch is positive downward and stays within 30 degrees of the base
     * pitch and within plus or minus 80.
     */
    private Aim aim(Vec3 target){Vec3 delta=target.subtract(worldPosition.getCenter());Direction facing=getBlockState().getValue(SecurityCameraBlock.FACING);double desired=delta.x*delta.x+delta.z*delta.z<1e-10?headYaw:Math.toDegrees(Math.atan2(facing.getStepX()*delta.z-facing.getStepZ()*delta.x,facing.getStepX()*delta.x+facing.getStepZ()*delta.z));double offset=(desired-yaw)%360;if(offset>=180)offset-=360;if(offset<-180)offset+=360;float clampedYaw=(float)(yaw+Math.clamp(offset,-sweepAngle,sweepAngle));float aimPitch=(float)-Math.toDegrees(Math.atan2(delta.y,Math.sqrt(delta.x*delta.x+delta.z*delta.z)));return new Aim(clampedYaw,Math.clamp(aimPitch,Math.max(-80F,pitch-30F),Math.min(80F,pitch+30F)));}
    /**
     * Besides liveness, loaded-chunk and ticking checks at the entity's block, the line of sight
     * is tested from where the lens would sit once aimed at the entity, not from the current head
     * pose. Either the box centre or the eyes may be clear.
     */
    private boolean validTracked(ServerLevel server,Entity entity){if(entity==null||entity.level()!=server||!entity.isAlive()||entity.isRemoved()||entity.isSpectator()||concealedByInvisibility(entity))return false;BlockPos pos=entity.blockPosition();if(!TerminalLinks.loaded(server,pos)||!server.areEntitiesLoaded(ChunkPos.asLong(pos.getX()>>4,pos.getZ()>>4))||!server.isPositionEntityTicking(pos))return false;Aim aim=aim(entity.getBoundingBox().getCenter());Vec3 forward=directionAt(aim.yaw,aim.pitch);Vec3 origin=worldPosition.getCenter().add(forward.scale(LENS_DISTANCE));return clearAt(server,entity,entity.getBoundingBox().getCenter(),origin,forward)||clearAt(server,entity,entity.getEyePosition(),origin,forward);}

    /**
     * On the server, runtime state always starts fresh after loading, at stage 1 with the head
     * patrolling.
     */
    @Override public void onLoad(){super.onLoad();if(level!=null&&!level.isClientSide)resetStageRuntime();}
    public boolean canConfigure(ServerPlayer player) {
        // Requires the stored creator, a living player in the same level, within 8 blocks (64 is
        // the squared distance) of the block centre.
        return creator != null && creator.equals(player.getUUID()) && player.isAlive()
                && level == player.level() && player.distanceToSqr(worldPosition.getCenter()) <= 64
                && !isRemoved();
    }
    public static float sweepOffsetAt(double tick, boolean enabled, float angle, int periodTicks) {
        // A disabled sweep, an invalid angle or a too-short period gives a zero offset; for
        // example, period 160, angle 30 and tick 40 give sin(pi/2) * 30 = 30.
        if (!enabled || !Float.isFinite(angle) || angle <= 0 || periodTicks < MIN_SWEEP_TICKS) return 0F;
        return (float)(Math.sin(tick * Math.PI * 2D / periodTicks) * Math.min(90F, angle));
    }
    public float sweepOffset(float partialTick) {
        // Time is measured from sweepEpoch, so server and client compute the same phase from the
        // same stored epoch; with no level, time 0 is used.
        return sweepOffsetAt(((double)(level == null ? 0L : level.getGameTime()) + partialTick) - sweepEpoch,
                sweepEnabled, sweepAngle, sweepPeriodTicks);
    }
    /**
     * Blend fraction over 2 ticks from the last received head pose; one tick later it is 0.5, and
     * it is clamped to the range 0 to 1.
     */
    private double clientBlend(float partialTick){return Math.clamp(((double)(level==null?0L:level.getGameTime())+partialTick-clientBlendStart)/2D,0D,1D);}
    /**
     * On a client that received head state, the yaw blends from the previous visual pose toward
     * the received head yaw, or toward the local sweep while patrolling. The server uses headYaw
     * only with stages on, outside PATROL, and once the head is seeded.
     */
    public float effectiveYaw(float partialTick){float source=yaw+sweepOffset(partialTick);if(level!=null&&level.isClientSide&&clientHeadReceived)return blend(clientFromYaw,stagesEnabled&&headMode!=PATROL?clientToYaw:source,clientBlend(partialTick));return stagesEnabled&&headMode!=PATROL?(headInitialized?headYaw:source):source;}
    public float effectivePitch(float partialTick){if(level!=null&&level.isClientSide&&clientHeadReceived)return blend(clientFromPitch,stagesEnabled&&headMode!=PATROL?clientToPitch:pitch,clientBlend(partialTick));return stagesEnabled&&headMode!=PATROL?(headInitialized?headPitch:pitch):pitch;}
    public Vec3 direction() { return direction(0F); }
    public Vec3 direction(float partialTick) { return directionAt(effectiveYaw(partialTick), effectivePitch(partialTick)); }
    private Vec3 directionAt(float actualYaw){return directionAt(actualYaw,pitch);}
    /**
     * Rotates the facing's horizontal unit vector by the yaw, then tilts it by the pitch, with
     * positive pitch pointing down. The ±80 pitch limit keeps the vector off vertical, so the
     * cross products that use it stay non-zero.
     */
    private Vec3 directionAt(float actualYaw,float actualPitch){Direction facing=getBlockState().getValue(SecurityCameraBlock.FACING);double a=Math.toRadians(actualYaw),p=Math.toRadians(actualPitch),x=facing.getStepX(),z=facing.getStepZ();return new Vec3((x*Math.cos(a)-z*Math.sin(a))*Math.cos(p),-Math.sin(p),(x*Math.sin(a)+z*Math.cos(a))*Math.cos(p)).normalize();}
    public Vec3 lens() { return lens(0F); }
    public Vec3 lens(float partialTick) { return Vec3.atCenterOf(worldPosition).add(direction(partialTick).scale(LENS_DISTANCE)); }
    /**
     * Sweep phase is not part of the cache key because computeBounds covers the whole sweep range.
     */
    public AABB fieldBounds() {
        Direction facing = getBlockState().getValue(SecurityCameraBlock.FACING);
        if (boundsCache != null && boundsRange == range && boundsYaw == yaw && boundsPitch == pitch
                && boundsAngle == sweepAngle && boundsSweep == sweepEnabled && boundsFacing == facing
                && boundsStages == stagesEnabled) return boundsCache;
        boundsCache = computeBounds(); boundsRange = range; boundsYaw = yaw; boundsPitch = pitch; boundsAngle = sweepAngle; boundsSweep = sweepEnabled; boundsFacing = facing; boundsStages=stagesEnabled; return boundsCache;
    }
    private AABB computeBounds() {
        if (stagesEnabled) {
            // The farthest frustum corner lies range forward, range sideways and range * tan30
            // upward, so its distance is range * sqrt(1 + 1 + 1/3) = range * sqrt(7/3). A cube of
            // that radius covers every head orientation.
            double r = (range + LENS_DISTANCE) * Math.sqrt(7D / 3D);
            return new AABB(worldPosition.getCenter(), worldPosition.getCenter()).inflate(r + .01);
        }
        if (!sweepEnabled || sweepAngle <= 0F) return boundsAt(yaw);
        // Union of the frustum boxes at the sweep limits and at every yaw where a corner coordinate peaks
        double lo = Math.toRadians(yaw - sweepAngle), hi = Math.toRadians(yaw + sweepAngle), p = Math.toRadians(pitch); Direction f = getBlockState().getValue(SecurityCameraBlock.FACING); double x = f.getStepX(), z = f.getStepZ(); Set<Double> angles = new TreeSet<>(); angles.add(lo); angles.add(hi);
        // For each far corner, its horizontal coordinates as the yaw varies have the form A cos +
        // B sin, and they peak at atan2(B, A) + k * pi. These yaws are added when they fall inside
        // the sweep range.
        for (int h : new int[] { -1, 1 }) for (int v : new int[] { -1, 1 }) { double a = (LENS_DISTANCE + range) * Math.cos(p) + v * range * Math.tan(Math.toRadians(30)) * Math.sin(p), b = h * range; addExtrema(angles, lo, hi, a * x - b * z, -a * z - b * x); addExtrema(angles, lo, hi, a * z + b * x, a * x - b * z); }
        // The same is done for the lens point, then the boxes at all candidate yaws are merged
        // with minmax.
        addExtrema(angles, lo, hi, x, -z); addExtrema(angles, lo, hi, z, x); AABB box = null; for (double a : angles) { AABB next = boundsAt((float) Math.toDegrees(a)); box = box == null ? next : box.minmax(next); } return box;
    }
    private static void addExtrema(Set<Double> angles, double lo, double hi, double cos, double sin) {
        // With k from -3 to 3 the candidates span plus or minus 3 pi around phi, which covers the
        // full range that yaw ± sweepAngle can reach.
        double phi = Math.atan2(sin, cos); for (int k = -3; k <= 3; k++) { double a = phi + k * Math.PI; if (a >= lo && a <= hi) angles.add(a); }
    }
    private AABB boundsAt(float actualYaw) {
        // Uses the configured pitch. The frustum is the convex hull of the lens point and four far
        // corners, so the box around these five points contains it.
        Vec3 forward=directionAt(actualYaw), origin=Vec3.atCenterOf(worldPosition).add(forward.scale(LENS_DISTANCE)), right=forward.cross(new Vec3(0,1,0)).normalize(), up=right.cross(forward).normalize();
        double minX=origin.x,minY=origin.y,minZ=origin.z,maxX=origin.x,maxY=origin.y,maxZ=origin.z; for(int h:new int[]{-1,1})for(int v:new int[]{-1,1}){Vec3 p=origin.add(forward.scale(range)).add(right.scale(h*range)).add(up.scale(v*range*Math.tan(Math.toRadians(30))));minX=Math.min(minX,p.x);minY=Math.min(minY,p.y);minZ=Math.min(minZ,p.z);maxX=Math.max(maxX,p.x);maxY=Math.max(maxY,p.y);maxZ=Math.max(maxZ,p.z);} return new AABB(minX,minY,minZ,maxX,maxY,maxZ).inflate(.01);
    }

    public boolean fieldLoaded() {
        if (!(level instanceof ServerLevel server)) return false;
        // Converts the box corners to chunk coordinates; floor before the shift keeps negative
        // coordinates in the correct chunk.
        AABB box = fieldBounds(); int x1 = (int)Math.floor(box.minX) >> 4, x2 = (int)Math.floor(box.maxX) >> 4, z1 = (int)Math.floor(box.minZ) >> 4, z2 = (int)Math.floor(box.maxZ) >> 4;
        // Every chunk column under the box must be present, have entities loaded and be
        // entity-ticking at its corner, sampled at the camera's Y; the first failure returns
        // false.
        for (int x=x1;x<=x2;x++) for (int z=z1;z<=z2;z++) { BlockPos sample=new BlockPos(x*16,worldPosition.getY(),z*16); if (server.getChunkSource().getChunkNow(x,z)==null||!server.areEntitiesLoaded(ChunkPos.asLong(x,z))||!server.isPositionEntityTicking(sample)) return false; }
        return true;
    }
    public boolean inField(Vec3 point) { return inCone(point, lens(), direction()); }
    /**
     * Depth along forward must lie in (0, range]. The sideways offset may be up to the depth (45
     * degrees) and the vertical offset up to depth * tan30 (30 degrees); at depth 10 that is 10
     * sideways and about 5.77 vertically.
     */
    private boolean inCone(Vec3 point, Vec3 origin, Vec3 forward) {
        Vec3 delta = point.subtract(origin);
        double distance = delta.dot(forward);
        if (distance <= 0 || distance > range) return false;
        Vec3 right = forward.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(forward).normalize();
        return Math.abs(delta.dot(right)) <= distance
                && Math.abs(delta.dot(up)) <= distance * Math.tan(Math.toRadians(30));
    }

    public boolean sees(Entity entity) {
        // Reports what the camera sees in its current pose; validTracked checks an aimed pose
        // instead.
        if (!(level instanceof ServerLevel server) || !entity.isAlive() || entity.isSpectator()
                || concealedByInvisibility(entity)) return false;
        Vec3 center = entity.getBoundingBox().getCenter(), eyes = entity.getEyePosition();
        return clear(server, entity, center) || clear(server, entity, eyes);
    }

    private static boolean concealedByInvisibility(Entity entity) {
        // Invisibility conceals an entity only when every stack returned by getAllSlots is empty;
        // any held or worn item keeps it visible.
        if (!(entity instanceof LivingEntity living) || !living.hasEffect(MobEffects.INVISIBILITY)) return false;
        for (ItemStack equipment : living.getAllSlots()) if (!equipment.isEmpty()) return false;
        return true;
    }

    private boolean clear(ServerLevel server, Entity entity, Vec3 target) {
        return clearAt(server, entity, target, lens(), direction());
    }

    private boolean clearAt(ServerLevel server, Entity entity, Vec3 target, Vec3 origin, Vec3 forward) {
        if (!inCone(target, origin, forward)) return false;
        // Samples the ray every half block; a 5.3-block ray gives 11 segments and 12 points. Any
        // sample in an unloaded chunk fails the check before clip runs.
        Vec3 ray = target.subtract(origin); int samples = (int) Math.ceil(ray.length() * 2);
        for (int i=0;i<=samples;i++) if (!server.hasChunkAt(BlockPos.containing(origin.add(ray.scale(samples==0?0:i/(double)samples))))) return false;
        return server.clip(new ClipContext(origin, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity) {
            @Override public VoxelShape getBlockShape(BlockState state, BlockGetter getter, BlockPos pos) {
                // Ignores the camera's own block so the lens is not occluded by it, and treats
                // door parts whose owner terminal is not loaded as full blocks. Fluids never block
                // the view.
                if (pos.equals(SecurityCameraEntity.this.worldPosition)) return Shapes.empty();
                if (state.getBlock() instanceof IndustrialDoorPartBlock
                        && getter.getBlockEntity(pos) instanceof IndustrialDoorEntity part
                        && part.owner != null && !TerminalLinks.loaded(server, part.owner)) return Shapes.block();
                return super.getBlockShape(state, getter, pos);
            }
        }).getType() == HitResult.Type.MISS;
    }

    public List<Entity> visibleEntities() {
        if (!(level instanceof ServerLevel server)) return List.of();
        // The box query narrows the candidates and sees applies the exact cone and occlusion
        // tests; on the client the list is always empty.
        return server.getEntities((Entity) null, fieldBounds(), this::sees);
    }

    /**
     * Records the sent pose and time that syncHead compares against; flag 3 makes the block update
     * reach clients.
     */
    public void sync() { setChanged(); if (level != null) { lastHeadSync=level.getGameTime(); sentYaw=effectiveYaw(0F); sentPitch=effectivePitch(0F); headSyncDirty=false; level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3); } }

    /**
     * Only configuration is written here; stage and head state go to clients through getUpdateTag
     * and are rebuilt on the server after loading.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) { super.saveAdditional(tag, lookup); if (creator != null) tag.putUUID("Creator", creator); tag.putUUID("InstanceId", instanceId); tag.putInt("Range", range); tag.putFloat("Yaw", yaw); tag.putFloat("Pitch", pitch); tag.putBoolean("SweepEnabled", sweepEnabled); tag.putFloat("SweepAngle", sweepAngle); tag.putInt("SweepPeriod", sweepPeriodTicks); tag.putLong("SweepEpoch", sweepEpoch);
        tag.putBoolean("StagesEnabled",stagesEnabled); tag.putInt("AlertTicks",alertTicks); tag.putInt("ResetTicks",resetTicks); tag.putBoolean("HaloEnabled",haloEnabled); }

    /**
     * The visual pose is captured before fields are overwritten so the client can blend from it.
     * Missing or non-finite values fall back to defaults and are clamped to the same ranges
     * configure enforces.
     */
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) { float oldVisualYaw=effectiveYaw(0F),oldVisualPitch=effectivePitch(0F); boolean oldHead=clientHeadReceived;super.loadAdditional(tag, lookup); creator = tag.hasUUID("Creator") ? tag.getUUID("Creator") : null; instanceId = tag.hasUUID("InstanceId") ? tag.getUUID("InstanceId") : UUID.randomUUID();
        range = tag.contains("Range") ? Math.clamp(tag.getInt("Range"), 1, 16) : 16; yaw = Float.isFinite(tag.getFloat("Yaw")) ? Math.clamp(tag.getFloat("Yaw"), -180F, 180F) : 0F; pitch = Float.isFinite(tag.getFloat("Pitch")) ? Math.clamp(tag.getFloat("Pitch"), -80F, 80F) : 0F; sweepEnabled = !tag.contains("SweepEnabled") || tag.getBoolean("SweepEnabled"); sweepAngle = !tag.contains("SweepAngle") ? 30F : Float.isFinite(tag.getFloat("SweepAngle")) ? Math.clamp(tag.getFloat("SweepAngle"), 0F, 90F) : 30F; sweepPeriodTicks = tag.contains("SweepPeriod") ? Math.clamp(tag.getInt("SweepPeriod"), MIN_SWEEP_TICKS, MAX_SWEEP_TICKS) : 160; sweepEpoch = tag.getLong("SweepEpoch"); stagesEnabled=tag.getBoolean("StagesEnabled"); haloEnabled=!tag.contains("HaloEnabled")||tag.getBoolean("HaloEnabled"); alertTicks=tag.contains("AlertTicks")?Math.clamp(tag.getInt("AlertTicks"),1,MAX_STAGE_TICKS):60; resetTicks=tag.contains("ResetTicks")?Math.clamp(tag.getInt("ResetTicks"),0,MAX_STAGE_TICKS):40; resetStageRuntime(); if(tag.contains("Stage")){stage=Math.clamp(tag.getInt("Stage"),1,3);stageRevision=tag.getLong("StageRevision");}
        // Head state arrives only in update tags. The received yaw is turned into its equivalent
        // nearest the old visual yaw so the blend takes the short way round. Without it,
        // clientHeadReceived is cleared and the pose comes from local state.
        if(tag.contains("TrackingYaw")&&Float.isFinite(tag.getFloat("TrackingYaw"))&&Float.isFinite(tag.getFloat("TrackingPitch"))){headMode=Math.clamp(tag.getInt("TrackingMode"),0,3);headYaw=Math.clamp(tag.getFloat("TrackingYaw"),yaw-sweepAngle,yaw+sweepAngle);headPitch=Math.clamp(tag.getFloat("TrackingPitch"),Math.max(-80F,pitch-30F),Math.min(80F,pitch+30F));headInitialized=true;trackedEntity=tag.hasUUID("TrackingTarget")?tag.getUUID("TrackingTarget"):null;trackingRevision=tag.getLong("TrackingRevision");clientFromYaw=oldHead?angleNear(oldVisualYaw,headYaw):headYaw;clientFromPitch=oldHead?oldVisualPitch:headPitch;clientToYaw=headYaw;clientToPitch=headPitch;clientBlendStart=level==null?0:level.getGameTime();clientHeadReceived=true;}else clientHeadReceived=false; }
    /**
     * Adds the runtime stage and head pose to the saved configuration; the pose sent is the
     * effective one, which is the sweep position while patrolling.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { CompoundTag tag = saveWithoutMetadata(lookup); tag.putInt("Stage",stage); tag.putLong("StageRevision",stageRevision); tag.putFloat("TrackingYaw",effectiveYaw(0F)); tag.putFloat("TrackingPitch",effectivePitch(0F)); tag.putInt("TrackingMode",headMode); if(trackedEntity!=null)tag.putUUID("TrackingTarget",trackedEntity); tag.putLong("TrackingRevision",trackingRevision); tag.putLong("TrackingTick",level==null?0:level.getGameTime()); return tag; }
    /**
     * The packet carries getUpdateTag, which the client applies through loadAdditional.
     */
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
