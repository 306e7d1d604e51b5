/*
 * Declares the screen operations the welcome presenter drives: opening each sign-in flow or
 * follow-up screen, showing the returned login options, and toggling content and phone-button
 * visibility.
 */
package net.garnetix.ui.welcome;

import java.util.List;

import net.garnetix.http.json.JSON;
import net.garnetix.ui.base.MvpView;

/**
 * View interface for {@link WelcomeFragment}
 */
public interface WelcomeMvpView extends MvpView {

    void openVkAuthDialog();

    void openOldAuthorization();

    void openTermsOfUse();

    void openGoogleAuthDialog();

    void openFacebookAuthDialog();

    void openGarnetixActivity(JSON json);

    void openPhoneFragment(String code);

    void setSocialTypes(List<String> types);

    void showContent();

    void hideContent();

    void showBtnPhone();
}
