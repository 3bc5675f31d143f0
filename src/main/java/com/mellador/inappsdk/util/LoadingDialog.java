/*
 * Shows and hides one transparent, layout-based progress dialog over the activity held by
 * GameEngineUtils. The single LoadingDialog instance keeps the last dialog, so showLoading and
 * hideLoading act on the same object. A show call does nothing when no activity is set or the
 * dialog is already visible.
 */
package com.mellador.inappsdk.util;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;

import com.mellador.paysdk.R;

public class LoadingDialog {
    private AlertDialog loadingDialog;

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * once and only when first needed.
     */
    private static final class SingletonHolder {
        private static final LoadingDialog INSTANCE = new LoadingDialog();
    }

    public static LoadingDialog getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private LoadingDialog() {
    }

    public void showLoading() {
        showLoadingDialog(true);
    }

    public void showLoadingDialog(boolean cancelable) {
        if (GameEngineUtils.getActivity() == null) {
            return;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        // The dialog and its cancelable flag are fixed at creation; later calls reuse them until the
        // activity changes, when the dialog is built again over the new one.
        if (loadingDialog == null || loadingDialog.getOwnerActivity() != GameEngineUtils.getActivity()) {
            loadingDialog = new AlertDialog.Builder(GameEngineUtils.getActivity())
                    .setView(LayoutInflater.from(GameEngineUtils.getActivity()).inflate(R.layout.loading, null))
                    .setCancelable(cancelable)
                    .create();
            loadingDialog.setOwnerActivity(GameEngineUtils.getActivity());

            // Clears the dialog window's default background so only the inflated layout is
            // visible.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        loadingDialog.show();
    }

    /**
     * The dialog object is kept after dismissing so a later show can reuse it.
     */
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
