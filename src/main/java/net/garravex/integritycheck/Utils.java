package net.garravex.integritycheck;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Static helpers for permissions, dialogs, file I/O and parsing comma-separated lists.
 */
class Utils {

    public static final String[] mNeededPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final int HOR_MSG_MARGIN = 16;
    private static final int VER_MSG_MARGIN = 16;

    /**
     * Check if the required permissions are granted
     * @return true if we do not have any permission issue, otherwise return false
     */

    public static boolean hasPermissions(Context context) {
        // Runtime permissions exist only from API 23. Below that they are granted at install, so
        // this returns true.
        if (Build.VERSION.SDK_INT > 22) {
            PackageManager pm = context.getPackageManager();
            for (String p : mNeededPermissions) {
                // Any one permission not granted gives false.
                int result = pm.checkPermission(p, context.getPackageName());
                if (result != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Show a simple dialog message to the user
     * @param title Title of message
     * @param message Content text of message
     * @param context The context of the app
     */
    static void showMessage(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView messageText = new TextView(context);
        // setPadding takes pixels, so 16 is not density-scaled.
        messageText.setPadding(HOR_MSG_MARGIN, VER_MSG_MARGIN, HOR_MSG_MARGIN, VER_MSG_MARGIN);
        messageText.setText(message);
        builder.setView(messageText);
        builder.setTitle(title);
        // A null listener lets OK simply dismiss the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Provides the content of a text file
     * @param filePath full path to the file
     * @return the content of the file
     * @throws IOException any input/output error
     */
    static String getFileContent(String filePath) throws IOException {

        File file = new File(filePath);
        FileInputStream reader = new FileInputStream(file);
        String content = convertStreamToString(reader);
        reader.close();
        return content;
    }

    /**
     * Convert an input stream to a string
     * @param inputStream a readable input stream
     * @return  the content of input stream as a string
     * @throws IOException any input/output error
     */
    private static String convertStreamToString(InputStream inputStream) throws IOException {
        // Uses the platform default charset. Lines are joined with "\n", so "a\r\nb\n" becomes
        // "a\nb"; line endings are normalised and the final newline is dropped.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        boolean firstLine = true;
        while ((line = reader.readLine()) != null) {
            if (firstLine) {
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Entries are trimmed before parsing. An empty string splits into one empty entry, and that
     * throws NumberFormatException, as does any non-integer.
     */
    static int[] getIntegersFromString(String values) {
        String[] valueStrings = values.split(",");
        int[] integers = new int[valueStrings.length];
        for (int i = 0 ; i < valueStrings.length ; i++) {
            integers[i] = Integer.valueOf(valueStrings[i].trim());
        }
        return integers;
    }

    /**
     * Same rules as getIntegersFromString, using Double.valueOf.
     */
    static double[] getDoublesFromString(String values) {
        String[] valueStrings = values.split(",");
        double[] doubles = new double[valueStrings.length];
        for (int i = 0 ; i < valueStrings.length ; i++) {
            doubles[i] = Double.valueOf(valueStrings[i].trim());
        }
        return doubles;
    }

    /**
     * Save the content of a string to a file
     * @param content content of the file
     * @param file the file to write
     * @throws IOException any input/output errors
     */
    public static void saveFile(String content, File file) throws IOException {

        // FileWriter replaces any existing content and uses the default charset.
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }
}
