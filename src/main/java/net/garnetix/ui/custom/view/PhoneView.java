/*
 * Builds a phone-number input from a country-code spinner, a text field and an error label. Codes
 * come from the repository at construction and can be replaced through setCodes. Both paths fill
 * the adapter and then preselect the entry whose country ISO matches the one saved in preferences.
 * Selecting a code caps the field at that code's used length, and validate then demands exactly
 * that many characters. getPhoneNumber joins the selected code with the typed text.
 */
package net.garnetix.ui.custom.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.data.Repository;
import net.garnetix.data.RepositoryImpl;
import net.garnetix.data.model.MobileCode;
import net.garnetix.preferences.Preferences;
import net.garnetix.view.SelectableSpinner;

/**
 * Логика для кастомного вью для ввода номера телефона
 */
public class PhoneView extends LinearLayout implements AdapterView.OnItemSelectedListener {

    private final Repository repository = RepositoryImpl.getInstance();

    /**
     * Field initializers run before the constructor body, so the codes are loaded before the
     * adapter is filled with them.
     */
    private List<MobileCode> codes = repository.getMobileCodes();
    private PhoneAdapter phoneAdapter;
    private AppCompatEditText phoneEditText;
    private MobileCode checkedCode;
    /**
     * Expected number length for the selected code; it stays 0 until a selection arrives.
     */
    private int checkedLimit;
    private TextView phoneError;
    private SelectableSpinner countriesSpinner;


    public PhoneView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);

        final View view = LayoutInflater.from(context).inflate(R.layout.phone_view, this);
        phoneEditText = (AppCompatEditText) view.findViewById(R.id.et_phone);
        phoneAdapter = new PhoneAdapter(getContext());
        phoneAdapter.setCountries(codes);

        phoneError = (TextView) view.findViewById(R.id.tv_error);
        countriesSpinner = (SelectableSpinner) view.findViewById(R.id.spinner_countries);
        // The listener is attached before setCurrentCode makes the first selection.
        countriesSpinner.setOnItemSelectedListener(this);
        countriesSpinner.setAdapter(phoneAdapter);

        phoneEditText.requestFocus();

        setCurrentCode();
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        checkedCode = codes.get(position);
        checkedLimit = checkedCode.getLengthUsed();
        // Replaces every filter on the field with a single length cap. For example, a code whose
        // used length is 10 lets at most 10 characters be typed.
        phoneEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(checkedLimit)});
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public boolean validate() {
        if (phoneEditText.getText() != null) {
            // An empty field and a field of the wrong length get different messages. With a limit
            // of 10, typing 9 characters fails the second check.
            if (phoneEditText.getText().length() == 0) {
                phoneError.setText(Garnetix.getStr(R.string.error_field_must_not_be_empty));
                phoneError.setVisibility(VISIBLE);
                return false;
            } else if (phoneEditText.getText().length() != checkedLimit) {
                phoneError.setText(Garnetix.getStr(R.string.error_phone_not_valid));
                phoneError.setVisibility(VISIBLE);
                return false;
            }
            // Hides any error left from an earlier failed check.
            phoneError.setVisibility(GONE);
            return true;
        } else return false;
    }

    public void setCodes(List<MobileCode> codes) {
        this.codes = codes;
        phoneAdapter.setCountries(this.codes);
        setCurrentCode();
    }

    public String getPhoneNumber() {
        if (phoneEditText.getText() != null && !codes.isEmpty()) {
            // The code comes first, with no plus sign, followed by the typed text. For example,
            // code 44 and the input "1234" give "441234".
            return checkedCode.getCode() + phoneEditText.getText().toString();
        } else return "";
    }

    private void setCurrentCode() {
        if (!codes.isEmpty()) {
            final String checkedCountryCode = Preferences.getInstance().getCheckedCountryCode();
            // Falls back to the first entry when no ISO matches. The loop does not break, so if
            // several entries share the ISO, the last one is chosen.
            int itemPosition = 0;
            for (int i = 0; i < codes.size(); i++) {
                final MobileCode item = codes.get(i);
                if (checkedCountryCode.equals(item.getCountry().getIso())) {
                    itemPosition = i;
                }
            }
            countriesSpinner.setSelection(itemPosition);
        }
    }
}
