/*
 * Keeps the app's settings in the default SharedPreferences behind one lazily created shared
 * instance. The last data file and the three comma-separated strings are read once at construction
 * and cached in fields. Their getters return the cached copy, and their setters update the cache
 * and write through with apply(). Tries and both thresholds are read from the store on every call.
 * A reader that runs right after a setter sees the new value, even before apply() has written it
 * to disk.
 */
package net.garravex.integritycheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PrefLab {

    /**
     * Sole instance, created by the first call to get and reused after that.
     */
    private static PrefLab sPrefLab;

    private final SharedPreferences mPreferences;

    private String mLastDataFile;
    private String mSampleSizes;
    private String mVariableMeans;
    private String mVariableSDs;

    private static final String PREF_LAST_DATA_FILE = "lastDataFile";
    private static final String PREF_SAMPLE_SIZES = "sampleSizes";
    private static final String PREF_VARIABLES_MEANS = "variableMeans";
    private static final String PREF_VARIABLES_SDS = "variableSDs";
    private static final String PREF_TRIES = "prefTries";
    private static final String PREF_SIM_THRESHOLD = "prefSimThreshold";
    private static final String PREF_THRESHOLD = "prefThreshold";

    /**
     * Only the first caller's context is used to open the preferences; any context passed later is
     * ignored.
     */
    static PrefLab get(Context context) {
        if (sPrefLab == null) {
            sPrefLab = new PrefLab(context);
        }
        return sPrefLab;
    }

    private PrefLab(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        refreshPreferences();
    }

    private void refreshPreferences() {
        // Null until setLastDataFile stores a value.
        mLastDataFile = mPreferences.getString(PREF_LAST_DATA_FILE, null);
        // Defaults describe three groups of 30, and three variables with matching means and SDs.
        mSampleSizes = mPreferences.getString(PREF_SAMPLE_SIZES, "30,30,30");
        mVariableMeans =  mPreferences.getString(PREF_VARIABLES_MEANS, "30,50,80");
        mVariableSDs = mPreferences.getString(PREF_VARIABLES_SDS, "4,6,8");
    }

    String getLastDataFile() {
        return mLastDataFile;
    }

    void setLastDataFile(String lastDataFile) {
        mLastDataFile = lastDataFile;
        mPreferences.edit().putString(PREF_LAST_DATA_FILE, lastDataFile).apply();
    }

    String getSampleSizes() {
        return mSampleSizes;
    }

    void setSampleSizes(String sampleSizes) {
        mSampleSizes = sampleSizes;
        mPreferences.edit().putString(PREF_SAMPLE_SIZES, mSampleSizes).apply();
    }

    String getVariableMeans() {
        return mVariableMeans;
    }

    void setVariableMeans(String variableMeans) {
        mVariableMeans = variableMeans;
        mPreferences.edit().putString(PREF_VARIABLES_MEANS, mVariableMeans).apply();
    }

    String getVariableSDs() {
        return mVariableSDs;
    }

    void setVariableSDs(String variableSDs) {
        mVariableSDs = variableSDs;
        mPreferences.edit().putString(PREF_VARIABLES_SDS, mVariableSDs).apply();
    }

    int getTries() {
        return mPreferences.getInt(PREF_TRIES, 10000);
    }

    void setTries(int tries) {
        mPreferences.edit().putInt(PREF_TRIES, tries).apply();
    }

    float getSimThreshold() {
        // Stored as a float, unlike the other threshold, so each key must be read through its own
        // getter.
        return mPreferences.getFloat(PREF_SIM_THRESHOLD, 0.05f);
    }

    void setSimThreshold(float simThreshold) {
        mPreferences.edit().putFloat(PREF_SIM_THRESHOLD, simThreshold).apply();
    }

    float getThreshold() {
        // Stored as text and parsed on each call, so "0.05" gives 0.05f; setThreshold writes
        // String.valueOf, so 0.1f is stored as "0.1".
        return Float.valueOf(mPreferences.getString(PREF_THRESHOLD, "0.05"));
    }

    void setThreshold(float threshold) {
        mPreferences.edit().putString(PREF_THRESHOLD, String.valueOf(threshold)).apply();
    }
}
