/*
 * Drives the login flows of LoginActivity against the local server: phone login or registration,
 * the SMS code, the captcha, password recovery, the welcome screen's login types, social tokens
 * and the VK web login. Tests put values into server.state().settings() before building the
 * activity (captchaAfterTries, loginPhone, loginSocial) to choose how the server answers. The
 * phone flows run openPhoneLogin then enterNumber, and the server's answer picks the next
 * fragment: RegistrationFragment for an unknown number, AuthorizationPasswordFragment for a known
 * one. Outcomes are checked in Preferences and in the server's tables of users, devices, SMS keys,
 * captchas and social accounts.
 */
package net.garnetix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.LoginActivity;
import net.garnetix.preferences.Preferences;
import net.garnetix.ui.VKLoginActivity;
import net.garnetix.ui.welcome.WelcomeFragment;
import net.garnetix.ui.welcome.WelcomePresenter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in or registering by phone and password, the welcome screen and social login. */
public class LoginTest extends AppTestBase {

    @Test
    public void guestRegistersAnUnknownNumberFromTheDrawer() {
        // The device token is set before login so that the app registers it under the new user.
        Preferences.getInstance().setDeviceToken("fcm-device-1");
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        // As a guest, the drawer's first row opens the login.
        drawer(main).getChildAt(0).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        enterNumber(openPhoneLogin(login), "9991234567");

        View form = shown(login, "RegistrationFragment");
        assertEquals("Номер не зарегистрирован, пройдите регистрацию", ShadowToast.getTextOfLatestToast());
        field(form, R.id.name_field).setText("Анна");
        field(form, R.id.last_name_field).setText("Ли");
        field(form, R.id.email_field).setText("anna@example.com");
        field(form, R.id.password_field).setText("qwerty1");
        form.findViewById(R.id.registration_button).performClick();
        DialogFragment sms = dialog(login.findFragment("RegistrationFragment"), "SmsAcceptDialog");
        // The SMS dialog shows the number with its +7 prefix, e.g. "9991234567" becomes
        // +79991234567.
        assertTrue(texts(sms.getDialog().getWindow().getDecorView()).contains("На номер +79991234567 будет отправлено СМС с кодом"));
        sms.getDialog().findViewById(R.id.install_button).performClick();

        View confirm = shown(login, "ConfirmPhoneFragment");
        ((EditText) confirm.findViewById(R.id.code_text)).setText(lastKey("79991234567"));
        confirm.findViewById(R.id.finish_registration_button).performClick();
        waitFor("the login to finish", login::isFinishing);
        Map<String, Object> user = server.state().userByPhone("79991234567");
        assertEquals("Анна Ли", user.get("name"));
        assertEquals("anna@example.com", user.get("email"));
        assertEquals("qwerty1", user.get("password"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        waitFor("the device token", () -> !server.state().where("devices", "device", "fcm-device-1").isEmpty());
        assertEquals(Json.i(user, "id"), Json.i(server.state().where("devices", "device", "fcm-device-1").get(0), "user"));

        // The login result is fed back to the main activity, which then shows the user's name and
        // formatted phone in the drawer.
        shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), Activity.RESULT_OK, new Intent());
        assertTrue(texts(drawer(main)).containsAll(Arrays.asList("Анна Ли", "+7 (999) 123-45-67", "Бонусы")));
        drawer(main).getChildAt(0).performClick();
        waitFor("the profile", () -> main.findFragment("ProfileSettingsFragment") != null);
        assertTrue(texts(main.findFragment("ProfileSettingsFragment").getView()).contains("anna@example.com"));
    }

