/*
 * Base class for fragments: it inflates a layout chosen by the subclass, then calls initView,
 * initListener and initData in that fixed order. Listener and data setup can therefore rely on the
 * views looked up in initView. It also owns one non-cancellable progress HUD and a toast helper
 * shared by all subclasses.
 */
package com.norvera.videocall.ui.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;

public abstract class BaseFragment extends Fragment {
    private KProgressHUD progressHUD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        initView(rootView);
        initListener();
        initData();
        // progressHUD is null until this point, so showLoading and hideLoading must not run from
        // initView, initListener or initData. Loads started in onResume are fine, because onResume
        // runs after onCreateView.
        initLoading();
        return rootView;
    }

    private void initLoading() {
        // Not cancellable, so the user cannot dismiss it; every request path has to call
        // hideLoading.
        progressHUD = KProgressHUD.create(requireContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
    }

    protected void showLoading(String msg) {
        // The guard makes repeated calls harmless, but the label of a HUD that is already visible
        // is not updated.
        if (!progressHUD.isShowing()) {
            progressHUD.setLabel(msg);
            progressHUD.show();
        }
    }

    protected void hideLoading() {
        if (progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }

    protected void showToast(String msg) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }

    protected abstract int getLayoutId();

    protected abstract void initView(View rootView);

    protected abstract void initListener();

    protected abstract void initData();
}
