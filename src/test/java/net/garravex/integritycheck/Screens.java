package net.garravex.integritycheck;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowDialog;

/** Test helpers: what a dialog shows, and a PrefLab that forgets the previous test. */
public final class Screens {

    private Screens() {
    }

    /** PrefLab keeps one instance per process; each test starts from its own preferences. */
    public static void resetPrefLab() throws Exception {
        Field field = PrefLab.class.getDeclaredField("sPrefLab");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The texts of the latest dialog that is showing, one a line, or null when none is. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : texts(dialog.getWindow().getDecorView());
    }

    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
