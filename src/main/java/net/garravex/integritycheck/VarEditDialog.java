/*
 * Shows a dialog that edits a variable's name and its mean and standard deviation for each group,
 * writing accepted input straight into the Variable object it was given. setVariable stores the
 * variable and group list; setupInput then builds a three-column grid of one header row and one
 * row per group, tagging each mean and sd field with its row index. The save branch of onClick
 * finds those fields again by the same tags, parses them and copies them back into the variable.
 * When a listener is set, saving and deleting are handed to it and it decides when to dismiss;
 * without one, the dialog closes itself.
 */
package net.garravex.integritycheck;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayout;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

class VarEditDialog extends Dialog implements View.OnClickListener {

    /**
     * Callbacks that take over closing: once a listener is set, neither save nor delete dismisses
     * the dialog, so each method must call dismiss itself if the dialog should close.
     */
    public interface OnVarEditListener {
        void onEdit(VarEditDialog dialog);
        void onDelete(VarEditDialog dialog, Variable var);
    }

    private EditText mVarNameEditText;
    private GridLayout mValuesGridLayout;
    private Variable mVariable;
    private List<Group> mGroups;
    private OnVarEditListener mOnVarEditListener;
    /**
     * Kept so onCreate can apply the delete button's visibility when setShowDelete ran before the
     * layout existed and found no button.
     */
    private boolean mShowDelete;

    @Override
    public void onClick(View v) {
        // Clicks from any other view id fall through and do nothing.
        switch (v.getId()) {
            case R.id.cancelButton:
                dismiss();
                break;
            case R.id.deleteButton:
                if (mOnVarEditListener != null) {
                    // The variable is passed as it is; unsaved edits in the fields are not applied
                    // before deletion.
                    mOnVarEditListener.onDelete(this, mVariable);
                } else {
                    dismiss();
                }
                break;
            case R.id.saveButton:
                // The tags "mean"+i and "sd"+i must match the ones set in setupInput. The
                // variable's value list is read by the same index as mGroups, so it needs at least
                // mGroups.size() entries. Every field is parsed before any value changes, so a
                // field that is not a number leaves the variable as it was and the dialog open.
                double[] means = new double[mGroups.size()];
                double[] sds = new double[mGroups.size()];
                try {
                    for (int i = 0; i < mGroups.size(); i++) {
                        EditText meanEditText = mValuesGridLayout.findViewWithTag("mean" + i);
                        means[i] = Double.valueOf(meanEditText.getText().toString());
                        EditText sdEditText = mValuesGridLayout.findViewWithTag("sd" + i);
                        sds[i] = Double.valueOf(sdEditText.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), R.string.please_enter_all_required_data, Toast.LENGTH_SHORT).show();
                    // Leaves the switch with the dialog still open and no value of the variable
                    // changed.
                    break;
                }
                // Writing starts only after every field has parsed, so the variable is never left
                // partly updated.
                for (int i = 0; i < mGroups.size(); i++) {
                    Value value = mVariable.getValues().get(i);
                    value.setMean(means[i]);
                    value.setSd(sds[i]);
                }
                // The name is taken as typed, with no check, so an empty name is accepted.
                mVariable.setName(mVarNameEditText.getText().toString());
                if (mOnVarEditListener != null) {
                    // onEdit gets the dialog, not the variable; the listener sees the new values
                    // through its own reference to the same Variable object.
                    mOnVarEditListener.onEdit(this);
                } else {
                    dismiss();
                }
                break;
        }
    }

    /**
     * Works before or after the dialog is created: it changes the button now if it exists and
     * always records the flag for onCreate. INVISIBLE hides the button but keeps its space in the
     * layout.
     */
    VarEditDialog setShowDelete(boolean showDelete) {
        View deleteButton = findViewById(R.id.deleteButton);
        if (deleteButton != null) {
            deleteButton.setVisibility(showDelete ? View.VISIBLE : View.INVISIBLE);
        }
        this.mShowDelete = showDelete;
        return this;
    }

