package fr.calvotia.industrialfacilities.client;

/** Formats remaining ticks as M:SS, rounded up to the current second. */
public final class CountdownText {
    /** Returns an empty string when no countdown is active. */
    public static String remaining(long until, long now) {
        if (until <= now || until <= 0L) return "";
        // Rounds up at 20 ticks per second: 21 ticks left shows 0:02, and 20 ticks left shows
        // 0:01.
        long seconds = ((until - now - 1L) / 20L) + 1L;
        long sec = seconds % 60L;
        return (seconds / 60L) + ":" + (sec < 10L ? "0" : "") + sec;
    }
    private CountdownText() {}
}
