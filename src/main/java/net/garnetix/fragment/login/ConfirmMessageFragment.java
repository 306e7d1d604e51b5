/*
 * Tells the user that a code will be sent to their phone, then starts the recovery phone check.
 * The button runs PhoneChecker with type recovery, passing the child fragment manager and this
 * fragment as captcha listener. Whether the check succeeds directly or through captchaSuccess, the
 * flow continues to ConfirmRemindFragment with both the formatted and the raw phone. The formatted
 * number built in onActivityCreated is kept for that hand-off.
 */
package net.garnetix.fragment.login;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.garnetix.R;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.util.FormatUtils;
import net.garnetix.util.PhoneChecker;

public class ConfirmMessageFragment extends ChildFragment implements View.OnClickListener, CaptchaFragment.CaptchaListener {

    private View view;
    private String uiPhoneNumber;

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setTitle(R.string.confirmation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_confirm_message, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((Button) view.findViewById(R.id.btn_send_code)).setOnClickListener(this);

        String phoneNumber = getArguments().getString("phone_number_without_code");

        // Built once from the country code and national number; it is shown in the HTML text and
        // reused when moving on.
        uiPhoneNumber = FormatUtils.getUIPhoneNumber(
                getArguments().getString("country_code"),
                phoneNumber);

        ((TextView) view.findViewById(R.id.txt_send_code))
                .setText(Html.fromHtml(getString(
                        R.string.confirmation_phone,
                        uiPhoneNumber)));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_code) {
            // The child fragment manager lets the checker attach fragments inside this one; this
            // fragment receives the captcha callbacks.
            PhoneChecker phoneChecker = new PhoneChecker(getContext(), getChildFragmentManager());
            phoneChecker.setType("recovery");
            phoneChecker.checkPhone(
                    getArguments().getString("phone"),
                    this::showConfirmRemindFragment,
                    this);
        }
    }

    /**
     * The next screen gets the display form under uiphone and the raw phone under phone.
     */
    private void showConfirmRemindFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("uiphone", uiPhoneNumber);
        bundle.putString("phone", getArguments().getString("phone"));
        getContext().setFragmentWithoutTransition(new ConfirmRemindFragment(), bundle, true);
    }

    @Override
    public void captchaSuccess() {
        showConfirmRemindFragment();
    }

    @Override
    public void captchaFailure() {

    }
}
