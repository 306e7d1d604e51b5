package net.garnetix.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.Unbinder;

import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.LoginActivity;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.preferences.Preferences;

/**
 * Base of the MVP screens: the MvpView calls a presenter makes (a progress dialog while loading,
 * toasts for messages, a snackbar for errors, the login screen when the token has expired) and the
 * keyboard and drawer helpers the screens use.
 */
public abstract class BaseMvpFragment extends ChildFragment implements MvpView {

    private ProgressDialog mProgressDialog;
    private Unbinder mUnBinder;

    /**
     * The binding is released with the fragment's view.
     */
    public void setUnBinder(Unbinder unBinder) {
        mUnBinder = unBinder;
    }

    @Override
    public void showLoading() {
        Activity activity = getActivity();
        // No dialog is shown without an activity or while it finishes, since the dialog needs that
        // activity's window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // One dialog is made on first use and reused, so repeated showLoading calls never stack
        // dialogs.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setMessage(getString(R.string.base_mvp_loading));
            // Back and outside touches cannot close it; only hideLoading does.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The server no longer accepts the user's token: the user is signed out here and the login
     * screen is opened (on the main screen the drawer goes back to the guest catalog first). On the
     * login screen itself nothing more is opened.
     */
    @Override
    public void openActivityOnTokenExpire() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The stored sign-in is cleared on every screen, including the login screen, before the
        // early return below.
        Preferences.getInstance().setUserAuthentication(false);
        Preferences.getInstance().deleteUser();
        // On the login screen nothing is opened, so a token error there does not stack a second
        // login screen.
        if (activity instanceof LoginActivity) {
            return;
        }
        if (activity instanceof GarnetixActivity) {
            GarnetixActivity garnetixActivity = (GarnetixActivity) activity;
            garnetixActivity.logout();
            garnetixActivity.startLoginScreen();
        } else {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    @Override
    public void showMessage(String message) {
        // A null text is dropped here, whereas onError puts the general error text in its place.
        if (message == null || getActivity() == null) {
            return;
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessage(@StringRes int resId) {
        // getString needs an attached fragment, so the activity is checked before the resource is
        // read.
        if (getActivity() == null) {
            return;
        }
        showMessage(getString(resId));
    }

    /**
     * Shown in a snackbar over the screen; before the view exists, in a toast. A null message
     * gives the general error text.
     */
    @Override
    public void onError(String message) {
        if (getActivity() == null) {
            return;
        }
        String text = message != null ? message : getString(R.string.error_something);
        View view = getView();
        // A snackbar needs a view attached to a window; before that the window token is null and a
        // toast is used.
        if (view != null && view.getWindowToken() != null) {
            Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onError(@StringRes int resId) {
        if (getActivity() == null) {
            return;
        }
        onError(getString(resId));
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            // Without a focused view the fragment's own view still gives a token of this window.
            focused = getView();
        }
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    /**
     * Opens the keyboard for the field that has the focus in this screen (the screens request it
     * for their input field), once the view is laid out.
     */
    public void showKeyboard() {
        final View root = getView();
        if (root == null) {
            return;
        }
        // Without a focused child the root view itself is given to the keyboard.
        final View target = root.findFocus() != null ? root.findFocus() : root;
        // Posted so it runs after the current layout pass. The activity is checked again inside
        // because the fragment may be detached by then.
        target.post(() -> {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public void enableNavigationDrawer() {
        if (getActivity() instanceof GarnetixActivity) {
            ((GarnetixActivity) getActivity()).enableDrawer();
        }
    }

    public void disableNavigationDrawer() {
        if (getActivity() instanceof GarnetixActivity) {
            ((GarnetixActivity) getActivity()).disableDrawer();
        }
    }

    @Override
    public void onDestroyView() {
        // A progress dialog left open would leak the activity's window.
        hideLoading();
        if (mUnBinder != null) {
            mUnBinder.unbind();
            // Cleared so a later onDestroyView does not unbind a second time.
            mUnBinder = null;
        }
        super.onDestroyView();
    }
}
