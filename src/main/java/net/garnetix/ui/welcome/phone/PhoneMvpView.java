/*
 * Callbacks the phone presenter drives: fill the code list, or move on to confirmation or to a
 * captcha step.
 */
package net.garnetix.ui.welcome.phone;

import java.util.List;

import net.garnetix.data.model.MobileCode;
import net.garnetix.ui.base.MvpView;

public interface PhoneMvpView extends MvpView {
    void updateView(List<MobileCode> mobileCodes);

    void openConfirmationFragment(String phoneNumber);

    void openCaptchaFragment(String captchaUrl, String callback);
}
