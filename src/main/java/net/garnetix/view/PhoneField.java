/*
 * Combines a phone-number field with two spinners that list the same countries, one by code and
 * one by name, and keeps them on the same position. The country list is first built from the copy
 * cached in Preferences, then refreshed from a network query. When the server data differs, it is
 * cached and the adapters are rebuilt. Selecting a country sets the digit limit, which becomes a
 * length filter on the field and the target for length validation. setText and paste split a full
 * number into a country, chosen by its longest matching code, and the local digits.
 */
package net.garnetix.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.CountriesAdapter;
import net.garnetix.adapter.CountryNamesAdapter;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.PasteListener;
import net.garnetix.model.Country;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.FormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Combination of spinner and edit text for phone input.
 * It inflates the view_phone_input view.
 */
public class PhoneField extends LinearLayout implements AdapterView.OnItemSelectedListener {

    private ArrayList<Country> countriesList = new ArrayList<>();
    private MonitoringEditText phone;
    private Spinner countries;
    private Spinner countryNames;
    private CountriesAdapter adapter;
    private CountryNamesAdapter countryNamesAdapter;
    private Country checkedCountry;
    private TextView phoneError;
    private TextView label;
    private int checkedLimit;
    private boolean isHideLabel;

    private View container;
    private ValidationLengthListener lengthListener;

    /**
     * This constructor, used for XML inflation, is the only one that inflates the layout and finds
     * the child views. The other methods depend on those children.
     */
    public PhoneField(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container = inflater.inflate(R.layout.view_phone_input, this);

        phone = (MonitoringEditText) container.findViewById(R.id.login);
        phone.setPasteListener(createPasteListener());
        phone.addTextChangedListener(createDigitTextWatcher());

        // The adapters must exist before setupAdapter runs, because it hands them the country
        // list.
        adapter = new CountriesAdapter(getContext());
        countryNamesAdapter = new CountryNamesAdapter(getContext());
        phoneError = (TextView) container.findViewById(R.id.phone_error);

        adapter.setDropDownViewResource(R.layout.list_item_country_code);
        countryNamesAdapter.setDropDownViewResource(R.layout.list_item_country_name);

        label = (TextView) container.findViewById(R.id.phone_label);
        if (isHideLabel) {
            label.setVisibility(GONE);
        }

        countries = (Spinner) container.findViewById(R.id.countries);
        countryNames = (Spinner) container.findViewById(R.id.country_names);

        // Fills the spinners from the cached countries so the field works before the network reply
        // arrives.
        setupAdapter(Preferences.getInstance().getCountries());
        countries.setAdapter(adapter);
        countryNames.setAdapter(countryNamesAdapter);
        countries.setOnItemSelectedListener(this);
        countryNames.setOnItemSelectedListener(this);

        // Restores the country chosen earlier only when the cache gave a non-empty list.
        if (!countriesList.isEmpty()) {
            checkNeededItem(Preferences.getInstance().getCheckedCountryCode());
        }

        JSON prefCountries = Preferences.getInstance().getCountries();
        if (prefCountries != null) {
            setupAdapter(prefCountries);
        }

        queryCountries();
    }

    public PhoneField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PhoneField(Context context) {
        super(context);
    }

    /**
     * Builds a new list from each non-empty key of the JSON and gives the same list to both
     * adapters. Because of this, position i means the same country in both spinners and in
     * countriesList.
     */
    private void setupAdapter(JSON countries) {
        if (countries == null) {
            return;
        }

        countriesList = new ArrayList<>();

        for (String key : countries.keys()) {
            if (key.isEmpty()) {
                continue;
            }

            Country country = new Country(countries.getJSONObject(key));
            countriesList.add(country);
        }

        adapter.setCountries(countriesList);
        countryNamesAdapter.setCountries(countriesList);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        phone.setEnabled(isEnabled);
        countries.setEnabled(isEnabled);
        countryNames.setEnabled(isEnabled);
    }

    private void queryCountries() {
        final MultiPartQuery query = new MultiPartQuery(Queries.getAllCountries(), countriesResponse, container);
        query.execute();
    }

    private final HttpResponseListener countriesResponse = new HttpResponseListener() {
        @Override
        public void onAnswerReceived(JSONObject response) throws JSONException {
            JSON data = new JSON(response.getJSONObject("data"));

            JSON preferencesData = Preferences.getInstance().getCountries();

            // Compares the serialized JSON. Only changed data is saved and rebuilds the adapters,
            // so a matching reply leaves the current selection alone.
            if (preferencesData == null || !data.toString().equals(preferencesData.toString())) {
                Preferences.getInstance().setCountries(data.toString());
                // A null container means the views were never inflated, so only the cache is
                // updated.
                if (container == null) {
                    return;
                }

                setupAdapter(data);
                checkNeededItem(Preferences.getInstance().getCheckedCountryCode());
            }
        }

        @Override
        public void onError(String error, int code) {
            if (error != null) {
                Garnetix.showToast(error);
            }
        }
    };

    public String getCheckedCountryCode() {
        return checkedCountry.getTag();
    }

