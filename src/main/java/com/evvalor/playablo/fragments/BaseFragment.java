/*
 * Supplies a shared base for fragments that keeps one content view per fragment instance.
 * onCreateView asks the subclass for a view through getCreateView only the first time. On later
 * calls it detaches the cached view from its old parent, hands it back, and tells an optional
 * BaseFragmentListener that the view was reused. Each call also wires the optional header view to
 * the stored header listener. A single lazily built progress dialog is shared by showProgress and
 * hideProgress and dismissed in onDestroy, while onResume and onPause keep isFragmentVisible in
 * step with the lifecycle.
 */
package com.evvalor.playablo.fragments;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evvalor.playablo.R;
import com.evvalor.playablo.views.HomeHeaderView;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.MainThread;

public abstract class BaseFragment extends Fragment {

    //region - Variables
    protected View fragmentView;
    protected boolean isFragmentVisible = false;
    /**
     * Handed to the header view only during onCreateView, so a listener set later reaches the
     * header on the next view creation.
     */
    protected HomeHeaderView.HomeHeaderViewListener headerListener;
    private HomeHeaderView headerView;
    protected StorageManager storageManager;
    /**
     * Built on the first showProgress call and reused after that; only onDestroy clears it.
     */
    private Dialog dialog;
    private BaseFragmentListener baseFragmentListener;
    //endregion

    //region - Abstract Methods
    /**
     * return fragment view
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    public abstract View getCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    //endregion

    //region - Override Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Assigned before getCreateView runs, so subclasses may use storageManager while building
        // their view.
        storageManager = StorageManager.getInstance(getActivity());

        // Because fragmentView outlives view destruction, a subclass's getCreateView runs once per
        // fragment instance, not once per onCreateView.
        if (fragmentView == null) {
            fragmentView = getCreateView(inflater, container, savedInstanceState);
        } else {
            // A view can have only one parent, and the fragment container adds the returned view
            // again, so it is first removed from the container it was left in.
            if (fragmentView.getParent() != null) {
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
            }

            if (baseFragmentListener != null) {
                baseFragmentListener.onRecreateView(fragmentView);
            }
        }


        // Layouts without a view of this id get null here and skip the header wiring.
        headerView = fragmentView.findViewById(R.id.headerView);
        if (headerView != null) {
            headerView.setHeaderListener(headerListener);
        }

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field makes any later showProgress build a fresh dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
    //endregion

    //region - Utility Methods
    public void setBaseFragmentListener(BaseFragmentListener baseFragmentListener) {
        this.baseFragmentListener = baseFragmentListener;
    }

    //region - Listeners
    public void setHeaderListener(HomeHeaderView.HomeHeaderViewListener listener) {
        this.headerListener = listener;
    }
    //endregion

    //endregion

    //region - Utility Methods
    protected Drawable getDrawableImg(int drawableRsrcID) {
        return getResources().getDrawable(drawableRsrcID);
    }

    protected void showToast(String alertMsg) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent, so the layout's root params are not applied; the toast sits at
        // the bottom, 50 px up, for the long duration.
        View customToast = inflater.inflate(com.cyterix.decider.base.R.layout.toast_custom, null);
        TextView msgView = customToast.findViewById(com.cyterix.decider.base.R.id.message);
        msgView.setText(alertMsg);
        Toast toast = new Toast(getActivity());
        toast.setView(customToast);
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    protected void showToast(int alertMsgId) {
        String alertMsg = getResources().getString(alertMsgId);
        showToast(alertMsg);
    }

    protected void showProgress(String progressTxt, boolean cancelable) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.AppCompatAlertDialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Content is set on every call, so the message view is found again each time and a reused
        // dialog shows the new text; null or empty text falls back to a default message.
        dialog.setContentView(com.cyterix.decider.base.R.layout.dialog_custom);
        TextView textView = dialog.findViewById(com.cyterix.decider.base.R.id.tvMessage);
        if (TextUtils.isEmpty(progressTxt)) {
            progressTxt = "Please wait..";
        }
        textView.setText(progressTxt);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    protected void showProgress(int resourceId, boolean cancelable) {
        String progressTxt = getString(resourceId);
        showProgress(progressTxt, cancelable);
    }

    protected void hideProgress() {
        // Only dismisses; the dialog object is kept for reuse.
        if (dialog != null)
            dialog.dismiss();
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentVisible = true;
    }

    /**
     * For callers on a background thread, since dialogs must be touched on the UI thread.
     */
    protected void hideProgressInUIThread() {
        MainThread.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
    }
    //endregion

    //region - Inner Interface
    public interface BaseFragmentListener {
        /**
         * Receives the cached view when onCreateView returns it again instead of building a new
         * one.
         */
        void onRecreateView(View createdView);
    }
    //endregion
}
