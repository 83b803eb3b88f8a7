package net.garravex.integritycheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garravex.filechooser.FileChooserActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Screens.resetPrefLab();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String file(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Utils.saveFile(content, file);
        return file.getPath();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.variablesListView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the menu item and answers the file chooser it starts with the given path. */
    private Intent choose(int menuItem, String path) {
        shadowOf(activity).clickMenuItem(menuItem);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileChooserActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(FileChooserActivity.FILE_CHOSEN, path));
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    private void tapRow(int position) {
        ((ListView) activity.findViewById(R.id.variablesListView)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone on which the user has not yet granted the app's permissions. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class NotGrantedPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected int checkPermission(String permissionName, String packageName) {
            return PackageManager.PERMISSION_DENIED;
        }
    }

    @Test
    @Config(shadows = NotGrantedPackageManager.class)
    public void startsWithANewTableAndAsksForPermissions() {
        assertArrayEquals(Utils.mNeededPermissions,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("Variable | G0 (n = 10) | G1 (n = 10)", text(R.id.groupsTextView));
        assertEquals(Arrays.asList("V0 | 0.0 ± 0.0 | 0.0 ± 0.0"), rows());
        assertNull(Screens.dialogText());
    }

    @Test
    public void startsWithTheLastFileOrANewTableWhenItIsGone() throws Exception {
        PrefLab.get(activity).setLastDataFile(file("last.csv", DataTest.CSV));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, rows().size());

        PrefLab.get(activity).setLastDataFile(new File(folder.getRoot(), "gone.csv").getPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.dialogText().startsWith(activity.getString(R.string.error)));
        assertEquals(Arrays.asList("V0 | 0.0 ± 0.0 | 0.0 ± 0.0"), rows());
    }

    @Test
    public void opensAFileAndShowsItsTableAndBothResults() throws Exception {
        String path = file("trial.csv", DataTest.CSV);
        Intent chooser = choose(R.id.openMenuItem, path);
        assertFalse(chooser.getBooleanExtra(FileChooserActivity.SAVE_FILE, true));

        assertEquals("Variable | Treatment (n = 50) | Control (n = 50)", text(R.id.groupsTextView));
        assertEquals(Arrays.asList("Age | 45.2 ± 8.1 | 44.9 ± 7.9", "Weight | 70.1 ± 12.3 | 71.0 ± 11.8"), rows());
        Data data = new Data(DataTest.CSV);
        String analysis = data.getSigString(activity, data.analyse()).getSigMsg();
        String pValues = data.getSigString(activity, data.pValueAnalysis()).getSigMsg();
        assertEquals(activity.getString(R.string.analysis_result, analysis), text(R.id.analysisTextView));
        assertEquals(activity.getString(R.string.p_value_analysis_result, pValues), text(R.id.pValueAnalysisTextView));
        assertEquals(path, PrefLab.get(activity).getLastDataFile());

        chooser = choose(R.id.openMenuItem, file("other.csv", DataTest.CSV));
        assertEquals(path, chooser.getStringExtra(FileChooserActivity.FILE_CHOSEN));
    }

    @Test
    public void aFileThatDoesNotParseKeepsTheTable() throws Exception {
        for (String bad : new String[]{",A\n,10\nV,1,2", ",A,,B\n,10,,ten\nV,1,2,3,4", ",A,,B\n,10,,10\nV,1,2,3"}) {
            choose(R.id.openMenuItem, file("bad.csv", bad));
            assertTrue(bad, Screens.dialogText().contains(activity.getString(R.string.error_group_parsing)));
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals(Arrays.asList("V0 | 0.0 ± 0.0 | 0.0 ± 0.0"), rows());
            assertNull(PrefLab.get(activity).getLastDataFile());
        }
    }

    @Test
    public void savesTheTableSoThatItOpensAgain() throws Exception {
        choose(R.id.openMenuItem, file("trial.csv", DataTest.CSV));
        shadowOf(activity).clickMenuItem(R.id.addGroupMenuItem);
        List<String> before = rows();

        String saved = new File(folder.getRoot(), "saved.csv").getPath();
        Intent chooser = choose(R.id.saveMenuItem, saved);
        assertTrue(chooser.getBooleanExtra(FileChooserActivity.SAVE_FILE, false));
        assertEquals(saved, PrefLab.get(activity).getLastDataFile());

        choose(R.id.openMenuItem, file("trial.csv", DataTest.CSV));
        choose(R.id.openMenuItem, saved);
        assertEquals(before, rows());
        assertEquals("Variable | Treatment (n = 50) | Control (n = 50) | G0 (n = 10)", text(R.id.groupsTextView));
    }

    @Test
    public void editingAVariableChangesTheTableAndResults() throws Exception {
        choose(R.id.openMenuItem, file("trial.csv", DataTest.CSV));
        String before = text(R.id.pValueAnalysisTextView);
        tapRow(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VarEditDialog);
        ((EditText) dialog.findViewById(R.id.varNameEditText)).setText("Height");
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag("mean1")).setText("90");
        click(dialog, R.id.saveButton);

        assertFalse(dialog.isShowing());
        assertEquals("Height | 45.2 ± 8.1 | 90.0 ± 7.9", rows().get(0));
        assertFalse(before.equals(text(R.id.pValueAnalysisTextView)));

        // a field left empty is refused, and no value of the row changes
        tapRow(0);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag("mean0")).setText("50");
        ((EditText) dialog.getWindow().getDecorView().findViewWithTag("sd1")).setText("");
        click(dialog, R.id.saveButton);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.please_enter_all_required_data), ShadowToast.getTextOfLatestToast());
        click(dialog, R.id.cancelButton);

        tapRow(0);
        assertEquals("45.2", ((EditText) ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewWithTag("mean0")).getText().toString());
        click(ShadowDialog.getLatestDialog(), R.id.cancelButton);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Height | 45.2 ± 8.1 | 90.0 ± 7.9", rows().get(0));
    }

    @Test
    public void deletingAVariableAsksFirst() throws Exception {
        choose(R.id.openMenuItem, file("trial.csv", DataTest.CSV));
        tapRow(0);
        Dialog edit = ShadowDialog.getLatestDialog();
        click(edit, R.id.deleteButton);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof WarningDialog);
        assertTrue(Screens.dialogText().contains(activity.getString(R.string.delete_variable_message, "Age")));
        click(warning, R.id.noButton);
        assertFalse(warning.isShowing());
        assertTrue(edit.isShowing());
        assertEquals(2, rows().size());

        click(edit, R.id.deleteButton);
        click(ShadowDialog.getLatestDialog(), R.id.yesButton);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(edit.isShowing());
        assertEquals(Arrays.asList("Weight | 70.1 ± 12.3 | 71.0 ± 11.8"), rows());
    }

    @Test
    public void addsAGroupAndAVariableThatCanBeEdited() {
        shadowOf(activity).clickMenuItem(R.id.addGroupMenuItem);
        shadowOf(activity).clickMenuItem(R.id.addVariableMenuItem);
        assertEquals("Variable | G0 (n = 10) | G1 (n = 10) | G2 (n = 10)", text(R.id.groupsTextView));
        assertEquals(Arrays.asList("V0 | 0.0 ± 0.0 | 0.0 ± 0.0 | 0.0 ± 0.0",
                "V1 | 0.0 ± 0.0 | 0.0 ± 0.0 | 0.0 ± 0.0"), rows());

        tapRow(1);
        ((EditText) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("sd2")).setText("3");
        click(ShadowDialog.getLatestDialog(), R.id.saveButton);
        assertEquals("V1 | 0.0 ± 0.0 | 0.0 ± 0.0 | 0.0 ± 3.0", rows().get(1));
    }

    @Test
    public void startsTheSimulation() {
        shadowOf(activity).clickMenuItem(R.id.simulationMenuItem);
        assertEquals(SimulationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testsThePValueMethod() {
        shadowOf(activity).clickMenuItem(R.id.testPValueMenuItem);
        shadowOf(Looper.getMainLooper()).idle();
        String[] lines = Screens.dialogText().split("\n");
        assertEquals(activity.getString(R.string.test_p_value_method), lines[0]);
        double p = Double.parseDouble(lines[1]);
        assertTrue(p >= 0 && p <= 1);
    }
}
