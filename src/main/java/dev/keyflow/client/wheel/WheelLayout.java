package dev.keyflow.client.wheel;

/**
 * The radial wheel's layout arithmetic, kept apart from its drawing and its input handling.
 * Everything is plain geometry: how many slots a page of profiles needs, where a slot sits, and
 * which slot a cursor position falls in.
 */
public final class WheelLayout {

    /** Profiles shown per wheel page. */
    public static final int PAGE_SIZE = 10;

    /** Minimum slots a wheel is drawn with. */
    public static final int MIN_SLOTS = 4;

    private WheelLayout() {}

    /** The number of pages needed to hold {@code profiles} profiles -- never less than one. */
    public static int pageCount(int profiles) {
        return Math.max(1, (profiles + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** The profiles on page {@code page} (0-based), as a count. */
    public static int countOnPage(int profiles, int page) {
        return Math.max(0, Math.min(PAGE_SIZE, profiles - page * PAGE_SIZE));
    }

    /** The slot count for a page showing {@code count} profiles -- enough for them, never below four. */
    public static int slots(int count) {
        return Math.max(MIN_SLOTS, Math.min(PAGE_SIZE, count));
    }

    /**
     * Which slot a cursor at {@code (dx, dy)} relative to the wheel centre falls in, or {@code -1}
     * for the dead zone in the middle or when there are no slots.
     *
     * <p>Slot 0 points straight up and the numbers run clockwise.</p>
     */
    public static int slotAt(double dx, double dy, int slots, double deadZone) {
        if (slots <= 0 || dx * dx + dy * dy < deadZone * deadZone) {
            return -1;
        }
        double slice = (Math.PI * 2) / slots;
        // atan2 of (x, -y) measures the angle clockwise from "straight up", which is where slot 0
        // sits. The half-slice offset makes each slot's boundaries fall between slot centres.
        double a = Math.atan2(dx, -dy);
        if (a < 0) {
            a += Math.PI * 2;
        }
        return (int) Math.floor((a + slice / 2.0) / slice) % slots;
    }

    /**
     * The wheel-local angle of slot {@code slot}'s centre, for the caller to place the cell
     * ({@code x = cos * radius}, {@code y = sin * radius}).
     */
    public static double slotCentre(int slot, int slots) {
        return slot * ((Math.PI * 2) / slots) - Math.PI / 2;
    }
}
