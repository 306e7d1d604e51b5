/*
 * Shows a yes/no prompt naming a country and city taken from the arguments "country", "city" and
 * "country_code". Yes starts a validation query. If the response's data.count is above zero, a
 * search query follows. The first search result's id and city name are stored in Preferences and
 * passed to the parent fragment's onActivityResult with CITY_CODE, together with the country code.
 * No dismisses. An error from either query shows a toast and dismisses.
 */
package net.garnetix.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.NavigationActivity;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecifyCityDialog extends StateLossDialog implements View.OnClickListener {

    /**
     * Both values are kept from the arguments because both queries need them, and countryCode is
     * also put in the result intent.
     */
    private String city;
    private String countryCode;

    /**
     * Request code passed to the parent's onActivityResult so the parent can tell this result
     * apart from others.
     */
    public static final int CITY_CODE = 3123123;


    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_specified_city, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity()).setView(contentView);

        // getArguments() must be non-null, since the keys are read without a check.
        this.city = getArguments().getString("city");
        this.countryCode = getArguments().getString("country_code");
        String country = getArguments().getString("country");

        ((TextView)contentView.findViewById(R.id.city)).setText(country + ", " + this.city);

        // Both buttons share onClick, which branches on the view id.
        contentView.findViewById(R.id.no_button).setOnClickListener(this);
        contentView.findViewById(R.id.yes_button).setOnClickListener(this);

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialogBuilder.create();
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.no_button) {
            dismiss();
        }

        if(view.getId() == R.id.yes_button) {

            // The validation listener chains into getCityModel, so the search only runs after a
            // positive count.
            new MultiPartQuery(Queries.validateCity(city, countryCode), getContext(), createValidateListener(), null, Garnetix.getStr(R.string.checking)).execute();
        }
    }

    private HttpResponseListener createValidateListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {

                JSON data = new JSON(answer.getJSONObject("data"));

                // When count is zero or less, nothing further runs and the dialog stays shown.
                if(data.getInt("count") > 0) {
                    getCityModel();
                }
            }

            @Override
            public void onError(String errorText, int errorCode) {

                // A null errorText skips the toast, but the dialog is still dismissed.
                if(errorText != null) Garnetix.showToast(errorText);

                SpecifyCityDialog.this.dismissAllowingStateLoss();
            }
        };
    }

    private void getCityModel() {
        new MultiPartQuery(Queries.searchCity(city, countryCode), createCityListener()).execute();
    }

    private HttpResponseListener createCityListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {

                // An empty array skips both parseCity and the dismiss, so the dialog stays shown.
                JSONArray data = new JSONArray(answer.getJSONArray("data"));

                if (data.size() > 0) {
                    parseCity(data);
                    SpecifyCityDialog.this.dismissAllowingStateLoss();
                }
            }

            @Override
            public void onError(String errorText, int errorCode) {
                Garnetix.showToast(errorText);
                SpecifyCityDialog.this.dismissAllowingStateLoss();
            }
        };
    }

    private void parseCity(JSONArray data) {

        // Only the first search hit is used, even when several are returned.
        JSON firstObject = data.getJSONObject(0);
        int id = firstObject.getInt("id");

        String city = firstObject.getString("city");

        SimpleItem cityModel = new SimpleItem(id, city);
        // Preferences is updated before the parent is told, so the parent can already read the new
        // city there.
        Preferences.getInstance().setCity(cityModel);

        Intent intent = new Intent();
        intent.putExtra("city", cityModel);
        intent.putExtra("country_code", this.countryCode);
        // getParentFragment() must be non-null, so this dialog has to be shown from a fragment's
        // child fragment manager.
        getParentFragment().onActivityResult(SpecifyCityDialog.CITY_CODE, Activity.RESULT_OK, intent);
    }

    @Override
    public NavigationActivity getContext() {
        // Throws ClassCastException if the host activity is not a NavigationActivity.
        return (NavigationActivity) getActivity();
    }
}