    private PasteListener createPasteListener() {
        return new PasteListener() {
            @Override
            public void onPaste(String value) {
                // Sends pasted text through setText, so a full number with a country code selects
                // that country and keeps only the local part.
                setText(value);
            }
        };
    }

    private TextWatcher createDigitTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                FormatUtils.getDigitPhone(s.toString());
                if (lengthListener != null) {
                    // A length counts as valid only when it equals the selected country's limit
                    // exactly; with a limit of 10, nine or eleven characters are invalid.
                    if (checkedLimit == s.length()) {
                        lengthListener.onValidLength();
                    }
                    else {
                        lengthListener.onInvalidLength();
                    }
                }
            }
        };
    }

    public interface ValidationLengthListener {

        void onValidLength();

        void onInvalidLength();
    }

    public void setLengthListener(ValidationLengthListener lengthListener) {
        this.lengthListener = lengthListener;
    }

    public int getLimit() {
        return checkedLimit;
    }

    private void checkNeededItem() {
        checkNeededItem(Preferences.getInstance().getCheckedCountryCode());
    }

    /**
     * Selects the last country whose tag equals the code, or position 0 when none matches. An
     * empty code changes nothing. Both spinners get the same position.
     */
    private void checkNeededItem(String checkedCode) {
        if (checkedCode.isEmpty()) {
            return;
        }

        int position = 0;
        for (int i = 0; i < countriesList.size(); i++) {
            Country country = countriesList.get(i);
            if (!country.getTag().isEmpty() && country.getTag().equals(checkedCode)) {
                position = i;
            }
        }

        countries.setSelection(position);
        countryNames.setSelection(position);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each spinner is set only when it differs, which keeps the two aligned.
        if (countries.getSelectedItemPosition() != position) {
            countries.setSelection(position);
        }

        if (countryNames.getSelectedItemPosition() != position) {
            countryNames.setSelection(position);
        }

        checkedCountry = countriesList.get(position);
        checkedLimit = checkedCountry.getLimit();

        // Replaces any earlier filters with one length filter for the new country's limit.
        phone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(checkedLimit) });
        // Setting the text again runs it through the new filter, so an 11-digit entry is cut to
        // its first 10 digits when the limit becomes 10.
        phone.setText(phone.getText());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public String getPhone() {
        // Prefixes the selected country's code to the local digits, which need a selection.
        return checkedCountry.getCode() + phone.getText().toString();
    }

    public String getPhoneWithoutCode() {
        return phone.getText().toString();
    }

    public boolean isEmpty() {
        return phone.getText().toString().isEmpty();
    }

    public int textLength() {
        return phone.getText().length();
    }

    public boolean testPhone() {
        if (phone.getText().length() == 0) {
            phoneError.setText(Garnetix.getStr(R.string.error_field_must_not_be_empty));
            phoneError.setVisibility(VISIBLE);
            return false;
        }

        // Non-empty input still fails unless its length equals the selected limit.
        if (phone.getText().length() != checkedLimit) {
            phoneError.setText(Garnetix.getStr(R.string.error_phone_not_valid));
            phoneError.setVisibility(VISIBLE);
            return false;
        }

        phoneError.setVisibility(GONE);
        return true;
    }

    public void hideLabel(boolean isHideLabel) {
        this.isHideLabel = isHideLabel;
        label.setVisibility(isHideLabel ? GONE : VISIBLE);
    }

    public void setText(String phone) {
        if (phone == null) {
            return;
        }

        if (countriesList.isEmpty()) {
            return;
        }

        if (phone.isEmpty()) {
            return;
        }

        // FormatUtils.getDigitPhone normalizes the number before matching. A result that is empty
        // stops the method.
        phone = FormatUtils.getDigitPhone(phone);

        if (phone.isEmpty()) {
            return;
        }

        // A leading 8 is replaced by 7 before matching codes, so 89123456789 becomes 79123456789.
        if (phone.charAt(0) == '8') {
            phone = '7' + phone.substring(1, phone.length());
        }

        boolean isCountryFound = false;
        int foundIndex = 0;
        String foundedSimilar = "";

        for (int i = 0; i < countriesList.size(); i++) {
            Country country = countriesList.get(i);
            String code = country.getClearCode();
            if (phone.startsWith(code)) {
                // Keeps the longest matching code whatever the list order. With codes 1 and 1242,
                // the number 12425551234 ends on 1242: 1242 replaces 1, and 1 never replaces 1242
                // because 1242 starts with it. For codes of equal length, the first one found
                // wins.
                if (!foundedSimilar.startsWith(code) && code.length() > foundedSimilar.length()) {
                    foundIndex = i;
                    foundedSimilar = code;
                    isCountryFound = true;
                }
            }
        }

        if (isCountryFound) {
            countries.setSelection(foundIndex);
            countryNames.setSelection(foundIndex);
        }
        else {
            // With no matching code, the stored country is selected again and foundedSimilar stays
            // empty, so the whole number goes into the field.
            checkNeededItem();
        }

        phone = phone.substring(foundedSimilar.length());

        // The remaining local digits pass through the current length filter.
        this.phone.setText(phone);
    }

    public void clear() {
        phone.setText("");
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        phone.addTextChangedListener(textWatcher);
    }
}
