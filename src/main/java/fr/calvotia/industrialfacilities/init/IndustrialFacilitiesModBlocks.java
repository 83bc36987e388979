/*
 * Declares each block the mod registers as a deferred entry in a single NeoForge block register
 * for the namespace "industrial_facilities". Each static field pairs a lowercase registry path
 * with a block constructor reference. The register stores these factories and only calls them when
 * NeoForge fires the block registry event; after that, each DeferredBlock resolves to its live
 * Block instance. The register has to be attached to the mod event bus during mod construction for
 * any of these entries to exist, and no field can be read through get() before that event has run.
 * The constants give other code a typed handle to each block without looking it up by id.
 */
package fr.calvotia.industrialfacilities.init;

import fr.calvotia.industrialfacilities.block.AirlockControllerBlock;
import fr.calvotia.industrialfacilities.block.AirlockFrameBlock;
import fr.calvotia.industrialfacilities.block.AirlockSealBlock;
import fr.calvotia.industrialfacilities.block.AlarmBlock;
import fr.calvotia.industrialfacilities.block.AsphyxiaSignBlock;
import fr.calvotia.industrialfacilities.block.BiohazardSignBlock;
import fr.calvotia.industrialfacilities.block.ColdSignBlock;
import fr.calvotia.industrialfacilities.block.DeadSignBlock;
import fr.calvotia.industrialfacilities.block.DownSignBlock;
import fr.calvotia.industrialfacilities.block.ElevatorSignBlock;
import fr.calvotia.industrialfacilities.block.EmergencyExitSignLeftBlock;
import fr.calvotia.industrialfacilities.block.EmergencyExitSignRightBlock;
import fr.calvotia.industrialfacilities.block.EmptySignBlock;
import fr.calvotia.industrialfacilities.block.EnergyBarrierBaseBlock;
import fr.calvotia.industrialfacilities.block.EnergyBarrierFieldBlock;
import fr.calvotia.industrialfacilities.block.EnergyBarrierPillarBlock;
import fr.calvotia.industrialfacilities.block.ExplosionSignBlock;
import fr.calvotia.industrialfacilities.block.ExtinguisherPlacedBlock;
import fr.calvotia.industrialfacilities.block.ExtinguisherSignBlock;
import fr.calvotia.industrialfacilities.block.FabricatorBlock;
import fr.calvotia.industrialfacilities.block.FallingSignBlock;
import fr.calvotia.industrialfacilities.block.FireSignBlock;
import fr.calvotia.industrialfacilities.block.ForbiddenSignBlock;
import fr.calvotia.industrialfacilities.block.FrequencyEncoderBlock;
import fr.calvotia.industrialfacilities.block.IndustrialBarrierDarkGrayBlock;
import fr.calvotia.industrialfacilities.block.IndustrialBarrierWhiteBlock;
import fr.calvotia.industrialfacilities.block.IndustrialBarrierYellowBlock;
import fr.calvotia.industrialfacilities.block.IndustrialBarrierYellowHazardBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorBlastControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorBlastFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorDarkControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorDarkFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorFireControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorFireFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorGlassControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorGlassFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorIrisControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorIrisFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorJawControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorJawFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorMeshControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorMeshFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorPartBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorRadiationControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorRadiationFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorRestrictedControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorRestrictedFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorRustyControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorRustyFrameBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorSafeControllerBlock;
import fr.calvotia.industrialfacilities.block.IndustrialDoorSafeFrameBlock;
import fr.calvotia.industrialfacilities.block.InformationSignBlock;
import fr.calvotia.industrialfacilities.block.KeypassManagerBlock;
import fr.calvotia.industrialfacilities.block.KeypassReaderBlock;
import fr.calvotia.industrialfacilities.block.LaserSignBlock;
import fr.calvotia.industrialfacilities.block.LeftSignBlock;
import fr.calvotia.industrialfacilities.block.LuminousPanelBlock;
import fr.calvotia.industrialfacilities.block.LuminousPanelSurfaceBlock;
import fr.calvotia.industrialfacilities.block.LuminousPanelThinBlock;
import fr.calvotia.industrialfacilities.block.MedicSignBlock;
import fr.calvotia.industrialfacilities.block.MonsterSignBlock;
import fr.calvotia.industrialfacilities.block.RadioactiveSignBlock;
import fr.calvotia.industrialfacilities.block.RightSignBlock;
import fr.calvotia.industrialfacilities.block.RoadArrowBlock;
import fr.calvotia.industrialfacilities.block.RoadArrowRedBlock;
import fr.calvotia.industrialfacilities.block.RoadArrowWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadAsphaltBlock;
import fr.calvotia.industrialfacilities.block.RoadAuthorizedPersonnelOnlyBlock;
import fr.calvotia.industrialfacilities.block.RoadAuthorizedPersonnelOnlyRedBlock;
import fr.calvotia.industrialfacilities.block.RoadAuthorizedPersonnelOnlyWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadBeveledCornerBlock;
import fr.calvotia.industrialfacilities.block.RoadBeveledCornerRedBlock;
import fr.calvotia.industrialfacilities.block.RoadBeveledCornerWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadChevronBlock;
import fr.calvotia.industrialfacilities.block.RoadChevronRedBlock;
import fr.calvotia.industrialfacilities.block.RoadChevronWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadConcreteBlock;
import fr.calvotia.industrialfacilities.block.RoadConcreteLightGrayBlock;
import fr.calvotia.industrialfacilities.block.RoadCornerBlock;
import fr.calvotia.industrialfacilities.block.RoadCornerRedBlock;
import fr.calvotia.industrialfacilities.block.RoadCornerWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadCrossBlock;
import fr.calvotia.industrialfacilities.block.RoadCrossRedBlock;
import fr.calvotia.industrialfacilities.block.RoadCrossWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadDashedBlock;
import fr.calvotia.industrialfacilities.block.RoadDashedRedBlock;
import fr.calvotia.industrialfacilities.block.RoadDashedWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadDiagonalBlock;
import fr.calvotia.industrialfacilities.block.RoadDiagonalRedBlock;
import fr.calvotia.industrialfacilities.block.RoadDiagonalTransitionBlock;
import fr.calvotia.industrialfacilities.block.RoadDiagonalTransitionMirrorBlock;
import fr.calvotia.industrialfacilities.block.RoadDiagonalTransitionMirrorRedBlock;
import fr.calvotia.industrialfacilities.block.RoadDiagonalTransitionMirrorWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadDiagonalTransitionRedBlock;
import fr.calvotia.industrialfacilities.block.RoadDiagonalTransitionWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadDiagonalWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadDoubleLineBlock;
import fr.calvotia.industrialfacilities.block.RoadDoubleLineRedBlock;
import fr.calvotia.industrialfacilities.block.RoadDoubleLineWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadHazardBlock;
import fr.calvotia.industrialfacilities.block.RoadHazardRedBlock;
import fr.calvotia.industrialfacilities.block.RoadHazardWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadJunctionBlock;
import fr.calvotia.industrialfacilities.block.RoadJunctionRedBlock;
import fr.calvotia.industrialfacilities.block.RoadJunctionWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadKeepClearBlock;
import fr.calvotia.industrialfacilities.block.RoadKeepClearRedBlock;
import fr.calvotia.industrialfacilities.block.RoadKeepClearWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadLineBlock;
import fr.calvotia.industrialfacilities.block.RoadLineRedBlock;
import fr.calvotia.industrialfacilities.block.RoadLineWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadRestrictedAreaBlock;
import fr.calvotia.industrialfacilities.block.RoadRestrictedAreaRedBlock;
import fr.calvotia.industrialfacilities.block.RoadRestrictedAreaWhiteBlock;
import fr.calvotia.industrialfacilities.block.RoadRestrictedBlock;
import fr.calvotia.industrialfacilities.block.RoadRestrictedRedBlock;
import fr.calvotia.industrialfacilities.block.RoadRestrictedWhiteBlock;
import fr.calvotia.industrialfacilities.block.StairsSignBlock;
import fr.calvotia.industrialfacilities.block.StopSignBlock;
import fr.calvotia.industrialfacilities.block.StorageSignBlock;
import fr.calvotia.industrialfacilities.block.SupervisionDisplayBlock;
import fr.calvotia.industrialfacilities.block.TerminalBadgeBankBlock;
import fr.calvotia.industrialfacilities.block.TerminalButtonBlock;
import fr.calvotia.industrialfacilities.block.TerminalEncoderBlock;
import fr.calvotia.industrialfacilities.block.TerminalLockdownBlock;
import fr.calvotia.industrialfacilities.block.TerminalReaderBlock;
import fr.calvotia.industrialfacilities.block.UpSignBlock;
import fr.calvotia.industrialfacilities.block.WarningSignBlock;
import fr.calvotia.industrialfacilities.security.CameraTerminalBlock;
import fr.calvotia.industrialfacilities.security.SecurityCameraBlock;
import fr.calvotia.industrialfacilities.security.SignalEmitterBlock;
import fr.calvotia.industrialfacilities.supervision.SupervisionConsoleBlock;

