/*
 * Launch screen that decides where the user goes first. If the saved city has a name but no id,
 * the id is looked up by city name and country code, the first match is saved and the main
 * activity opens. Otherwise authenticated users see VisitFragment and everyone else goes straight
 * to the main activity. A button on the layout opens another installed app by package name, or
 * shows GarnetixDialog when that app is missing.
 */
package net.garnetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.dialog.GarnetixDialog;
import net.garnetix.fragment.VisitFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends NavigationActivity implements View.OnClickListener {

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.go_to_garnetix).setOnClickListener(this);
        // Example: a saved city with id 0 and a non-empty name triggers the lookup; id 0 with an
        // empty name, or any nonzero id, skips it.
        if (Preferences.getInstance().getCity().getId() == 0
                && !Preferences.getInstance().getCity().getValue().equals("")) {
            getCityModel();
        } else {
            startApp();
        }
    }

    @Override
    public int getLayoutId ( ) {
        return R.layout.screen_activity_relative;
    }

    private void startApp ( ) {
        if (Preferences.getInstance().isUserAuthenticated()) {
            // Pushed onto the back stack; back from it is handled by onBackPressed below.
            setFragment(new VisitFragment(), null, true);
        } else {
            startMainScreen();
        }
    }

    /**
     * по тексту города запрашиваем id
     */
    private void getCityModel ( ) {
        String countryCode = Preferences.getInstance().getCheckedCountryCode();
        String city = Preferences.getInstance().getCity().getValue();
        new MultiPartQuery(Queries.searchCity(city, countryCode), createCityListener()).execute();
    }

    private HttpResponseListener createCityListener ( ) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived ( JSONObject response ) throws JSONException {
                JSONArray cities = new JSONArray(response.getJSONArray("data"));
                // With no match the saved city is left unchanged. The main screen opens in both
                // cases, without the VisitFragment step that startApp would take.
                if (cities.size() > 0) {
                    JSON city = cities.getJSONObject(0);
                    int id = city.getInt("id");
                    String name = city.getString("city");
                    SimpleItem simpleItem = new SimpleItem(id, name);
                    Preferences.getInstance().setCity(simpleItem);
                }
                startMainScreen();
            }

            @Override
            public void onError ( String error, int code ) {
                // On failure only a toast is shown, and no screen is opened from here.
                Garnetix.showToast(error);
            }
        };
    }

    @Override
    public void onBackPressed ( ) {
        // findFragment also searches nested fragments, so VisitFragment is found at any depth;
        // while it exists, back leads on to the main screen instead of leaving.
        Fragment visitFragment = findFragment(VisitFragment.class.getSimpleName());
        if (visitFragment == null) {
            super.onBackPressed();
        } else {
            startMainScreen();
        }
    }

    @Override
    public void onClick ( View v ) {
        switch (v.getId()) {
            case R.id.go_to_garnetix:
                startGarnetix();
                break;
        }
    }

    private void startGarnetix ( ) {
        if (Garnetix.isAppInstalled("ru.garnetix")) {
            startActivity(getPackageManager().getLaunchIntentForPackage("ru.garnetix"));
        } else {
            new GarnetixDialog().show(getSupportFragmentManager(), GarnetixDialog.class.getSimpleName());
        }
    }

    public void startMainScreen ( ) {
        // Called before and after startActivity so neither side of the switch animates; finish
        // removes this screen so back from the main activity does not return here.
        overridePendingTransition(0, 0);
        startActivity(new Intent(StartActivity.this, Garnetix.getConfig().getMainActivityClass()));
        overridePendingTransition(0, 0);
        finish();
    }
}
