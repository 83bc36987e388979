package mezz.jei.api.helpers;

// Stand-in for JEI's IJeiHelpers, written for this project from the way the mod calls it.

public final class IJeiHelpers {
    private final IGuiHelper guiHelper = new IGuiHelper();

    public IGuiHelper getGuiHelper() { return guiHelper; }
}
