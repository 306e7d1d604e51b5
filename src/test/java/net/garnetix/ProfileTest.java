/*
 * Drives the profile screen end to end under Robolectric and asserts both what the views show and
 * what the fake backend in `server` records. Each test logs in by phone, builds and sets up the
 * main activity, and opens the profile through the drawer's first row with openProfile. It then
 * clicks views and fills dialog fields through field. Server calls finish asynchronously, so their
 * effects are polled with waitFor instead of being checked right after a click.
 */
package net.garnetix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.soundcloud.android.crop.CropImageActivity;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.LoginActivity;
import net.garnetix.preferences.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile (name and email, password, avatar) and logging out. */
public class ProfileTest extends AppTestBase {

    @Test
    public void userEditsNameAndEmailAndChangesThePassword() {
        logIn("+79990000002");
        ActivityController<GarnetixActivity> app = Robolectric.buildActivity(GarnetixActivity.class).setup();
        GarnetixActivity main = app.get();
        Fragment profile = openProfile(main);
        // The list fixes the profile's full visible text in order: initials, name, formatted phone
        // and the two action labels. Any extra or reordered label fails it.
        assertEquals(Arrays.asList("СО", "Светлана Орлова", "+7 (999) 000-00-02", "Сменить пароль", "Выйти"),
                texts(profile.getView()));

        profile.getView().findViewById(R.id.edit_name_phone).performClick();
        DialogFragment edit = dialog(profile, "EditProfileDialog");
        field(edit, R.id.article_field).setText("Света Орлова");
        field(edit, R.id.email_field).setText("sveta@example.com");
        edit.getDialog().findViewById(R.id.ok_button).performClick();
        // Waiting on the stored email first means the toast and the refreshed view texts below are
        // only read once the save has come back.
        waitFor("the new email", () -> "sveta@example.com".equals(Preferences.getInstance().getUserEmail()));
        Map<String, Object> user = server.state().userById(2);
        assertEquals("Света Орлова", user.get("name"));
        assertEquals("sveta@example.com", user.get("email"));
        assertEquals("На ваш email отправлено письмо для подтверждения", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(profile.getView()).containsAll(Arrays.asList("Света Орлова", "sveta@example.com")));
        // The new name must also reach the drawer, not only the profile fragment.
        assertTrue(texts(drawer(main)).contains("Света Орлова"));

        profile.getView().findViewById(R.id.change_password).performClick();
        DialogFragment password = dialog(profile, "ChangePasswordDialog");
        field(password, R.id.new_password_field).setText("newpass1");
        // The repeat field differs on purpose, so pressing OK shows the mismatch error on the
        // repeat field's TextInputLayout.
        field(password, R.id.repeat_password_field).setText("newpass2");
        password.getDialog().findViewById(R.id.ok_button).performClick();
        assertEquals(main.getString(R.string.error_password_not_equals),
                ((TextInputLayout) password.getDialog().findViewById(R.id.repeat_password_field)).getError().toString());
        field(password, R.id.repeat_password_field).setText("newpass1");
        password.getDialog().findViewById(R.id.ok_button).performClick();
        // The activity is paused, saved and stopped before the request completes, so the checks
        // below cover a reply that arrives while the activity is in the background.
        app.pause().saveInstanceState(new Bundle()).stop();
        waitFor("the new password", () -> "newpass1".equals(server.state().userById(2).get("password")));
        waitFor("the dialog to close", () -> !password.isAdded());
        assertEquals(main.getString(R.string.successful_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userCropsAndUploadsANewAvatar() throws Exception {
        logIn("+79990000002");
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        Fragment profile = openProfile(main);
        // Granting read access beforehand lets the change_logo click go straight to the content
        // picker, which the next line expects as the next intent started for a result.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.getView().findViewById(R.id.change_logo).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File photo = new File(main.getCacheDir(), "photo.png");
        // A 40×30 RGB PNG in the cache directory gives the picker result a real image file that
        // the cropper can load.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Returning the picked URI makes the app start the cropping activity, which is captured
        // next.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // Done is pressed only after the cropper's latest dialog has stopped showing.
        waitFor("the crop frame", () -> !ShadowDialog.getLatestDialog().isShowing());
        cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitFor("the crop", cropper::isFinishing);
        // Handing the cropper's own result code and intent back to the main activity is what
        // starts the upload.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        waitFor("the icon", () -> server.state().userById(2).get("iconId") != null);
        // The user's iconId points to the file record. It is stored as image/jpeg even though the
        // source image was a PNG.
        Map<String, Object> file = server.state().find("files", Json.l(server.state().userById(2), "iconId"));
        assertEquals("image/jpeg", file.get("type"));
        waitFor("the icon shown", () -> Preferences.getInstance().getUser().getIcon() != null);
        // The icon URL must end with the f1.garnetix.net host, the file's path and ".jpg".
        assertTrue(Preferences.getInstance().getUser().getIcon().endsWith("/f1.garnetix.net/" + file.get("path") + ".jpg"));
        // Once an icon exists, the image view is shown and the initials view is hidden.
        assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.icon).getVisibility());
        assertEquals(View.GONE, profile.getView().findViewById(R.id.short_name).getVisibility());
    }

    @Test
    public void logoutEndsTheSessionAndTheUserRowOpensTheLoginAgain() {
        logIn("+79990000001");
        // The token is read before logout so the server can later be checked for having dropped
        // that session.
        String token = Preferences.getInstance().getToken();
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        openProfile(main).getView().findViewById(R.id.logout_button).performClick();

        // Local logout is checked at once with no wait, while the session's end on the server is
        // polled.
        assertFalse(Preferences.getInstance().isUserAuthenticated());
        waitFor("the session to end", () -> server.state().userByToken(token) == null);
        waitFor("the catalog", () -> main.findFragment("CatalogFragment") != null);
        assertNull(main.findFragment("ProfileSettingsFragment"));
        assertEquals(Arrays.asList("Войти", "Каталог", "Акции", "Мои записи"), texts(drawer(main)));
        drawer(main).getChildAt(0).performClick();
        // The row is clicked twice, and the second click must again start LoginActivity, so it
        // opens the login every time and not only once.
        next(main, LoginActivity.class);
        drawer(main).getChildAt(0).performClick();
        assertNotNull(next(main, LoginActivity.class));
    }

    /** The drawer's user row opens the profile of a logged-in user. */
    private static Fragment openProfile(GarnetixActivity main) {
        drawer(main).getChildAt(0).performClick();
        // Polling is needed because the fragment is not found at once after the click.
        waitFor("the profile", () -> main.findFragment("ProfileSettingsFragment") != null);
        return main.findFragment("ProfileSettingsFragment");
    }

    /**
     * The ids passed here are TextInputLayout wrappers, so the helper unwraps each one to its
     * EditText. Passing any other view id throws ClassCastException.
     */
    private static android.widget.EditText field(DialogFragment dialog, int id) {
        return ((TextInputLayout) dialog.getDialog().findViewById(id)).getEditText();
    }
}
