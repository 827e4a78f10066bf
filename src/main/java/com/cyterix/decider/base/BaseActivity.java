/*
 * Base activity for the app's screens. onCreate fills shared helpers before the superclass runs:
 * the storage and display singletons, the context and the resources. The utility methods show a
 * custom long toast, show a single reusable progress dialog, and hide it again. Toast and dialog
 * work is handed to MainThread.runOnUIThread rather than run directly. The one dialog field is
 * shared by showProgress, hideProgress and onDestroy, and onDestroy dismisses and drops it so that
 * it doesn't outlive the activity.
 */
package com.cyterix.decider.base;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyterix.decider.base.config.DisplayConfig;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.MainThread;

public class BaseActivity extends AppCompatActivity {

    //region - Variables
    public StorageManager storageManager;
    public Context mContext;
    public DisplayConfig displayConfig;
    protected Resources mRes;
    /**
     * The one progress dialog of this activity: created lazily by showProgress, reused on later
     * calls, dismissed by hideProgress and released in onDestroy.
     */
    private Dialog dialog;
    //endregion

    //region - Override Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled in before super.onCreate, so anything the superclass starts during creation, such
        // as restored fragments, already finds these fields set.
        mContext = this;
        storageManager = StorageManager.getInstance(this);
        displayConfig = DisplayConfig.getInstance(this);
        mRes = getResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed first and the reference cleared.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }
    //endregion

    //region - Utility Methods
    protected Drawable getDrawableImg(int drawableRsrcID) {
        return getResources().getDrawable(drawableRsrcID);
    }

    public void showToast(final String alertMsg) {
        MainThread.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = getLayoutInflater();
                // Inflated with a null parent because the toast owns the view; the layout must
                // hold a TextView with id message, or setText throws a NullPointerException.
                View customToast = inflater.inflate(R.layout.toast_custom, null);
                TextView msgView = customToast.findViewById(R.id.message);
                msgView.setText(alertMsg);
                Toast toast = new Toast(BaseActivity.this);
                toast.setView(customToast);
                // The y offset is in pixels, so the toast sits 50 px above the bottom edge
                // whatever the screen density.
                toast.setGravity(Gravity.BOTTOM, 0, 50);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    public void showToast(int alertMsgId) {
        String alertMsg = getResources().getString(alertMsgId);
        showToast(alertMsg);
    }

    public void showProgress(final String progressTxt, final boolean cancelable) {
        MainThread.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Created once and reused, so repeated calls update the same dialog instead of
                // stacking new ones; setContentView runs on every call and replaces the previous
                // layout.
                if (dialog == null) {
                    dialog = new Dialog(BaseActivity.this, R.style.AppCompatAlertDialogStyle);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                }
                dialog.setContentView(R.layout.dialog_custom);
                TextView textView = dialog.findViewById(R.id.tvMessage);
                // A null or empty text falls back to the default wait message.
                textView.setText(TextUtils.isEmpty(progressTxt) ? "Please wait.." : progressTxt);
                dialog.setCancelable(cancelable);
                dialog.show();
            }
        });
    }

    public void hideProgress() {
        MainThread.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The isShowing check skips a dialog that was never shown or is already dismissed;
                // the dialog object itself is kept for reuse.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    protected boolean isTablet() {
        // Read from a boolean resource, so the answer depends on which resource qualifiers match
        // the device's configuration.
        return getResources().getBoolean(R.bool.isTablet);
    }
    //endregion
}
