package mezz.jei.api.recipe;

// Stand-in for JEI's IFocusGroup, written for this project from the way the mod calls it.

/** What the player is looking up (an ingredient as input or output); the stand-in has no focus. */
public interface IFocusGroup {
}
