/*
 * Profile settings screen. It fills the name, phone, email and avatar from the values stored in
 * Preferences, and it routes button taps to logout, the edit-profile dialog, the change-password
 * dialog or the avatar flow. The avatar flow runs in this order: storage permission, image pick,
 * square crop, file upload to the user's server, then a change-user-data request carrying the new
 * image id. Edits to name and email come back through onActivityResult and go to the same
 * change-user-data query. The flags isNameChanged, isEmailChanged and isIconChanged, along with
 * tempImage, are shared between the save methods, createParams and the response handler. They must
 * be set before createParams runs, because they decide which form fields are sent.
 */
package net.garnetix.fragment.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.UnsupportedEncodingException;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.dialog.login.ChangePasswordDialog;
import net.garnetix.dialog.login.EditProfileDialog;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.FileLoader;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.AppUser;
import net.garnetix.model.ServerImage;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.BlurExecutor;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.FormatUtils;
import net.garnetix.util.PermissionUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingsFragment extends ChildFragment implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to treat a result as edited name and email.
     */
    public static final int CHANGE_PROFILE = 222;
    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    public static final int READ_EXTERNAL_LOGO = 55;

    private View fragmentView;

    private TextView name;
    private TextView phone;
    private TextView email;

    /**
     * The change flags select which fields createParams sends. changeUserData clears the name and
     * email flags once the server accepts them.
     */
    private boolean isEmailChanged;
    private boolean isNameChanged;
    private boolean isIconChanged;

    /**
     * Stores the uploaded image so that createParams can read its id after saveImage has set
     * isIconChanged.
     */
    private ServerImage tempImage;

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.prof_settings));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the fragment as contributing to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_profile_settings, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initContentViews();
        fragmentView.findViewById(R.id.logout_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.change_password).setOnClickListener(this);
        fragmentView.findViewById(R.id.edit_name_phone).setOnClickListener(this);
        fragmentView.findViewById(R.id.change_logo).setOnClickListener(this);
        setupViews();
    }

    private void setupViews() {
        String phoneNumber = Preferences.getInstance().getUserPhone();
        phone.setText(FormatUtils.getUIPhone(phoneNumber));

        String userEmail = Preferences.getInstance().getUserEmail();
        // The email row is made visible only when an email is stored. Otherwise it keeps the
        // visibility set in the layout.
        if (userEmail != null) {
            email.setVisibility(View.VISIBLE);
            email.setText(userEmail);
        }

        String username = Preferences.getInstance().getUserName();
        name.setText(username);

        setupIcon();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.logout_button) {
            getContext().logout();
        }

        if (v.getId() == R.id.edit_name_phone) {
            showEditProfileDialog();
        }

        if (v.getId() == R.id.change_password) {
            showChangePasswordDialog();
        }

        if (v.getId() == R.id.change_logo) {
            checkPermissionLogo();
        }
    }

    private void checkPermissionLogo() {
        // Asks for the permission while it is not granted and opens the chooser directly
        // otherwise.
        if (PermissionUtils.isNotGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermission(getContext(), READ_EXTERNAL_LOGO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Garnetix.getStr(R.string.permission_rationale_external));
        } else {
            startImageChooser();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // The chooser opens only for this request code and only if the storage permission was
        // granted. A denial does nothing.
        if (requestCode == READ_EXTERNAL_LOGO
                && PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            startImageChooser();
        }
    }

    private void startImageChooser() {
        Crop.pickImage(getContext());
    }

    private void showChangePasswordDialog() {
        new ChangePasswordDialog().show(getChildFragmentManager(), ChangePasswordDialog.class.getSimpleName());
    }

    private void showEditProfileDialog() {
        new EditProfileDialog().show(getChildFragmentManager(), EditProfileDialog.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The views are updated before saveClick because saveClick computes the change flags by
        // comparing the view text with the stored values.
        if (resultCode == Activity.RESULT_OK && requestCode == CHANGE_PROFILE) {
            String name = data.getStringExtra("name");
            String email = data.getStringExtra("email");
            this.name.setText(name);
            this.email.setText(email);

            saveClick(name, email);
        }

        // A successful pick starts cropping. Every crop result, including a cancelled one, goes to
        // handleCrop, which ignores codes it does not handle.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            beginCrop(data.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        }
    }

    private void beginCrop(Uri source) {
        // Every crop writes to the same "cropped" file in the cache directory, so each new crop
        // replaces the previous one. asSquare forces a 1:1 result.
        Uri destination = Uri.fromFile(new File(getContext().getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(getContext());
    }

    private void handleCrop(int resultCode, Intent result) {
        // Only RESULT_OK uploads. RESULT_ERROR shows the crop error message, and any other code,
        // such as a cancel, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            Uri logoPath = Crop.getOutput(result);
            new FileLoader(logoPath.getPath(), createFileLoadListener())
                    .upload(Preferences.getInstance().getUser().getServer());
        } else if (resultCode == Crop.RESULT_ERROR) {
            Garnetix.showToast(Crop.getError(result).getMessage());
        }
    }

    private FileLoader.FilesLoadingListener createFileLoadListener() {
        // A null or empty upload result is ignored. Otherwise only the first uploaded image is
        // saved as the avatar.
        return images -> {
            if (images == null || images.size() == 0) {
                return;
            }
            saveImage(images.get(0));
        };
    }

    private void saveClick(String name, String email) {
        // Each flag is true when the view text differs from the value in Preferences. For example,
        // changing only the name sends the name and token, but no email.
        isNameChanged = !this.name.getText().toString().equals(Preferences.getInstance().getUserName());
        isEmailChanged = !this.email.getText().toString().equals(Preferences.getInstance().getUserEmail());

        // An empty name stops the save with a toast, after the flags have already been computed.
        if (this.name.getText().length() == 0) {
            Garnetix.showToast(Garnetix.getStr(R.string.name_may_not_be_empty));
            return;
        }

        new MultiPartQuery(Queries.changeUserData(), getContext(),
                createChangeDataResponse(name, email, null),
                createParams(), Garnetix.getStr(R.string.saving))
                .execute();
    }

    private void saveImage(ServerImage serverImage) {
        // Marks only the icon as changed, so this request sends the icon id and token without
        // resending name or email.
        this.isIconChanged = true;
        this.isNameChanged = false;
        this.isEmailChanged = false;
        this.tempImage = serverImage;

        new MultiPartQuery(Queries.changeUserData(), getContext(),
                createChangeDataResponse(null, null, serverImage),
                createParams(), Garnetix.getStr(R.string.saving))
                .execute();
    }

    private HttpEntity createParams() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        try {
            if (isNameChanged) {
                // The name is added as UTF-8 bytes, while email, icon id and token are added as
                // plain text bodies.
                builder.addBinaryBody("name", name.getText().toString().getBytes("UTF-8"));
            }

            if (isEmailChanged) {
                builder.addTextBody("email", email.getText().toString());
            }

            if (isIconChanged) {
                builder.addTextBody("icon", String.valueOf(tempImage.getId()));
            }

            // The token is added on every request, whatever the flags say.
            builder.addTextBody("token", Preferences.getInstance().getToken());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return builder.build();
    }

    private void setupIcon() {
        ImageView icon = (ImageView) fragmentView.findViewById(R.id.icon);
        TextView shortName = (TextView) fragmentView.findViewById(R.id.short_name);
        AppUser user = Preferences.getInstance().getUser();
        // With no stored user, both avatar views keep their layout state.
        if (user == null) {
            return;
        }
        // With no icon, a text badge built from the user's name is shown on a background derived
        // from the user id, and the image view is hidden.
        if (user.getIcon() == null) {
            shortName.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
            shortName.setText(FormatUtils.getShortName(user.getName(), 2));
            shortName.setBackground(ColorUtils.createFixedBackground(user.getId()));
        } else {
            shortName.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(user.getIcon(), icon, Garnetix.getLogoOptions());

            ImageView background = (ImageView) fragmentView.findViewById(R.id.logo_background);

            // The same icon URL is also blurred into the header background, scaled to a height of
            // 160.
            BlurExecutor blurExecutor = new BlurExecutor(background);
            blurExecutor.setImageHeight(160);
            blurExecutor.execute(user.getIcon());
        }
    }

    private HttpResponseListener createChangeDataResponse(final String name, final String email, final ServerImage image) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // A null reply leaves the stored profile and the flags unchanged.
                if (answer == null) return;

                // Name and email are stored first. The icon is updated only when this listener was
                // created for an image upload.
                changeUserData(name, email);
                if (image == null) return;
                Preferences.getInstance().setUserIcon(image.getLink());
                // Redraws the avatar and the blurred header from the newly stored icon link.
                setupIcon();
            }

            @Override
            public void onError(String error, int code) {
                Garnetix.showToast(error);
            }
        };
    }

    private void changeUserData(String name, String email) {
        // Each stored value is written only if its flag is set, and the flag is then cleared so a
        // later icon-only save does not apply it again.
        if (isNameChanged) {
            Preferences.getInstance().setUserName(name);
            getContext().update();
            isNameChanged = false;
        }

        if (isEmailChanged) {
            // After an email change the user is told that confirmation is needed, and the new
            // email is stored right away.
            Garnetix.showToast(Garnetix.getStr(R.string.hint_email_confirmation));
            Preferences.getInstance().setUserEmail(email);
            isEmailChanged = false;
        }
    }

    private void initContentViews() {
        name = (TextView) fragmentView.findViewById(R.id.name);
        phone = (TextView) fragmentView.findViewById(R.id.phone);
        email = (TextView) fragmentView.findViewById(R.id.email);
    }

    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }
}
