/*
 * Places a row of buttons packed against the right edge and leaves the title whatever space
 * remains on the left. It keeps the full-word widths only if they, one gap and the protected title
 * width fit the row, then positions buttons right to left from the chosen widths.
 */
package dev.keyflow.client.gui;

/**
 * Pure placement for a toolbar row (action buttons on the right).
 *
 * <p>The title keeps a guaranteed minimum width; when the full-word buttons do not fit
 * beside it, the row drops to the compact button set.
 */
public final class ToolbarLayout {

    /**
     * @param compact true when the row should use the compact button set.
     * @param xs      left edge of each button, already laid out right-to-left.
     * @param widths  final width of each button.
     * @param titleMaxW the widest the title may be drawn given these positions.
     */
    public record Result(boolean compact, int[] xs, int[] widths, int titleMaxW) {}

    private ToolbarLayout() {}

    /**
     * Lays the row out and decides whether the compact set is needed.
     *
     * @param left          left edge of the row
     * @param right         right edge of the row
     * @param gap           gap between buttons and between the title and the first button
     * @param minTitleW     the title width to protect before committing to full-word buttons
     * @param fullWidths    widths of the full-word buttons, in row order
     * @param compactWidths widths of the compact buttons, same order
     */
    public static Result layout(int left, int right, int gap, int minTitleW,
                                int[] fullWidths, int[] compactWidths) {
        int n = fullWidths.length;
        // For example, in a 300-wide row with full buttons 80 and 60 and gap 4: 144 + 4 + a
        // minTitleW of 150 = 298 fits, so the full widths are kept.
        boolean compact = total(fullWidths, gap) + gap + minTitleW > right - left;
        // Cloned, so the returned Result does not share the caller's width array.
        int[] widths = (compact ? compactWidths : fullWidths).clone();

        int[] xs = new int[n];
        int x = right;
        for (int i = n - 1; i >= 0; i--) {
            x -= widths[i];
            xs[i] = x;
            x -= gap;
        }
        // The title may reach one gap short of the leftmost button, never below 0. With no buttons
        // it gets the whole row.
        int titleMaxW = Math.max(0, (n > 0 ? xs[0] - gap : right) - left);
        return new Result(compact, xs, widths, titleMaxW);
    }

    private static int total(int[] widths, int gap) {
        int sum = 0;
        for (int w : widths) sum += w;
        // n widths need n - 1 gaps, and an empty array totals 0.
        return sum + Math.max(0, widths.length - 1) * gap;
    }
}
