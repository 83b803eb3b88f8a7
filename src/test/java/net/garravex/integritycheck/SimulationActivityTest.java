/*
 * Tests drive the simulation screen under Robolectric. Each test clears the PrefLab singleton and
 * builds a fresh activity, then edits its fields and clicks its buttons. It reads the outcome from
 * the latest toast, the latest showing dialog, view state and PrefLab. The AsyncTask executor is
 * replaced with one that runs work inline, so the result dialog already exists once the main
 * looper goes idle.
 */
package net.garravex.integritycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimulationActivityTest {

    private SimulationActivity activity;

    @Before
    public void setUp() throws Exception {
        // Without this reset, a PrefLab built by an earlier test would carry its saved tries and
        // means into this one and break the starting-value checks.
        Screens.resetPrefLab();
        activity = Robolectric.buildActivity(SimulationActivity.class).setup().get();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * Clicks apply and drains the main looper so posted work and dialogs take effect. Returns the
     * latest toast text, or null when no toast has been shown.
     */
    private String apply() {
        activity.findViewById(R.id.applyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void applyRunsTheTriesAndShowsTheCounts() {
        // These five checks pin the screen's starting values before anything is edited.
        assertEquals("30,30,30", field(R.id.sampleSizesTextView).getText().toString());
        assertEquals("30,50,80", field(R.id.variablesMeansTextView).getText().toString());
        assertEquals("4,6,8", field(R.id.variablesSDsTextView).getText().toString());
        assertEquals("10000", field(R.id.numOfTriesEditText).getText().toString());
        assertEquals("0.05", field(R.id.simThresholdEditText).getText().toString());

        // Running the task inline makes the tries finish inside apply(), before the dialog is
        // read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        field(R.id.numOfTriesEditText).setText("7");
        field(R.id.variablesMeansTextView).setText("10,20");
        field(R.id.variablesSDsTextView).setText("2,3");
        // A null toast means validation passed: three sample sizes with two means is accepted,
        // because only the means and SDs counts must agree.
        assertNull(apply());

        String shown = Screens.dialogText();
        assertTrue(shown, shown.startsWith(activity.getString(R.string.random_cases_title_dialog)));
        // (?s) lets .* cross the newlines that Screens.texts puts between views; \d expects a
        // single-digit count out of 7 tries.
        assertTrue(shown, shown.matches("(?s).*: \\d of 7 random tables.*: \\d of them.*0\\.05 in either tail.*"));
        assertTrue(activity.findViewById(R.id.applyButton).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.simProgressBar).getVisibility());
        // A successful run saves the tries and means to PrefLab.
        assertEquals(7, PrefLab.get(activity).getTries());
        assertEquals("10,20", PrefLab.get(activity).getVariableMeans());
    }

    @Test
    public void invalidInputIsRefusedWithItsMessage() {
        // Each step fixes the field that failed before, so validation reaches the next check in
        // order.
        field(R.id.sampleSizesTextView).setText("");
        assertEquals(activity.getString(R.string.please_enter_all_required_data), apply());

        field(R.id.sampleSizesTextView).setText("30,3x");
        assertEquals(activity.getString(R.string.non_integer_values_exists,
                activity.getString(R.string.sizes_of_samples)), apply());
        // The offending field turns red, and it is black again once its values parse.
        assertEquals(Color.RED, field(R.id.sampleSizesTextView).getCurrentTextColor());

        field(R.id.sampleSizesTextView).setText("30,30");
        field(R.id.variablesMeansTextView).setText("30");
        assertEquals(activity.getString(R.string.non_integer_values_exists,
                activity.getString(R.string.means_of_variables)), apply());
        assertEquals(Color.BLACK, field(R.id.sampleSizesTextView).getCurrentTextColor());

        field(R.id.variablesMeansTextView).setText("30,50,80");
        field(R.id.variablesSDsTextView).setText("4,six,8");
        assertEquals(activity.getString(R.string.non_double_values_exists,
                activity.getString(R.string.sds_of_variables)), apply());

        field(R.id.variablesSDsTextView).setText("4,6.5");
        // Three means against two SDs are formatted into the message, and no run starts, so no
        // dialog shows.
        assertEquals(activity.getString(R.string.number_of_means_and_sds_differ, 3, 2), apply());
        assertNull(Screens.dialogText());

        field(R.id.variablesSDsTextView).setText("4,6.5,8");
        // "many" tries gets past the field checks but fails later, so it is reported in an error
        // dialog rather than a toast, and apply is enabled again.
        field(R.id.numOfTriesEditText).setText("many");
        apply();
        assertTrue(Screens.dialogText().startsWith(activity.getString(R.string.error)));
        assertTrue(activity.findViewById(R.id.applyButton).isEnabled());
    }

    @Test
    public void autoGenerateStaysWithinItsBounds() {
        // Fifty random fills sample the ranges; each lower bound is inclusive and each upper bound
        // exclusive.
        for (int run = 0; run < 50; run++) {
            activity.findViewById(R.id.autoGenerateButton).performClick();
            int[] sizes = Utils.getIntegersFromString(field(R.id.sampleSizesTextView).getText().toString());
            int[] means = Utils.getIntegersFromString(field(R.id.variablesMeansTextView).getText().toString());
            double[] sds = Utils.getDoublesFromString(field(R.id.variablesSDsTextView).getText().toString());
            assertTrue(sizes.length >= 2 && sizes.length < 6);
            assertTrue(means.length >= 2 && means.length < 10);
            assertEquals(means.length, sds.length);
            for (int size : sizes) {
                assertTrue(String.valueOf(size), size >= 10 && size < 300);
            }
            for (int mean : means) {
                assertTrue(String.valueOf(mean), mean >= -100 && mean < 100);
            }
        }
    }

    @Test
    public void closeAndUpLeaveTheScreen() {
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());

        // A second activity is needed because the first is already finishing.
        SimulationActivity other = Robolectric.buildActivity(SimulationActivity.class).setup().get();
        assertFalse(other.isFinishing());
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
    }
}