    @Test
    public void knownNumberLogsInWithItsPasswordFromTheLoginPrompt() {
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        // A guest's review tap asks AuthenticationDialog first; its turn_on_button leads to the
        // login.
        layOut(companyFromCatalog(main, 0)).findViewById(R.id.add_review).performClick();
        Fragment company = main.findFragment("CompanyFragmentV2");
        DialogFragment prompt = dialog(company, "AuthenticationDialog");
        prompt.getDialog().findViewById(R.id.turn_on_button).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        enterNumber(openPhoneLogin(login), "9990000001");

        View password = shown(login, "AuthorizationPasswordFragment");
        assertEquals("+7 (999) 000-00-01", ((TextView) password.findViewById(R.id.phone_number)).getText().toString());
        ((EditText) password.findViewById(R.id.password)).setText("wrong1");
        // A wrong password only brings a toast: the login stays open and nobody is authenticated.
        assertEquals("Неверный пароль", toastOf(password.findViewById(R.id.sign_in_button)));
        assertFalse(login.isFinishing());
        assertFalse(Preferences.getInstance().isUserAuthenticated());

        ((EditText) password.findViewById(R.id.password)).setText("secret");
        password.findViewById(R.id.sign_in_button).performClick();
        waitFor("the login to finish", login::isFinishing);
        assertEquals(1, Preferences.getInstance().getUserId());
        // The stored token belongs to user 1 on the server.
        assertEquals(server.state().userById(1), server.state().userByToken(Preferences.getInstance().getToken()));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void forgottenPasswordIsRecoveredWithTheSmsKey() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enterNumber(openPhoneLogin(login), "9990000002");
        shown(login, "AuthorizationPasswordFragment").findViewById(R.id.remind_password).performClick();
        shown(login, "ConfirmMessageFragment").findViewById(R.id.btn_send_code).performClick();

        View remind = shown(login, "ConfirmRemindFragment");
        String key = lastKey("79990000002");
        ((EditText) remind.findViewById(R.id.code_text)).setText(key.equals("0000") ? "1111" : "0000");
        assertEquals("Неправильный код", toastOf(remind.findViewById(R.id.btn_continue)));
        assertNull(login.findFragment("ChangePasswordFragment"));

        ((EditText) remind.findViewById(R.id.code_text)).setText(key);
        remind.findViewById(R.id.btn_continue).performClick();
        View change = shown(login, "ChangePasswordFragment");
        ((EditText) change.findViewById(R.id.new_password)).setText("another2");
        ((EditText) change.findViewById(R.id.repeat_password)).setText("another2");
        change.findViewById(R.id.save_password).performClick();
        waitFor("the login", () -> Preferences.getInstance().isUserAuthenticated());
        // The new password is saved for user 2, who is then logged in.
        assertEquals("another2", server.state().userById(2).get("password"));
        assertEquals(2, Preferences.getInstance().getUserId());
    }