import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static state. Loading the class runs every register call below, top to bottom, which
 * queues a factory for each entry without building any block. All fields are static and final, so
 * the set of registered blocks is fixed once the class has been initialised.
 */
public class IndustrialFacilitiesModBlocks {
	/**
	 * Every entry below is created through this register, so it must stay the first field. Static
	 * initialisers run in textual order, and a field declared above it would see REGISTRY as null
	 * and make class initialisation fail. The string is the namespace placed before every path, so
	 * "alarm" becomes the id industrial_facilities:alarm. Saved worlds, data packs and asset files
	 * use that id to find the block.
	 */
	public static final DeferredRegister.Blocks REGISTRY = DeferredRegister.createBlocks("industrial_facilities");
	/**
	 * Each register call takes a lowercase path that must be unique within this register;
	 * DeferredRegister rejects a second registration of the same path with an exception while the
	 * class loads. The constructor reference is stored, not called, so the block object is only
	 * made later, during the registry event. Changing a path string changes the stored id, and
	 * blocks already saved in a world under the old id no longer map to this entry.
	 */
	public static final DeferredBlock<Block> EXTINGUISHER_PLACED = REGISTRY.register("extinguisher_placed", ExtinguisherPlacedBlock::new);
	/**
	 * The right and left exit signs are two separate entries with their own ids and classes. Code
	 * that needs to recognise any emergency exit sign has to test both constants.
	 */
	public static final DeferredBlock<Block> EMERGENCY_EXIT_SIGN_RIGHT = REGISTRY.register("emergency_exit_sign_right", EmergencyExitSignRightBlock::new);
	/**
	 * Fields are typed DeferredBlock<Block>, not the concrete class, so get() returns a plain
	 * Block. Callers must cast to reach methods defined only on a subclass such as
	 * EmergencyExitSignLeftBlock.
	 */
	public static final DeferredBlock<Block> EMERGENCY_EXIT_SIGN_LEFT = REGISTRY.register("emergency_exit_sign_left", EmergencyExitSignLeftBlock::new);
	/**
	 * The airlock takes three adjacent entries: frame, controller and seal. As far as this
	 * register is concerned they are independent blocks with unrelated ids; any link between them
	 * lives in their own classes.
	 */
	public static final DeferredBlock<Block> AIRLOCK_FRAME = REGISTRY.register("airlock_frame", AirlockFrameBlock::new);
	public static final DeferredBlock<Block> AIRLOCK_CONTROLLER = REGISTRY.register("airlock_controller", AirlockControllerBlock::new);
	public static final DeferredBlock<Block> AIRLOCK_SEAL = REGISTRY.register("airlock_seal", AirlockSealBlock::new);
	/**
	 * From here to FALLING_SIGN are twenty-four sign entries, each with a distinct class and id,
	 * such as industrial_facilities:biohazard_sign. Adding another sign means adding a new class,
	 * a new field line, and resources keyed by the same path.
	 */
	public static final DeferredBlock<Block> BIOHAZARD_SIGN = REGISTRY.register("biohazard_sign", BiohazardSignBlock::new);
	public static final DeferredBlock<Block> RADIOACTIVE_SIGN = REGISTRY.register("radioactive_sign", RadioactiveSignBlock::new);
	public static final DeferredBlock<Block> WARNING_SIGN = REGISTRY.register("warning_sign", WarningSignBlock::new);
	public static final DeferredBlock<Block> EXTINGUISHER_SIGN = REGISTRY.register("extinguisher_sign", ExtinguisherSignBlock::new);
	public static final DeferredBlock<Block> DEAD_SIGN = REGISTRY.register("dead_sign", DeadSignBlock::new);
	public static final DeferredBlock<Block> MEDIC_SIGN = REGISTRY.register("medic_sign", MedicSignBlock::new);
	public static final DeferredBlock<Block> LASER_SIGN = REGISTRY.register("laser_sign", LaserSignBlock::new);
	public static final DeferredBlock<Block> COLD_SIGN = REGISTRY.register("cold_sign", ColdSignBlock::new);
	public static final DeferredBlock<Block> FIRE_SIGN = REGISTRY.register("fire_sign", FireSignBlock::new);
	public static final DeferredBlock<Block> ASPHYXIA_SIGN = REGISTRY.register("asphyxia_sign", AsphyxiaSignBlock::new);
	public static final DeferredBlock<Block> EXPLOSION_SIGN = REGISTRY.register("explosion_sign", ExplosionSignBlock::new);
	public static final DeferredBlock<Block> MONSTER_SIGN = REGISTRY.register("monster_sign", MonsterSignBlock::new);
	public static final DeferredBlock<Block> FORBIDDEN_SIGN = REGISTRY.register("forbidden_sign", ForbiddenSignBlock::new);
	public static final DeferredBlock<Block> STOP_SIGN = REGISTRY.register("stop_sign", StopSignBlock::new);
	public static final DeferredBlock<Block> INFORMATION_SIGN = REGISTRY.register("information_sign", InformationSignBlock::new);
	public static final DeferredBlock<Block> STAIRS_SIGN = REGISTRY.register("stairs_sign", StairsSignBlock::new);
	public static final DeferredBlock<Block> ELEVATOR_SIGN = REGISTRY.register("elevator_sign", ElevatorSignBlock::new);
	public static final DeferredBlock<Block> LEFT_SIGN = REGISTRY.register("left_sign", LeftSignBlock::new);
	public static final DeferredBlock<Block> RIGHT_SIGN = REGISTRY.register("right_sign", RightSignBlock::new);
	public static final DeferredBlock<Block> UP_SIGN = REGISTRY.register("up_sign", UpSignBlock::new);
	public static final DeferredBlock<Block> DOWN_SIGN = REGISTRY.register("down_sign", DownSignBlock::new);
	public static final DeferredBlock<Block> STORAGE_SIGN = REGISTRY.register("storage_sign", StorageSignBlock::new);
	/**
	 * EMPTY_SIGN is an ordinary entry like its neighbours; its path is "empty_sign" and it gets
	 * its own id and class.
	 */
	public static final DeferredBlock<Block> EMPTY_SIGN = REGISTRY.register("empty_sign", EmptySignBlock::new);
	public static final DeferredBlock<Block> FALLING_SIGN = REGISTRY.register("falling_sign", FallingSignBlock::new);
	/**
	 * FABRICATOR sits between the signs and the road blocks. Declaration order only sets the order
	 * in which entries are added to the register; lookups go by id, so moving a line does not
	 * change which block an id resolves to.
	 */
	public static final DeferredBlock<Block> FABRICATOR = REGISTRY.register("fabricator", FabricatorBlock::new);
	/**
	 * The road surfaces asphalt and concrete carry no colour suffix. A third surface,
	 * road_concrete_light_gray, is declared much further down rather than beside these two.
	 */
	public static final DeferredBlock<Block> ROAD_ASPHALT = REGISTRY.register("road_asphalt", RoadAsphaltBlock::new);
	public static final DeferredBlock<Block> ROAD_CONCRETE = REGISTRY.register("road_concrete", RoadConcreteBlock::new);
	/**
	 * Road markings come in three variants that share a stem: the bare path, a _white path and a
	 * _red path, for example road_line, road_line_white and road_line_red. Checked across this
	 * class, seventeen stems follow that pattern, giving fifty-one marking entries. The three
	 * variants of a stem are not declared together, so finding all entries of one stem means
	 * searching by name.
	 */
	public static final DeferredBlock<Block> ROAD_LINE = REGISTRY.register("road_line", RoadLineBlock::new);
	public static final DeferredBlock<Block> ROAD_DASHED = REGISTRY.register("road_dashed", RoadDashedBlock::new);
	public static final DeferredBlock<Block> ROAD_DOUBLE_LINE = REGISTRY.register("road_double_line", RoadDoubleLineBlock::new);
	public static final DeferredBlock<Block> ROAD_CORNER = REGISTRY.register("road_corner", RoadCornerBlock::new);
	public static final DeferredBlock<Block> ROAD_JUNCTION = REGISTRY.register("road_junction", RoadJunctionBlock::new);
	public static final DeferredBlock<Block> ROAD_CROSS = REGISTRY.register("road_cross", RoadCrossBlock::new);
	public static final DeferredBlock<Block> ROAD_ARROW = REGISTRY.register("road_arrow", RoadArrowBlock::new);
	public static final DeferredBlock<Block> ROAD_HAZARD = REGISTRY.register("road_hazard", RoadHazardBlock::new);
	/**
	 * road_keep_clear and road_restricted_area are two separate stems. Their white variants are
	 * declared just after ROAD_CHEVRON, ahead of the rest of the white set.
	 */
	public static final DeferredBlock<Block> ROAD_KEEP_CLEAR = REGISTRY.register("road_keep_clear", RoadKeepClearBlock::new);
	public static final DeferredBlock<Block> ROAD_RESTRICTED_AREA = REGISTRY.register("road_restricted_area", RoadRestrictedAreaBlock::new);
	public static final DeferredBlock<Block> ROAD_DIAGONAL = REGISTRY.register("road_diagonal", RoadDiagonalBlock::new);
	public static final DeferredBlock<Block> ROAD_BEVELED_CORNER = REGISTRY.register("road_beveled_corner", RoadBeveledCornerBlock::new);
	public static final DeferredBlock<Block> ROAD_DIAGONAL_TRANSITION = REGISTRY.register("road_diagonal_transition", RoadDiagonalTransitionBlock::new);
	public static final DeferredBlock<Block> ROAD_CHEVRON = REGISTRY.register("road_chevron", RoadChevronBlock::new);
	/**
	 * The _white set starts here with keep_clear and restricted_area, not in the order of the bare
	 * stems above. The white line, dashed, corner and other stems follow a few lines later.
	 */
	public static final DeferredBlock<Block> ROAD_KEEP_CLEAR_WHITE = REGISTRY.register("road_keep_clear_white", RoadKeepClearWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_RESTRICTED_AREA_WHITE = REGISTRY.register("road_restricted_area_white", RoadRestrictedAreaWhiteBlock::new);
	/**
	 * authorized_personnel_only is declared right before its white variant. Its red variant comes
	 * later, with the other red entries.
	 */
	public static final DeferredBlock<Block> ROAD_AUTHORIZED_PERSONNEL_ONLY = REGISTRY.register("road_authorized_personnel_only", RoadAuthorizedPersonnelOnlyBlock::new);
	public static final DeferredBlock<Block> ROAD_AUTHORIZED_PERSONNEL_ONLY_WHITE = REGISTRY.register("road_authorized_personnel_only_white", RoadAuthorizedPersonnelOnlyWhiteBlock::new);
	/**
	 * Here the white markings resume in the same order as the bare stems, from line down to
	 * chevron. Hazard is included, and keep_clear and restricted_area are left out because they
	 * were declared above.
	 */
	public static final DeferredBlock<Block> ROAD_LINE_WHITE = REGISTRY.register("road_line_white", RoadLineWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_DASHED_WHITE = REGISTRY.register("road_dashed_white", RoadDashedWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_DOUBLE_LINE_WHITE = REGISTRY.register("road_double_line_white", RoadDoubleLineWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_CORNER_WHITE = REGISTRY.register("road_corner_white", RoadCornerWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_JUNCTION_WHITE = REGISTRY.register("road_junction_white", RoadJunctionWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_CROSS_WHITE = REGISTRY.register("road_cross_white", RoadCrossWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_ARROW_WHITE = REGISTRY.register("road_arrow_white", RoadArrowWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_HAZARD_WHITE = REGISTRY.register("road_hazard_white", RoadHazardWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_DIAGONAL_WHITE = REGISTRY.register("road_diagonal_white", RoadDiagonalWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_BEVELED_CORNER_WHITE = REGISTRY.register("road_beveled_corner_white", RoadBeveledCornerWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_DIAGONAL_TRANSITION_WHITE = REGISTRY.register("road_diagonal_transition_white", RoadDiagonalTransitionWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_CHEVRON_WHITE = REGISTRY.register("road_chevron_white", RoadChevronWhiteBlock::new);
	/**
	 * The mirrored diagonal transition is its own stem with its own white and red ids, not a
	 * setting on road_diagonal_transition. Its red entry is declared further down, among the other
	 * red markings.
	 */
	public static final DeferredBlock<Block> ROAD_DIAGONAL_TRANSITION_MIRROR = REGISTRY.register("road_diagonal_transition_mirror", RoadDiagonalTransitionMirrorBlock::new);
	public static final DeferredBlock<Block> ROAD_DIAGONAL_TRANSITION_MIRROR_WHITE = REGISTRY.register("road_diagonal_transition_mirror_white", RoadDiagonalTransitionMirrorWhiteBlock::new);
	/**
	 * road_hazard_red is declared apart from the other red markings, between the white set and the
	 * barriers. Its position in the class has no effect on its id.
	 */
	public static final DeferredBlock<Block> ROAD_HAZARD_RED = REGISTRY.register("road_hazard_red", RoadHazardRedBlock::new);
	/**
	 * Four industrial barrier entries differ only in the colour or pattern in their path and
	 * class. They are not road marking variants and do not follow the bare, _white and _red stem
	 * pattern.
	 */
	public static final DeferredBlock<Block> INDUSTRIAL_BARRIER_YELLOW = REGISTRY.register("industrial_barrier_yellow", IndustrialBarrierYellowBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_BARRIER_WHITE = REGISTRY.register("industrial_barrier_white", IndustrialBarrierWhiteBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_BARRIER_DARK_GRAY = REGISTRY.register("industrial_barrier_dark_gray", IndustrialBarrierDarkGrayBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_BARRIER_YELLOW_HAZARD = REGISTRY.register("industrial_barrier_yellow_hazard", IndustrialBarrierYellowHazardBlock::new);
	/**
	 * The main red marking set covers every stem except hazard, declared earlier, and restricted,
	 * declared with its own trio just after. That comes to fifteen red entries in this run.
	 */
	public static final DeferredBlock<Block> ROAD_LINE_RED = REGISTRY.register("road_line_red", RoadLineRedBlock::new);
	public static final DeferredBlock<Block> ROAD_DASHED_RED = REGISTRY.register("road_dashed_red", RoadDashedRedBlock::new);
	public static final DeferredBlock<Block> ROAD_DOUBLE_LINE_RED = REGISTRY.register("road_double_line_red", RoadDoubleLineRedBlock::new);
	public static final DeferredBlock<Block> ROAD_CORNER_RED = REGISTRY.register("road_corner_red", RoadCornerRedBlock::new);
	public static final DeferredBlock<Block> ROAD_JUNCTION_RED = REGISTRY.register("road_junction_red", RoadJunctionRedBlock::new);
	public static final DeferredBlock<Block> ROAD_CROSS_RED = REGISTRY.register("road_cross_red", RoadCrossRedBlock::new);
	public static final DeferredBlock<Block> ROAD_ARROW_RED = REGISTRY.register("road_arrow_red", RoadArrowRedBlock::new);
	public static final DeferredBlock<Block> ROAD_DIAGONAL_RED = REGISTRY.register("road_diagonal_red", RoadDiagonalRedBlock::new);
	public static final DeferredBlock<Block> ROAD_BEVELED_CORNER_RED = REGISTRY.register("road_beveled_corner_red", RoadBeveledCornerRedBlock::new);
	public static final DeferredBlock<Block> ROAD_DIAGONAL_TRANSITION_RED = REGISTRY.register("road_diagonal_transition_red", RoadDiagonalTransitionRedBlock::new);
	public static final DeferredBlock<Block> ROAD_CHEVRON_RED = REGISTRY.register("road_chevron_red", RoadChevronRedBlock::new);
	public static final DeferredBlock<Block> ROAD_DIAGONAL_TRANSITION_MIRROR_RED = REGISTRY.register("road_diagonal_transition_mirror_red", RoadDiagonalTransitionMirrorRedBlock::new);
	public static final DeferredBlock<Block> ROAD_KEEP_CLEAR_RED = REGISTRY.register("road_keep_clear_red", RoadKeepClearRedBlock::new);
	public static final DeferredBlock<Block> ROAD_RESTRICTED_AREA_RED = REGISTRY.register("road_restricted_area_red", RoadRestrictedAreaRedBlock::new);
	public static final DeferredBlock<Block> ROAD_AUTHORIZED_PERSONNEL_ONLY_RED = REGISTRY.register("road_authorized_personnel_only_red", RoadAuthorizedPersonnelOnlyRedBlock::new);
	/**
	 * road_restricted and road_restricted_area are different stems with different ids. This trio
	 * of bare, white and red is the last marking family declared.
	 */
	public static final DeferredBlock<Block> ROAD_RESTRICTED = REGISTRY.register("road_restricted", RoadRestrictedBlock::new);
	public static final DeferredBlock<Block> ROAD_RESTRICTED_WHITE = REGISTRY.register("road_restricted_white", RoadRestrictedWhiteBlock::new);
	public static final DeferredBlock<Block> ROAD_RESTRICTED_RED = REGISTRY.register("road_restricted_red", RoadRestrictedRedBlock::new);
	/**
	 * This light gray concrete completes the road surfaces. It has no white or red variant.
	 */
	public static final DeferredBlock<Block> ROAD_CONCRETE_LIGHT_GRAY = REGISTRY.register("road_concrete_light_gray", RoadConcreteLightGrayBlock::new);
	/**
	 * Industrial doors pair a frame entry with a controller entry for each style. Counted here,
	 * twelve styles register both: plain, dark, restricted, glass, rusty, safe, radiation, blast,
	 * mesh, iris, jaw and fire. A style with a frame but no controller, or the reverse, would not
	 * match this pattern.
	 */
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_FRAME = REGISTRY.register("industrial_door_frame", IndustrialDoorFrameBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_CONTROLLER = REGISTRY.register("industrial_door_controller", IndustrialDoorControllerBlock::new);
	/**
	 * Only one door part entry is registered, and its path carries no style, so there is no part
	 * block specific to any of the twelve styles.
	 */
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_PART = REGISTRY.register("industrial_door_part", IndustrialDoorPartBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_DARK_FRAME = REGISTRY.register("industrial_door_dark_frame", IndustrialDoorDarkFrameBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_DARK_CONTROLLER = REGISTRY.register("industrial_door_dark_controller", IndustrialDoorDarkControllerBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_RESTRICTED_FRAME = REGISTRY.register("industrial_door_restricted_frame", IndustrialDoorRestrictedFrameBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_RESTRICTED_CONTROLLER = REGISTRY.register("industrial_door_restricted_controller", IndustrialDoorRestrictedControllerBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_GLASS_FRAME = REGISTRY.register("industrial_door_glass_frame", IndustrialDoorGlassFrameBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_GLASS_CONTROLLER = REGISTRY.register("industrial_door_glass_controller", IndustrialDoorGlassControllerBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_RUSTY_FRAME = REGISTRY.register("industrial_door_rusty_frame", IndustrialDoorRustyFrameBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_RUSTY_CONTROLLER = REGISTRY.register("industrial_door_rusty_controller", IndustrialDoorRustyControllerBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_SAFE_FRAME = REGISTRY.register("industrial_door_safe_frame", IndustrialDoorSafeFrameBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_SAFE_CONTROLLER = REGISTRY.register("industrial_door_safe_controller", IndustrialDoorSafeControllerBlock::new);
	/**
	 * From radiation onward, six styles declare all their frames first and then all their
	 * controllers. A style's frame and controller are therefore no longer on adjacent lines,
	 * unlike the six styles above.
	 */
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_RADIATION_FRAME = REGISTRY.register("industrial_door_radiation_frame", IndustrialDoorRadiationFrameBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_BLAST_FRAME = REGISTRY.register("industrial_door_blast_frame", IndustrialDoorBlastFrameBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_MESH_FRAME = REGISTRY.register("industrial_door_mesh_frame", IndustrialDoorMeshFrameBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_IRIS_FRAME = REGISTRY.register("industrial_door_iris_frame", IndustrialDoorIrisFrameBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_JAW_FRAME = REGISTRY.register("industrial_door_jaw_frame", IndustrialDoorJawFrameBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_FIRE_FRAME = REGISTRY.register("industrial_door_fire_frame", IndustrialDoorFireFrameBlock::new);
	/**
	 * These six controllers match, in the same order, the six frames declared just above:
	 * radiation, blast, mesh, iris, jaw and fire.
	 */
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_RADIATION_CONTROLLER = REGISTRY.register("industrial_door_radiation_controller", IndustrialDoorRadiationControllerBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_BLAST_CONTROLLER = REGISTRY.register("industrial_door_blast_controller", IndustrialDoorBlastControllerBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_MESH_CONTROLLER = REGISTRY.register("industrial_door_mesh_controller", IndustrialDoorMeshControllerBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_IRIS_CONTROLLER = REGISTRY.register("industrial_door_iris_controller", IndustrialDoorIrisControllerBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_JAW_CONTROLLER = REGISTRY.register("industrial_door_jaw_controller", IndustrialDoorJawControllerBlock::new);
	public static final DeferredBlock<Block> INDUSTRIAL_DOOR_FIRE_CONTROLLER = REGISTRY.register("industrial_door_fire_controller", IndustrialDoorFireControllerBlock::new);
	/**
	 * The alarm is a single entry with no variants in this register.
	 */
	public static final DeferredBlock<Block> ALARM = REGISTRY.register("alarm", AlarmBlock::new);
	/**
	 * The luminous panel has three entries, under the full, thin and surface paths, each with its
	 * own class and id.
	 */
	public static final DeferredBlock<Block> LUMINOUS_PANEL = REGISTRY.register("luminous_panel", LuminousPanelBlock::new);
	public static final DeferredBlock<Block> LUMINOUS_PANEL_THIN = REGISTRY.register("luminous_panel_thin", LuminousPanelThinBlock::new);
	public static final DeferredBlock<Block> LUMINOUS_PANEL_SURFACE = REGISTRY.register("luminous_panel_surface", LuminousPanelSurfaceBlock::new);
	/**
	 * Energy barrier base, pillar and field are three separate ids. Whatever ties them together is
	 * defined in their classes, not here.
	 */
	public static final DeferredBlock<Block> ENERGY_BARRIER_BASE = REGISTRY.register("energy_barrier_base", EnergyBarrierBaseBlock::new);
	public static final DeferredBlock<Block> ENERGY_BARRIER_PILLAR = REGISTRY.register("energy_barrier_pillar", EnergyBarrierPillarBlock::new);
	public static final DeferredBlock<Block> ENERGY_BARRIER_FIELD = REGISTRY.register("energy_barrier_field", EnergyBarrierFieldBlock::new);
	/**
	 * Terminal entries are split into two groups. Reader, encoder and badge bank are declared
	 * here; button and lockdown come after the keypass entries. All five share the terminal_ path
	 * prefix.
	 */
	public static final DeferredBlock<Block> TERMINAL_READER = REGISTRY.register("terminal_reader", TerminalReaderBlock::new);
	public static final DeferredBlock<Block> TERMINAL_ENCODER = REGISTRY.register("terminal_encoder", TerminalEncoderBlock::new);
	public static final DeferredBlock<Block> TERMINAL_BADGE_BANK = REGISTRY.register("terminal_badge_bank", TerminalBadgeBankBlock::new);
	/**
	 * The camera, camera terminal and signal emitter classes come from the security package rather
	 * than the block package. They are still registered into this same block register and
	 * namespace.
	 */
	public static final DeferredBlock<Block> SECURITY_CAMERA = REGISTRY.register("security_camera", SecurityCameraBlock::new);
	public static final DeferredBlock<Block> CAMERA_TERMINAL = REGISTRY.register("camera_terminal", CameraTerminalBlock::new);
	public static final DeferredBlock<Block> SIGNAL_EMITTER = REGISTRY.register("signal_emitter", SignalEmitterBlock::new);
	/**
	 * The keypass reader and keypass manager are two separate entries with their own ids.
	 */
	public static final DeferredBlock<Block> KEYPASS_READER = REGISTRY.register("keypass_reader", KeypassReaderBlock::new);
	public static final DeferredBlock<Block> KEYPASS_MANAGER = REGISTRY.register("keypass_manager", KeypassManagerBlock::new);
	/**
	 * Button and lockdown complete the terminal_ entries, with the reader, encoder and badge bank
	 * declared above.
	 */
	public static final DeferredBlock<Block> TERMINAL_BUTTON = REGISTRY.register("terminal_button", TerminalButtonBlock::new);
	public static final DeferredBlock<Block> TERMINAL_LOCKDOWN = REGISTRY.register("terminal_lockdown", TerminalLockdownBlock::new);
	/**
	 * The console class comes from the supervision package, while the display class comes from the
	 * block package. Both are registered into the same register under the supervision_ prefix.
	 */
	public static final DeferredBlock<Block> SUPERVISION_CONSOLE = REGISTRY.register("supervision_console", SupervisionConsoleBlock::new);
	public static final DeferredBlock<Block> SUPERVISION_DISPLAY = REGISTRY.register("supervision_display", SupervisionDisplayBlock::new);
	/**
	 * FREQUENCY_ENCODER is the last entry. A new block is added as another field after REGISTRY,
	 * with a path not already used here, and its resources must be keyed by that same path.
	 */
	public static final DeferredBlock<Block> FREQUENCY_ENCODER = REGISTRY.register("frequency_encoder", FrequencyEncoderBlock::new);
}