    VarEditDialog(@NonNull Context ctx) {
        super(ctx, R.style.FilterDialogTheme);
        setCancelable(true);
        // Back dismisses the dialog, but a touch outside it does not.
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.drawable.round_white);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_var_edit);
        mVarNameEditText = findViewById(R.id.varNameEditText);
        mValuesGridLayout = findViewById(R.id.valuesGridLayout);
        findViewById(R.id.saveButton).setOnClickListener(this);
        findViewById(R.id.cancelButton).setOnClickListener(this);
        findViewById(R.id.deleteButton).setOnClickListener(this);
        setTitle(R.string.edit_var);
        View deleteButton = findViewById(R.id.deleteButton);
        if (deleteButton != null) {
            // Applies the stored flag, since a setShowDelete call made before creation had no
            // button to change.
            deleteButton.setVisibility(mShowDelete ? View.VISIBLE : View.INVISIBLE);
        }
        setupInput();
    }

    /**
     * Rebuilds the grid from mVariable and mGroups; removeAllViews first stops a repeated call,
     * such as from setVariable after creation, from stacking duplicate rows.
     */
    private void setupInput() {
        mVarNameEditText.setText(mVariable.getName());
        mValuesGridLayout.removeAllViews();
        mValuesGridLayout.setColumnCount(3);
        // Set rows: one header row plus one row per group
        mValuesGridLayout.setRowCount(mGroups.size() + 1);

        // Width 0 with a column weight of 1 makes the three columns share the grid's width
        // equally; row 0 is the header, column 0 the group name.
        GridLayout.LayoutParams groupLP = new GridLayout.LayoutParams(GridLayout.spec(0,1,1), GridLayout.spec(0,1,1));
        groupLP.width = 0;
        TextView groupTV = new TextView(getContext());
        groupTV.setPadding(10, 5, 10, 5);
        groupTV.setLines(1);
        groupTV.setEms(7);
        groupTV.setText(R.string.group);
        groupTV.setGravity(Gravity.CENTER);
        groupTV.setBackgroundResource(R.drawable.rect_pestehei);
        groupTV.setTextColor(Color.BLACK);
        groupTV.setTextSize(16);
        mValuesGridLayout.addView(groupTV, groupLP);

        GridLayout.LayoutParams meanLbLP = new GridLayout.LayoutParams(GridLayout.spec(0,1,1), GridLayout.spec(1,1,1));
        meanLbLP.width = 0;
        TextView meanLbTV = new TextView(getContext());
        meanLbTV.setPadding(10, 5, 10, 5);
        meanLbTV.setLines(1);
        meanLbTV.setEms(7);
        meanLbTV.setText(R.string.mean);
        meanLbTV.setGravity(Gravity.CENTER);
        meanLbTV.setBackgroundResource(R.drawable.rect_pestehei);
        meanLbTV.setTextColor(Color.BLACK);
        meanLbTV.setTextSize(16);
        mValuesGridLayout.addView(meanLbTV, meanLbLP);

        GridLayout.LayoutParams sdLbLP = new GridLayout.LayoutParams(GridLayout.spec(0,1,1), GridLayout.spec(2,1,1));
        sdLbLP.width = 0;
        TextView sdLbTV = new TextView(getContext());
        sdLbTV.setPadding(10, 5, 10, 5);
        sdLbTV.setLines(1);
        sdLbTV.setEms(7);
        sdLbTV.setText(R.string.sd);
        sdLbTV.setGravity(Gravity.CENTER);
        sdLbTV.setBackgroundResource(R.drawable.rect_pestehei);
        sdLbTV.setTextColor(Color.BLACK);
        sdLbTV.setTextSize(16);
        mValuesGridLayout.addView(sdLbTV, sdLbLP);


        // Row i+1 holds group i, so with two groups, rows 1 and 2 get fields tagged "mean0"/"sd0"
        // and "mean1"/"sd1", matching what the save branch reads back.
        for (int i = 0; i < mGroups.size(); i++) {
            Group group = mGroups.get(i);
            // The value at index i is taken to belong to group i; the two lists are paired only by
            // position.
            Value value = mVariable.getValues().get(i);
            double meanValue = value.getMean();
            double sdValue = value.getSd();

            GridLayout.LayoutParams groupNameLP = new GridLayout.LayoutParams(GridLayout.spec(i+1,1,1), GridLayout.spec(0,1,1));
            groupNameLP.width = 0;
            TextView groupNameTV = new TextView(getContext());
            groupNameTV.setPadding(10, 5, 10, 5);
            groupNameTV.setLines(1);
            groupNameTV.setEms(7);
            groupNameTV.setText(group.getName());
            groupNameTV.setGravity(Gravity.CENTER);
            groupNameTV.setBackgroundResource(R.drawable.rect_pestehei);
            groupNameTV.setTextColor(Color.BLACK);
            groupNameTV.setTextSize(16);
            mValuesGridLayout.addView(groupNameTV, groupNameLP);

            GridLayout.LayoutParams gridLP = new GridLayout.LayoutParams(GridLayout.spec(i+1, 1, 1), GridLayout.spec(1,1,1));
            gridLP.width = 0;
            EditText meanEditText = new EditText(getContext());
            meanEditText.setEms(5);
            // Lets the keyboard enter a sign and a decimal point, so values such as -1.5 can be
            // typed; save still parses the text with Double.valueOf.
            meanEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            meanEditText.setTag("mean" + i);
            // String.valueOf on a double always shows a decimal part, so a mean of 2 appears as
            // "2.0".
            meanEditText.setText(String.valueOf(meanValue));
            meanEditText.setBackgroundResource(R.drawable.rect);
            meanEditText.setGravity(Gravity.CENTER);
            meanEditText.setTextSize(18);
            mValuesGridLayout.addView(meanEditText, gridLP);

            gridLP = new GridLayout.LayoutParams(GridLayout.spec(i+1, 1, 1), GridLayout.spec(2,1,1));
            gridLP.width = 0;
            EditText sdEditText = new EditText(getContext());
            sdEditText.setEms(5);
            sdEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            sdEditText.setTag("sd" + i);
            sdEditText.setText(String.valueOf(sdValue));
            sdEditText.setBackgroundResource(R.drawable.rect);
            sdEditText.setGravity(Gravity.CENTER);
            sdEditText.setTextSize(18);
            mValuesGridLayout.addView(sdEditText, gridLP);
        }

    }

    /**
     * Can be called before or after creation: the views are null until onCreate, which then builds
     * the grid itself; afterwards, the grid is rebuilt here at once.
     */
    VarEditDialog setVariable(Variable var, List<Group> groups) {
        this.mVariable = var;
        this.mGroups = groups;
        if (mVarNameEditText != null && mValuesGridLayout != null) {
            setupInput();
        }
        return this;
    }

    VarEditDialog setOnVarEditListener(OnVarEditListener listener) {
        this.mOnVarEditListener = listener;
        return this;
    }
}
