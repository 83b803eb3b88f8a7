/*
 * A screen where the user enters comma-separated sample sizes, variable means and SDs, or
 * generates random ones, then runs a repeated simulation. Apply validates the text, saves it with
 * the trial count and threshold into PrefLab, and starts SimulationTask. The task reads those
 * values back from PrefLab and builds a RandomSample. It draws and analyses many random data sets
 * and counts the results that land in either tail. Published progress drives the progress bar, and
 * the final message is shown in a dialog before apply is enabled again.
 */
package net.garravex.integritycheck;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Random;

public class SimulationActivity extends AppCompatActivity {

    private PrefLab mPrefLab;
    /**
     * Latest field text; dataValid overwrites these and the apply handler saves them to PrefLab.
     */
    private String mSampleSizes;
    private String mVariableMeans;
    private String mVariableSDs;
    private ProgressBar mProgressBar;
    /**
     * Seeded with the current time and shared by both getRandomData overloads, so each
     * auto-generate press gives new values.
     */
    private Random mRandom;

    /**
     * Max bounds are exclusive in getRandomData, so groups run 2 to 5, variables 2 to 9 and SD
     * coefficients 1 to 19.
     */
    private static final int AUTO_GEN_MIN_GROUPS = 2;
    private static final int AUTO_GEN_MAX_GROUPS = 6;
    private static final int AUTO_GEN_MIN_VARIABLES = 2;
    private static final int AUTO_GEN_MAX_VARIABLES = 10;
    private static final int AUTO_GEN_MIN_SAMPLE_SIZE = 10;
    private static final int AUTO_GEN_MAX_SAMPLE_SIZE = 300;
    private static final int AUTO_GEN_MIN_SD_COEF = 1;
    private static final int AUTO_GEN_MAX_SD_COEF = 20;
    private static final int AUTO_GEN_MIN_VARIABLE_VALUE = -100;
    private static final int AUTO_GEN_MAX_VARIABLE_VALUE = 100;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow in the action bar acts like the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simulation);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_launcher);
        }

        mRandom = new Random(System.currentTimeMillis());
        mProgressBar = findViewById(R.id.simProgressBar);

        setTitle(R.string.simulation);

        mPrefLab = PrefLab.get(this);
        mSampleSizes = mPrefLab.getSampleSizes();
        mVariableMeans = mPrefLab.getVariableMeans();
        mVariableSDs = mPrefLab.getVariableSDs();

        // Fields start with the saved values, so the last entry is shown again.
        EditText sampleSizesText = findViewById(R.id.sampleSizesTextView);
        mSampleSizes = mPrefLab.getSampleSizes();
        sampleSizesText.setText(mSampleSizes);

        EditText variableMeansText = findViewById(R.id.variablesMeansTextView);
        EditText variableSDsText = findViewById(R.id.variablesSDsTextView);

        mVariableMeans = mPrefLab.getVariableMeans();
        variableMeansText.setText(mVariableMeans);

        mVariableSDs = mPrefLab.getVariableSDs();
        variableSDsText.setText(mVariableSDs);

        final Button applyButton = findViewById(R.id.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // dataValid already shows its own toast and colours the bad field.
                    if (!dataValid())
                        return;

                    EditText numOfTriesEditText = findViewById(R.id.numOfTriesEditText);
                    // Empty or non-numeric text throws NumberFormatException here; it is caught
                    // below and shown in a dialog.
                    int numOfTries = Integer.valueOf(numOfTriesEditText.getText().toString());

                    EditText simThresholdEditText = findViewById(R.id.simThresholdEditText);
                    float simThreshold = Float.valueOf(simThresholdEditText.getText().toString());
                    // Everything is saved before the task starts, because the task reads its
                    // inputs back from PrefLab; the setters update PrefLab's cached fields at
                    // once.
                    mPrefLab.setSimThreshold(simThreshold);
                    mPrefLab.setTries(numOfTries);

                    mPrefLab.setVariableMeans(mVariableMeans);
                    mPrefLab.setSampleSizes(mSampleSizes);
                    mPrefLab.setVariableSDs(mVariableSDs);

                    // Stays disabled until onPostExecute enables it, so a second run cannot start
                    // while one is in progress.
                    applyButton.setEnabled(false);

                    // The task publishes 0 to numOfTries - 1, so this max lets simProgress detect
                    // the last step.
                    mProgressBar.setMax(numOfTries);
                    new SimulationTask(SimulationActivity.this).execute();
                } catch (Exception e) {
                    Utils.showMessage(getString(R.string.error), e.getMessage(), SimulationActivity.this);
                }

            }
        });

        Button closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimulationActivity.this.finish();
            }
        });

        EditText numOfTriesEditText = findViewById(R.id.numOfTriesEditText);
        // With nothing saved these show 10000 and 0.05.
        numOfTriesEditText.setText(String.valueOf(mPrefLab.getTries()));

        EditText simThresholdEditText = findViewById(R.id.simThresholdEditText);
        simThresholdEditText.setText(String.valueOf(mPrefLab.getSimThreshold()));

        View generateDataButton = findViewById(R.id.autoGenerateButton);
        generateDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sampleSizes = getRandomData(AUTO_GEN_MIN_GROUPS, AUTO_GEN_MAX_GROUPS, AUTO_GEN_MIN_SAMPLE_SIZE, AUTO_GEN_MAX_SAMPLE_SIZE);
                setTextValue(R.id.sampleSizesTextView, sampleSizes);

                // Means are generated first because the SD string is derived from them.
                String means = getRandomData(AUTO_GEN_MIN_VARIABLES, AUTO_GEN_MAX_VARIABLES, AUTO_GEN_MIN_VARIABLE_VALUE, AUTO_GEN_MAX_VARIABLE_VALUE);
                setTextValue(R.id.variablesMeansTextView, means);

                String sds = getRandomData(means, AUTO_GEN_MIN_SD_COEF, AUTO_GEN_MAX_SD_COEF);
                setTextValue(R.id.variablesSDsTextView, sds);
            }
        });
    }

    // Each SD is its mean scaled by a random coefficient, rounded to one decimal
    private String getRandomData(String means, int minCoef, int maxCoef) {
        // Parsed with Integer.valueOf and no trimming; the means come from the other overload as
        // plain integers without spaces.
        String[] meansArray = means.split(",");
        int[] meansInt = new int[meansArray.length];
        for (int i = 0 ; i < meansArray.length ; i++) {
            meansInt[i] = Integer.valueOf(meansArray[i]);
        }

        Double[] sds = new Double[meansInt.length];

        // This is 10 raised to the number of digits in maxCoef; for 20 that is 100, so each SD is
        // mean * coef / 100. For example, mean 50 with coef 7 gives 3.5, and mean 33 with coef 19
        // gives 6.27, shown as "6.3".
        int overallCoef = (int) Math.pow(10.0, String.valueOf(maxCoef).length());

        for (int i = 0 ; i < meansInt.length ; i++) {
            // nextInt(19) gives 0 to 18, so the coefficient is 1 to 19.
            int randomCoef = mRandom.nextInt(maxCoef - minCoef) + minCoef;
            sds[i] = ((1.0 * meansInt[i] * randomCoef) / overallCoef);
            // Locale.ENGLISH keeps a decimal point. A locale with a decimal comma would give
            // "6,3", which Double.valueOf rejects and which would also clash with the list
            // separator.
            sds[i] = Double.valueOf(String.format(Locale.ENGLISH, "%.1f", sds[i]));
        }
        // Joined via Double.toString, so whole values appear as "12.0".
        return TextUtils.join(",", sds);
    }

    private String getRandomData(int minVariables, int maxVariables, int minRandomValue, int maxRandomValue) {
        // The count is minVariables to maxVariables - 1; for groups, 2 + nextInt(4) gives 2 to 5.
        int randomVariables = minVariables + mRandom.nextInt(maxVariables - minVariables);
        String[] randomValues = new String[randomVariables];
        for (int i = 0 ; i < randomValues.length ; i++) {
            // Values lie in minRandomValue to maxRandomValue - 1, for example -100 to 99 for
            // means and 10 to 299 for sample sizes.
            int x = minRandomValue + mRandom.nextInt(maxRandomValue - minRandomValue);
            randomValues[i] = String.valueOf(x);
        }
        return TextUtils.join(",", randomValues);
    }

    private void setTextValue(int resID, String value) {
        EditText editText = findViewById(resID);
        // A missing view is skipped instead of throwing.
        if (editText != null) {
            editText.setText(value);
        }
    }

    private String getTextValue(int resID) {
        EditText editText = findViewById(resID);
        // A null result counts as missing input in dataValid.
        if (editText.getText() == null) {
            return null;
        }
        return editText.getText().toString();
    }

    private boolean dataValid() {
        // Has a side effect: the fields are overwritten with the current text even when validation
        // then fails.
        mSampleSizes = getTextValue(R.id.sampleSizesTextView);
        mVariableMeans = getTextValue(R.id.variablesMeansTextView);
        mVariableSDs = getTextValue(R.id.variablesSDsTextView);

        // Checks run in order, and the first failure shows its toast and returns false; later
        // fields are not recoloured.
        if (mSampleSizes == null || mVariableMeans == null || mVariableSDs == null ||
                mSampleSizes.isEmpty() || mVariableMeans.isEmpty() || mVariableSDs.isEmpty()) {
            Toast.makeText(SimulationActivity.this, R.string.please_enter_all_required_data, Toast.LENGTH_SHORT).show();
            return false;
        } else if (nonIntegerString(mSampleSizes, R.id.sampleSizesTextView)) {
            Toast.makeText(SimulationActivity.this, getString(R.string.non_integer_values_exists, getString(R.string.sizes_of_samples)), Toast.LENGTH_SHORT).show();
            return false;
        } else if (nonIntegerString(mVariableMeans, R.id.variablesMeansTextView)) {
            Toast.makeText(SimulationActivity.this, getString(R.string.non_integer_values_exists, getString(R.string.means_of_variables)), Toast.LENGTH_SHORT).show();
            return false;
        } else if (nonDoubleString(mVariableSDs, R.id.variablesSDsTextView)) {
            Toast.makeText(SimulationActivity.this, getString(R.string.non_double_values_exists, getString(R.string.sds_of_variables)), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // Only the means and SDs must have the same count; the number of groups is independent
            // of the number of variables.
            int meansCount = mVariableMeans.split(",").length;
            int sdsCount = mVariableSDs.split(",").length;
            if (meansCount != sdsCount) {
                Toast.makeText(SimulationActivity.this, getString(R.string.number_of_means_and_sds_differ, meansCount, sdsCount), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }
        }
    }

    private void simProgress(int value) {
        // Value 0 is the first step published; max - 1 is the last, so with 10000 tries the bar
        // hides on 9999.
        if (value == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        mProgressBar.setProgress(value);
        if (value == mProgressBar.getMax()-1) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private boolean nonIntegerString(String input, int resId) {
        // A single entry counts as invalid even if it is a number, so "30" fails; Integer.valueOf
        // does not trim, so "30, 40" also fails.
        boolean nonInteger = false;
        if (input == null || input.isEmpty()) {
            return true;
        } else {
            String[] array = input.split(",");
            if (array.length < 2) {
                nonInteger = true;
            }
            try {
                for (String s : array) {
                    Integer.valueOf(s);
                }
            } catch (NumberFormatException e) {
                nonInteger = true;
            }
        }

        // Colours the field red or black as a side effect of each check.
        if (nonInteger) {
            EditText editText = findViewById(resId);
            editText.setTextColor(Color.RED);
        } else {
            EditText editText = findViewById(resId);
            editText.setTextColor(Color.BLACK);
        }

        return nonInteger;
    }

    /**
     * Checks a field by its own id through nonIntegerString, which colours it, then sets the same
     * colour again.
     */
    private boolean nonIntegerEditText(EditText editText) {
        boolean nonInteger = false;
        if (editText.getText() == null) {
            nonInteger = true;
        }
        if (editText.getText() != null && nonIntegerString(editText.getText().toString(), editText.getId())) {
            nonInteger = true;
        }
        if (nonInteger) {
            editText.setTextColor(Color.RED);
        } else {
            editText.setTextColor(Color.BLACK);
        }

        return nonInteger;
    }

    /**
     * Applies the same rules as nonDoubleString, but only ever turns the text red; on success it
     * leaves the colour as it is.
     */
    private boolean nonDoubleEditText(EditText editText) {
        boolean nonDouble = false;
        if (editText.getText() == null || editText.getText().toString().isEmpty()) {
            nonDouble = true;
        } else {
            String[] array = editText.getText().toString().split(",");
            if (array.length < 2) {
                nonDouble = true;
                editText.setTextColor(Color.RED);
            } else {
                try {
                    for (String s : array) {
                        Double.valueOf(s);
                    }
                } catch (NumberFormatException e) {
                    nonDouble = true;
                    editText.setTextColor(Color.RED);
                }
            }
        }

        return nonDouble;
    }

    /**
     * Same rules as nonIntegerString with Double.valueOf, so "4.5" and "1e2" pass, but a single
     * value or an entry with spaces fails.
     */
    private boolean nonDoubleString(String input, int resID) {
        boolean nonDouble = false;
        if (input == null || input.isEmpty()) {
            return true;
        } else {
            String[] array = input.split(",");
            if (array.length < 2) {
                nonDouble = true;
            }
            try {
                for (String s : array) {
                    Double.valueOf(s);
                }
            } catch (NumberFormatException e) {
                nonDouble = true;
            }
        }
        if (nonDouble) {
            ((EditText)findViewById(resID)).setTextColor(Color.RED);
        } else {
            ((EditText)findViewById(resID)).setTextColor(Color.BLACK);
        }
        return nonDouble;
    }

    /**
     * Reaches the activity only through a WeakReference, and each callback returns early if the
     * activity has been collected.
     */
    private static class SimulationTask extends AsyncTask<Void, Integer, String> {

        private final WeakReference<SimulationActivity> mReference;

        SimulationTask(SimulationActivity activity) {
            mReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                // Once taken, this strong local keeps the activity reachable until the loop ends.
                SimulationActivity activity = mReference.get();
                if (activity == null)
                    return null;

                // These are the values the apply handler saved just before execute.
                String sampleSizes = PrefLab.get(activity).getSampleSizes();
                String variableMeans = PrefLab.get(activity).getVariableMeans();
                String variableSDs = PrefLab.get(activity).getVariableSDs();

                int[] sizes = Utils.getIntegersFromString(sampleSizes);
                double[] means = Utils.getDoublesFromString(variableMeans);
                double[] sds = Utils.getDoublesFromString(variableSDs);
                int numOfTries = PrefLab.get(activity).getTries();
                // The variable count follows the means; dataValid has made sure the SDs have the
                // same count.
                int numOfVariables = means.length;
                RandomSample randomSample = new RandomSample(sizes, means, sds, numOfVariables);
                float simThreshold = PrefLab.get(activity).getSimThreshold();

                int numOfPossibleFalseNegatives = 0;

                int numOfFalsePositives = 0;

                for (int i = 0; i < numOfTries; i++) {
                    Data randomData = Data.randomSamples(randomSample);
                    double analysis = randomData.analyse();
                    double pValueAnalysis = randomData.pValueAnalysis();
                    // Counts both tails: with threshold 0.05, a value below 0.05 or above 0.95 is
                    // counted. The same rule is applied to the second value below.
                    if (pValueAnalysis < simThreshold || pValueAnalysis > 1.0f - simThreshold) {
                        numOfPossibleFalseNegatives++;
                    }
                    if (analysis < simThreshold || analysis > 1.0f - simThreshold) {
                        numOfFalsePositives++;
                    }
                    // Delivered to onProgressUpdate on the main thread as 0 to numOfTries - 1.
                    publishProgress(i);
                }

                // All four values are passed as strings to fill the message template.
                return activity.getString(R.string.random_cases_message_dialog, String.valueOf(numOfPossibleFalseNegatives),
                        String.valueOf(numOfTries), String.valueOf(numOfFalsePositives), String.valueOf(simThreshold));
            } catch (Exception e) {
                // An exception without a message is shown by its name, so the dialog still appears
                // and the apply button is enabled again.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The activity may have been collected while the loop ran.
            SimulationActivity activity = mReference.get();
            if (activity == null)
                return;

            activity.simProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Null comes from a vanished activity.
            if (result == null)
                return;

            SimulationActivity activity = mReference.get();
            if (activity == null)
                return;

            Utils.showMessage(activity.getString(R.string.random_cases_title_dialog), result, activity);
            // Enabled again only when a message is shown; the early returns above leave it
            // disabled.
            View applyButton = activity.findViewById(R.id.applyButton);
            applyButton.setEnabled(true);
        }
    }
}