    @Test
    public void registrationAsksForTheCaptchaWhenTheServerWantsIt() {
        // With captchaAfterTries 0 the server asks for a captcha at the first attempt.
        server.state().settings().put("captchaAfterTries", 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enterNumber(openPhoneLogin(login), "9997776655");
        View form = shown(login, "RegistrationFragment");
        field(form, R.id.name_field).setText("Олег");
        field(form, R.id.last_name_field).setText("Ким");
        field(form, R.id.password_field).setText("qwerty1");
        form.findViewById(R.id.registration_button).performClick();
        DialogFragment sms = dialog(login.findFragment("RegistrationFragment"), "SmsAcceptDialog");
        sms.getDialog().findViewById(R.id.install_button).performClick();

        View captcha = shown(login, "CaptchaFragment");
        // No SMS key is sent while the captcha is unanswered, nor after a wrong answer.
        assertTrue(server.state().where("smsKeys", "number", "79997776655").isEmpty());
        ((EditText) captcha.findViewById(R.id.captcha_text)).setText("x");
        assertEquals("Неверно введены символы с картинки", toastOf(captcha.findViewById(R.id.btn_continue)));
        assertTrue(server.state().where("smsKeys", "number", "79997776655").isEmpty());

        List<Map<String, Object>> captchas = server.state().where("captchas", "number", "79997776655");
        ((EditText) captcha.findViewById(R.id.captcha_text)).setText(Json.str(captchas.get(0), "answer"));
        captcha.findViewById(R.id.btn_continue).performClick();
        View confirm = shown(login, "ConfirmPhoneFragment");
        ((EditText) confirm.findViewById(R.id.code_text)).setText(lastKey("79997776655"));
        confirm.findViewById(R.id.finish_registration_button).performClick();
        waitFor("the login", () -> Preferences.getInstance().isUserAuthenticated());
        assertEquals("Олег Ким", server.state().userByPhone("79997776655").get("name"));
    }

    @Test
    public void welcomeScreenShowsTheLoginTypesTheServerNames() {
        // loginPhone 0 hides the phone button and loginSocial names the social buttons shown, in
        // order.
        server.state().settings().put("loginPhone", 0);
        server.state().settings().put("loginSocial", Arrays.asList("google", "vk"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The parent of the terms link becomes visible once the login types have arrived.
        waitFor("the login types", () -> ((View) login.findViewById(R.id.tv_term_of_use).getParent()).getVisibility() == View.VISIBLE);
        View welcome = login.findFragment("WelcomeFragment").getView();
        assertEquals(Arrays.asList("Войти через соцсети", "Войти через Google", "Войти через ВКонтакте",
                "Условия использования"), texts(welcome));
    }

    @Test
    public void newSocialUserLinksAPhoneNumber() {
        server.state().settings().put("captchaAfterTries", 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An unknown Google token leads to PhoneFragment to link a phone number.
        socialToken(login, "google-token-1", "google");

        View phone = shown(login, "PhoneFragment");
        AdapterView<?> codes = phone.findViewById(R.id.spinner_countries);
        // The country codes load asynchronously; continuing before they arrive would lack the
        // prefix.
        waitFor("the mobile codes", () -> codes.getAdapter() != null && codes.getAdapter().getCount() > 0);
        ((EditText) phone.findViewById(R.id.et_phone)).setText("9995554433");
        phone.findViewById(R.id.btn_continue).performClick();

        View captcha = shown(login, "CaptchaFragment");
        Map<String, Object> asked = server.state().where("captchas", "number", "79995554433").get(0);
        ((EditText) captcha.findViewById(R.id.et_code)).setText(Json.str(asked, "answer"));
        captcha.findViewById(R.id.btn_continue).performClick();

        View confirm = shown(login, "ConfirmationFragment");
        assertTrue(texts(confirm).contains("Код отправлен на номер +7 (999) 555-44-33"));
        ((EditText) confirm.findViewById(R.id.et_code)).setText(lastKey("79995554433"));
        confirm.findViewById(R.id.btn_continue).performClick();
        waitFor("the login", () -> Preferences.getInstance().isUserAuthenticated());
        Map<String, Object> user = server.state().userByPhone("79995554433");
        // The social token is linked to the new user, who is then logged in with that phone.
        assertEquals(Json.i(user, "id"), Json.i(server.state().where("socialAccounts", "token", "google-token-1").get(0), "user"));
        assertEquals(Json.i(user, "id"), Preferences.getInstance().getUserId());
        assertEquals("79995554433", Preferences.getInstance().getUserPhone());
    }

    @Test
    public void linkedSocialAccountLogsInAtOnce() {
        // A social account already linked to user 2 logs in at once, without asking for a phone.
        server.state().insert("socialAccounts", Json.obj("social", "facebook", "token", "fb-token-1", "code", "c1", "user", 2));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        socialToken(login, "fb-token-1", "facebook");
        waitFor("the login", () -> Preferences.getInstance().isUserAuthenticated());
        assertEquals(2, Preferences.getInstance().getUserId());
        assertEquals("Светлана Орлова", Preferences.getInstance().getUserName());
        assertNull(login.findFragment("PhoneFragment"));
    }

    @Test
    public void vkAccountLinksAPhoneThenLogsInThroughItsSessionPage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        VKLoginActivity vk = openVk(login);
        vkRedirect(vk, "vk-code-42");
        // The VK screen's result is handed to the login, as the system would on its return.
        shadowOf(login).receiveResult(new Intent(login, VKLoginActivity.class), shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
        View phone = shown(login, "PhoneFragment");
        AdapterView<?> codes = phone.findViewById(R.id.spinner_countries);
        waitFor("the mobile codes", () -> codes.getAdapter() != null && codes.getAdapter().getCount() > 0);
        ((EditText) phone.findViewById(R.id.et_phone)).setText("9993332211");
        phone.findViewById(R.id.btn_continue).performClick();
        View confirm = shown(login, "ConfirmationFragment");
        ((EditText) confirm.findViewById(R.id.et_code)).setText(lastKey("79993332211"));
        confirm.findViewById(R.id.btn_continue).performClick();
        waitFor("the login", () -> Preferences.getInstance().isUserAuthenticated());
        int id = Json.i(server.state().userByPhone("79993332211"), "id");
        assertEquals(id, Json.i(server.state().where("socialAccounts", "token", "vk-code-42").get(0), "user"));
        // The email is changed on the server so the second login shows it came from the server's
        // data.
        server.state().userByPhone("79993332211").put("email", "username@mail.ru");

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        vk = openVk(again);
        HttpURLConnection redirect = vkRedirect(vk, "vk-code-42");
        WebView web = vk.findViewById(R.id.web_view);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Only the cookie's name=value part is sent, without its attributes, to fetch the session
        // page.
        page.setRequestProperty("Cookie", redirect.getHeaderField("Set-Cookie").split(";")[0]);
        Object viewer = shadowOf(web).getJavascriptInterface("HtmlViewer");
        Method showHtml = viewer.getClass().getMethod("showHTML", String.class);
        showHtml.setAccessible(true);
        // The page's HTML goes to the JavaScript interface as the WebView would deliver it.
        showHtml.invoke(viewer, new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        shadowOf(again).receiveResult(new Intent(again, VKLoginActivity.class), shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
        // The new token is the part of the redirect's Location after "#token=".
        String token = redirect.getHeaderField("Location").split("#token=")[1];
        waitFor("the second login", () -> token.equals(Preferences.getInstance().getToken()));
        assertEquals(id, Preferences.getInstance().getUserId());
        assertEquals("username@mail.ru", Preferences.getInstance().getUserEmail());
    }

    /** Taps the welcome screen's VK button and opens the VK screen that it starts. */
    private static VKLoginActivity openVk(LoginActivity login) {
        View content = login.findViewById(android.R.id.content);
        // The VK button appears only after the login types have loaded.
        waitFor("the VK button", () -> find(content, "Войти через ВКонтакте") != null);
        click(content, "Войти через ВКонтакте");
        return next(login, VKLoginActivity.class);
    }

    /** Plays VK: sends the code to the redirect_uri that the VK screen gave it and hands the answer's redirect to the screen's WebViewClient. */
    private static HttpURLConnection vkRedirect(VKLoginActivity vk, String code) throws IOException {
        WebView web = vk.findViewById(R.id.web_view);
        String redirectUri = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("redirect_uri");
        // Sends the code to the address that Garnetix.serverUrl builds from redirect_uri.
        HttpURLConnection answer = (HttpURLConnection) new URL(Garnetix.serverUrl(redirectUri) + "&code=" + code).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable.
        answer.setInstanceFollowRedirects(false);
        assertEquals(302, answer.getResponseCode());
        // The redirect goes to the VK screen's WebViewClient, as a page navigation would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, answer.getHeaderField("Location"));
        return answer;
    }

    /** The welcome screen once its login types came; its phone button opens the phone login. */
    private static View openPhoneLogin(LoginActivity login) {
        waitFor("the welcome screen", () -> login.findViewById(R.id.btn_phone) != null
                && login.findViewById(R.id.btn_phone).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.btn_phone).performClick();
        View auth = shown(login, "AuthorizationFragment");
        AdapterView<?> countries = auth.findViewById(R.id.countries);
        // Continuing needs a country code, so this waits for the country list to load.
        waitFor("the countries", () -> countries.getAdapter().getCount() > 0);
        return auth;
    }

    /** Types a number (without +7) and continues. */
    private static void enterNumber(View auth, String number) {
        ((EditText) auth.findViewById(R.id.login)).setText(number);
        // An enabled button shows the field accepted the number.
        assertTrue(auth.findViewById(R.id.btn_continue).isEnabled());
        auth.findViewById(R.id.btn_continue).performClick();
    }

    /** Hands a social network's token to the welcome screen's presenter, as the SDK callback does. */
    private static void socialToken(LoginActivity login, String token, String social) {
        waitFor("the welcome screen", () -> login.findFragment("WelcomeFragment") != null);
        try {
            // The presenter sits in the fragment's private field mPresenter, reached by
            // reflection; any reflection failure fails the test.
            Field presenter = WelcomeFragment.class.getDeclaredField("mPresenter");
            presenter.setAccessible(true);
            ((WelcomePresenter<?>) presenter.get(login.findFragment("WelcomeFragment"))).sendSocialTokenToServer(token, social);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the button and returns the message (toast) that the answer brings. */
    private static String toastOf(View button) {
        // Counting toasts before the tap makes the wait ignore any earlier toast.
        int before = ShadowToast.shownToastCount();
        button.performClick();
        waitFor("a message", () -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    private static EditText field(View form, int id) {
        // Form fields are TextInputLayouts; typing goes into their inner EditText.
        return ((TextInputLayout) form.findViewById(id)).getEditText();
    }

    /** The last SMS key the stand-in sent to the number. */
    private static String lastKey(String number) {
        List<Map<String, Object>> keys = server.state().where("smsKeys", "number", number);
        // Takes the last key where() returns for the number, so a later resend wins over an
        // earlier key.
        assertFalse("no SMS key sent to " + number, keys.isEmpty());
        return Json.str(keys.get(keys.size() - 1), "key");
    }
}
