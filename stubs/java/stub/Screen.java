package stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Not part of the launcher: drives its screen in Robolectric, lets its threads and main looper run, reads what shows. */
public final class Screen {
    private Screen() {}

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /** The texts of the text views that show, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Whether a text that shows contains the given part. */
    public static boolean shows(View v, String part) {
        for (String s : texts(v)) if (s.contains(part)) return true;
        return false;
    }
}
