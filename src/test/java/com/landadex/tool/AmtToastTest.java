/*
 * Checks that the AmtToast singleton builds its toasts as expected under Robolectric, using an
 * AmtToastView for text and a GradientDrawable for the background. The first call is given a
 * context and its toast appears only after the main looper runs, so showing is posted to the main
 * thread. The numeric position, style and size codes are traced against the gravity, offsets,
 * colours and size they produce. The overloads without a context re-show the toast the first call
 * cached.
 */
package com.landadex.tool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AmtToastTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AmtToast amt = AmtToast.getInstance();
    private static final int WHITE = Color.WHITE, BLACK = Color.BLACK, GRAY_64 = Color.rgb(100, 100, 100);

    /**
     * Runs the queued main-looper tasks so that a toast posted by showToast is actually shown,
     * then returns the most recent one.
     */
    private static Toast idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getLatestToast();
    }

    private static AmtToastView view(Toast t) {
        return (AmtToastView) t.getView();
    }

    // gravity, x, y, text colour, background, size of the toast last shown
    private static void assertToast(Toast t, int gravity, int x, int y, int text, int bg, int size) {
        assertEquals(gravity, t.getGravity());
        assertEquals(x, t.getXOffset());
        assertEquals(y, t.getYOffset());
        AmtToastView v = view(t);
        assertEquals(text, v.getCurrentTextColor());
        GradientDrawable d = (GradientDrawable) v.getBackground();
        assertEquals(bg, d.getColor().getDefaultColor());
        assertEquals(size, d.getCornerRadius(), 0);
        assertEquals(size * v.getResources().getDisplayMetrics().scaledDensity, v.getTextSize(), 0.01);
    }

    @Test
    public void showToastIsCentredWhiteOnGray32OnMainThread() {
        amt.showToast(ctx, "hello");
        // Nothing is shown yet because the show is posted to the main looper.
        assertNull(ShadowToast.getLatestToast());
        Toast t = idle();
        assertEquals("hello", view(t).getText().toString());
        assertEquals(Toast.LENGTH_SHORT, t.getDuration());
        // The plain call uses these defaults: centred, no offset, white text on rgb(50, 50, 50),
        // size 20.
        assertToast(t, Gravity.CENTER, 0, 0, WHITE, Color.rgb(50, 50, 50), 20);
    }

    @Test
    public void showToastWithPositionSizeStyleAndOffsets() {
        int ch = Gravity.CENTER_HORIZONTAL, cv = Gravity.CENTER_VERTICAL, T = Gravity.TOP,
                B = Gravity.BOTTOM, L = Gravity.LEFT, R = Gravity.RIGHT;
        // Each row holds the expected gravity and then multipliers for the x and y offsets, so an
        // offset applies only on an axis that is not centred. Row 1 is bottom centre with x 7*0 =
        // 0 and y 9*1 = 9.
        int[][] pos = {{Gravity.CENTER, 0, 0}, {ch | B, 0, 1}, {ch | T, 0, 1}, {cv | L, 1, 0},
                {cv | R, 1, 0}, {T | L, 1, 1}, {T | R, 1, 1}, {B | L, 1, 1}, {B | R, 1, 1}};
        int[][] styles = {{WHITE, GRAY_64}, {BLACK, Color.RED}, {BLACK, WHITE}};
        for (int i = 0; i < pos.length; i++) {
            // The position index is i, and both the style and size codes are i % 3. A size code of
            // 0, 1 or 2 gives 10, 20 or 30, and the style picks the matching row of styles.
            amt.showToast(ctx, "p" + i, i, i % 3, i % 3, 7, 9);
            Toast t = idle();
            assertEquals("p" + i, view(t).getText().toString());
            assertToast(t, pos[i][0], 7 * pos[i][1], 9 * pos[i][2], styles[i % 3][0], styles[i % 3][1],
                    10 + 10 * (i % 3));
        }
        // A bad position keeps every default; a bad style keeps the position and size already read.
        amt.showToast(ctx, "bad", 9, 2, 1, 7, 9);
        // Position 9 is past the nine rows, so the style 2 and size 1 that follow are not applied
        // either. The toast keeps centre, zero offsets, white on GRAY_64 and size 20.
        assertToast(idle(), Gravity.CENTER, 0, 0, WHITE, GRAY_64, 20);
        amt.showToast(ctx, "bad", 1, 2, 3, 7, 9);
        // Position 1 (bottom centre, y 9) and size 2 (30) are applied before style 3 is rejected.
        assertToast(idle(), ch | B, 0, 9, WHITE, GRAY_64, 30);
    }

    // The cached toast is shown again with the new text and duration.
    private static void assertShown(Toast cached, String text, int duration) {
        assertSame(cached, ShadowToast.getLatestToast());
        assertEquals(text, view(cached).getText().toString());
        assertEquals(duration, cached.getDuration());
    }

    @Test
    public void showToastOfIdsNumbersAndCachedToast() {
        amt.showToast(ctx, "first");
        Toast t = idle();
        // Called without a context, this reuses the toast cached by the first call. It appears at
        // once without idling, which is why assertShown compares the very same object.
        amt.showToast(android.R.string.ok);
        assertShown(t, ctx.getString(android.R.string.ok), Toast.LENGTH_SHORT);
        amt.showToast(12345, Toast.LENGTH_LONG);
        assertShown(t, "12345", Toast.LENGTH_LONG);
        // A whole double is shown without a fractional part (3.0 gives "3"), while 2.5 keeps its
        // decimals.
        amt.showToast(3.0);
        assertShown(t, "3", Toast.LENGTH_SHORT);
        amt.showToast(2.5);
        assertShown(t, "2.5", Toast.LENGTH_SHORT);
        amt.showToast("text", Toast.LENGTH_LONG);
        assertShown(t, "text", Toast.LENGTH_LONG);
        // Six shows in all: the first toast plus five re-shows of that same object.
        assertEquals(6, ShadowToast.shownToastCount());
    }
}
