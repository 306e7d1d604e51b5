/*
 * Captcha dialog that loads the image from the "url" argument, reads the user's answer, and sends
 * it with the "callback" argument as a multipart query. A successful answer reports
 * CAPTCHA_SUCCESS to the parent fragment and closes the dialog. An error shows its message as a
 * toast and leaves the dialog open for another try. The host is cast to AppCompatActivity to run
 * the query.
 */
package net.garnetix.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaDialog extends StateLossDialog {
    /**
     * Request code sent to the parent fragment's onActivityResult after successful verification.
     */
    public static final int CAPTCHA_SUCCESS = 12321;
    private EditText captchaText;
    private ImageView captchaView;
    private Button sendButton;

    public CaptchaDialog() {

    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_captcha, null);
        captchaText = (EditText) view.findViewById(R.id.captcha_text);
        captchaView = (ImageView) view.findViewById(R.id.captcha_image);
        // Views are kept in fields so setupDialogView and the click listener can reach them after
        // inflation.
        sendButton = (Button) view.findViewById(R.id.sent_button);

        AlertDialog dialog = new AlertDialog
                .Builder(getActivity())
                .setView(view)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        setCancelable(true);
        // Runs after the fields are assigned and reads the arguments, so the dialog must be
        // created with a bundle holding "url" and "callback".
        setupDialogView();
        return dialog;
    }

    @Override
    public AppCompatActivity getContext() {
        return (AppCompatActivity) getActivity();
    }

    private void setupDialogView() {
        String url = getArguments().getString("url");
        final String callback = getArguments().getString("callback");
        // The image loads asynchronously through the shared ImageLoader, using the app's display
        // options.
        ImageLoader.getInstance().displayImage(url, captchaView, Garnetix.getDisplayImageOptions());

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String captcha = captchaText.getText().toString();
                // Each tap starts a new query with the current text, even if it is empty; the
                // callback string was captured when the view was set up.
                new MultiPartQuery(Queries.captchaGenerate(captcha, callback), getContext(), captchaVerify, null, Garnetix.getStr(R.string.checking)).execute();
            }
        });
    }

    private final HttpResponseListener captchaVerify = new HttpResponseListener() {
        @Override
        public void onAnswerReceived(JSONObject object) throws JSONException {
            getParentFragment().onActivityResult(CAPTCHA_SUCCESS, Activity.RESULT_OK, null);
            dismiss();
        }

        @Override
        public void onError(String message, int id) {
            // A null message shows no toast, and the dialog stays open.
            if (message != null) {
                Garnetix.showToast(message);
            }
        }
    };
}
