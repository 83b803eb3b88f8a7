package net.garravex.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garravex.integritycheck.Screens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;

    @Before
    public void setUp() throws Exception {
        root = folder.getRoot();
        new File(root, "b").mkdir();
        new File(root, "A").mkdir();
        assertTrue(new File(root, "z.csv").createNewFile());
        assertTrue(new File(root, "c.csv").createNewFile());
    }

    private FileChooserActivity start(boolean saveFile) {
        Intent intent = new Intent().putExtra(FileChooserActivity.FILE_CHOSEN, new File(root, "c.csv").getPath())
                .putExtra(FileChooserActivity.SAVE_FILE, saveFile);
        return Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
    }

    private static List<String> names(FileChooserActivity activity) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Option) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static void tap(FileChooserActivity activity, String name) {
        ListView list = activity.getListView();
        int position = names(activity).indexOf(name);
        list.performItemClick(null, position, position);
    }

    private static String path(FileChooserActivity activity) {
        return ((TextView) activity.findViewById(R.id.filePathTextView)).getText().toString();
    }

    private static String result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra(FileChooserActivity.FILE_CHOSEN);
    }

    @Test
    public void browsesFoldersFirstAndEntersThem() {
        FileChooserActivity activity = start(false);
        assertEquals(root.getPath(), path(activity));
        assertEquals(Arrays.asList("..", "A", "b", "c.csv", "z.csv"), names(activity));

        tap(activity, "A");
        assertEquals(new File(root, "A").getPath(), path(activity));
        assertEquals(Arrays.asList(".."), names(activity));

        tap(activity, "..");
        assertEquals(root.getPath(), path(activity));
        assertEquals(5, names(activity).size());
    }

    @Test
    public void openModeReturnsTheTappedFile() {
        FileChooserActivity activity = start(false);
        tap(activity, "z.csv");
        assertEquals(new File(root, "z.csv").getAbsolutePath(), result(activity));
    }

    @Test
    public void saveModeReturnsTheTypedPathAndAsksBeforeOverwriting() {
        FileChooserActivity activity = start(true);
        EditText name = activity.findViewById(R.id.saveFileEditText);
        tap(activity, "z.csv");
        assertEquals("z.csv", name.getText().toString());
        activity.findViewById(R.id.saveTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.dialogText().contains(activity.getString(R.string.file_over_write_alert_message, "z.csv")));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.saveTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(root.getPath() + "/z.csv", result(activity));

        // with no name the folder itself is not returned
        activity = start(true);
        ShadowToast.reset();
        activity.findViewById(R.id.saveTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Screens.dialogText());
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.please_choose_a_file), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.saveFileEditText)).setText("new.csv");
        activity.findViewById(R.id.saveTextView).performClick();
        assertEquals(root.getPath() + "/new.csv", result(activity));
    }

    @Test
    public void newFolderIsMadeAndEntered() {
        FileChooserActivity activity = start(true);
        activity.findViewById(R.id.createNewFolderImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.dialogText().startsWith(activity.getString(R.string.enter_folder_name)));
        ((EditText) dialog.findViewById(R.id.inputDialogEditText)).setText("results");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File made = new File(root, "results");
        assertTrue(made.isDirectory());
        assertEquals(made.getPath(), path(activity));
        assertEquals(Arrays.asList(".."), names(activity));
    }
}
