/*
 * Shows a yes/no dialog with a title and a message. The setters store the text and also push it to
 * the views if they already exist, and onCreate applies whatever was stored, so the text can be
 * set before or after the dialog is shown. Yes hands control to the confirm listener, which then
 * decides whether to dismiss; without a listener, yes just closes the dialog, and no always closes
 * it.
 */
package net.garravex.integritycheck;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

class WarningDialog extends Dialog implements View.OnClickListener {
    public interface OnConfirmListener {
        void confirm(WarningDialog dialog);
    }

    private String mTitle;
    private String mContent;
    private OnConfirmListener mOnConfirmListener;
    private TextView mTitleTextView;
    private TextView mContentTextView;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yesButton:
                if (mOnConfirmListener != null) {
                    // The listener receives the dialog so it can dismiss it once its action is
                    // done.
                    mOnConfirmListener.confirm(this);
                } else {
                    dismiss();
                }
                break;
            case R.id.noButton:
                dismiss();
                break;
        }
    }

    /**
     * The view is null until onCreate, so a call made before then only stores the text.
     */
    WarningDialog setTitle(String mTitle) {
        this.mTitle = mTitle;
        if (mTitleTextView != null) {
            mTitleTextView.setText(this.mTitle);
        }
        return this;
    }
    
    WarningDialog setContent(String mContent) {
        this.mContent = mContent;
        if (mContentTextView != null) {
            mContentTextView.setText(this.mContent);
        }
        return this;
    }

    WarningDialog setOnConfirmListener(OnConfirmListener listener) {
        this.mOnConfirmListener = listener;
        return this;
    }

    WarningDialog(@NonNull Context ctx) {
        super(ctx);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        // Android requires window features to be requested before content is set, so this runs in
        // the constructor, ahead of setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.drawable.round_white);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_warning);
        mTitleTextView = findViewById(R.id.titleTextView);
        // Applies text stored by setters called before the dialog was created.
        mTitleTextView.setText(mTitle);
        mContentTextView = findViewById(R.id.contentTextView);
        mContentTextView.setText(mContent);
        findViewById(R.id.yesButton).setOnClickListener(this);
        findViewById(R.id.noButton).setOnClickListener(this);
    }
}
