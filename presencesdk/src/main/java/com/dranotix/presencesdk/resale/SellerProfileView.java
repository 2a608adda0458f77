/*
 * Activity that shows and edits a seller profile. It builds a country spinner from a raw file and
 * loads one region list per country, fills the fields through the presenter, and reads them back
 * for saving. The presenter is created last in onCreate because onTakeView calls showInfo, which
 * needs the spinner adapters to be set up already. The save button only reports whether the form
 * is valid; the presenter decides what happens and calls back into enableEdit, showProgress,
 * getValues and finish.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SpinnerAdapter;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.TmxBaseActivity;
import com.dranotix.presencesdk.util.CountryHelper;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class SellerProfileView extends TmxBaseActivity {

    /**
     * Intent extra key for the profile JSON string that is handed to the presenter.
     */
    static final String EXTRA_SELLER_PROFILE_INFO = "seller_profile_info";

    private SellerProfilePresenter mPresenter;

    private EditText mEditFirstName;
    private EditText mEditLastName;
    private EditText mEditMobileNumber;
    private EditText mEditHomeNumber;
    private EditText mEditAddress;
    private EditText mEditAddress2;
    private AppCompatSpinner mSpinnerCountry;
    private AppCompatSpinner mSpinnerState;
    private EditText mEditCity;
    private EditText mEditZipCode;

    private AppCompatButton mBtnSave;
    private View mProgressView;

    /**
     * Parallel lists: entry i of mAllRegionsList holds the regions for country i, which is also
     * country spinner position i.
     */
    List<TmxCreatePaymentRequestBody.Address.Country> mCountryList;
    List<List<TmxCreatePaymentRequestBody.Address.Region>> mAllRegionsList;
    /**
     * Country position whose regions are currently in the state spinner. It starts at
     * INVALID_POSITION (-1), so the first real position always counts as different.
     */
    private int mRegionsCountryPosition = AdapterView.INVALID_POSITION;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.presence_sdk_activity_seller_profile);
        super.onCreate(savedInstanceState);

        mEditFirstName = findViewById(R.id.presence_sdk_seller_profile_first_name);
        mEditLastName = findViewById(R.id.presence_sdk_seller_profile_last_name);
        mEditMobileNumber = findViewById(R.id.presence_sdk_seller_profile_mobile_number);
        mEditHomeNumber = findViewById(R.id.presence_sdk_seller_profile_home_number);
        mEditAddress = findViewById(R.id.presence_sdk_seller_profile_address);
        mEditAddress2 = findViewById(R.id.presence_sdk_seller_profile_address_2);
        mSpinnerCountry = findViewById(R.id.presence_sdk_seller_profile_country);
        mSpinnerState = findViewById(R.id.presence_sdk_seller_profile_state);
        mEditCity = findViewById(R.id.presence_sdk_seller_profile_city);
        mEditZipCode = findViewById(R.id.presence_sdk_seller_profile_zip);
        mProgressView = findViewById(R.id.presence_sdk_seller_profile_progress);

        mCountryList = CountryHelper.getCountriesFromRawFile(this, "presence_sdk_countries");
        List<String> countryAbbrevs = new ArrayList<>();
        mAllRegionsList = new ArrayList<>();
        for (TmxCreatePaymentRequestBody.Address.Country country : mCountryList) {
            countryAbbrevs.add(country.mCountryAbbrev);
            // Each country's regions come from its own raw file, named by appending the country's
            // mId to a fixed prefix.
            List<TmxCreatePaymentRequestBody.Address.Region> regions = CountryHelper.getRegionsFromRawFile(this, "presence_sdk_regions_" + country.mId);
            mAllRegionsList.add(regions);
        }

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, countryAbbrevs);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCountry.setAdapter(countryAdapter);

        // Fills the state spinner for whatever country is selected right after the adapter is set.
        setRegions();

        mSpinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Skips reloading when this country's regions are already shown. For example,
                // showInfo calls setSelection(3, false) and then setRegions, which records 3. The
                // later callback with i=3 then does nothing, and the state adapter and its posted
                // selection are kept.
                if (i != mRegionsCountryPosition) {
                    setRegions();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mBtnSave = findViewById(R.id.presence_sdk_btn_seller_profile_save);
        mBtnSave.setTextColor(PresenceSdkThemeUtil.getTheme(this).getColor());
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.editSaveClicked(isValid());
            }
        });

        // The form starts read-only, matching mEditEnabled=false in the presenter.
        enableEdit(false);

        String infoStr = getIntent().getStringExtra(EXTRA_SELLER_PROFILE_INFO);

        mPresenter = new SellerProfilePresenter(infoStr);
        mPresenter.onTakeView(this);
    }

    private void setRegions() {
        int countryPosition = mSpinnerCountry.getSelectedItemPosition();
        // Only reloads when the list has an entry for the selected position.
        if (mAllRegionsList != null && mAllRegionsList.size() > countryPosition) {
            List<TmxCreatePaymentRequestBody.Address.Region> regionList = mAllRegionsList.get(countryPosition);

            List<String> regionAbbrevs = new ArrayList<>();
            for (TmxCreatePaymentRequestBody.Address.Region region : regionList) {
                regionAbbrevs.add(region.mRegionAbbrev);
            }

            ArrayAdapter<String> regionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, regionAbbrevs);
            regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mSpinnerState.setAdapter(regionAdapter);
            // Recording the position lets the selection listener skip redundant reloads.
            mRegionsCountryPosition = countryPosition;
        }
    }

    private boolean isValid() {
        return !(TextUtils.isEmpty(mEditFirstName.getText())
                || TextUtils.isEmpty(mEditLastName.getText())
                || TextUtils.isEmpty(mEditMobileNumber.getText())
                || TextUtils.isEmpty(mEditHomeNumber.getText())
                || TextUtils.isEmpty(mEditAddress.getText())
                || TextUtils.isEmpty(mEditCity.getText())
                || TextUtils.isEmpty(mEditZipCode.getText())
        );
    }

    @Override
    protected Toolbar getToolbar() {
        return findViewById(R.id.presence_sdk_tb_seller_profile);
    }

    void setActionBarTitle(String title) {
        setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the toolbar's up button, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mPresenter) {
            mPresenter.onDestroy();
        }
        // Drops the presenter reference once it has been told about the destroy.
        mPresenter = null;
    }

    public void showInfo(SellerProfileModel.SellerProfileInfoBody info) {
        mEditFirstName.setText(info.firstName);
        mEditLastName.setText(info.lastName);
        mEditMobileNumber.setText(info.address.mobilePhone);
        mEditHomeNumber.setText(info.address.homePhone);
        mEditAddress.setText(info.address.line1);
        mEditAddress2.setText(info.address.line2);

        SpinnerAdapter countrySpinnerAdapter = mSpinnerCountry.getAdapter();
        String countrySpinnerValue = null;

        if (null != info.address && null != info.address.country) {
            countrySpinnerValue = info.address.country;
        }

        for (int i = 0; i < mSpinnerCountry.getCount(); i++) {
            String item = (String) countrySpinnerAdapter.getItem(i);
            // The first adapter entry that equals the stored country ignoring case, or occurs
            // inside it, is chosen. For example, a stored "ABC" would match an entry "AB" if that
            // entry comes first.
            if ((countrySpinnerValue != null) && (item.equalsIgnoreCase(countrySpinnerValue) || countrySpinnerValue.contains(item))) {
                mSpinnerCountry.setSelection(i, false);
                // Reloads regions at once so the state search below looks through the chosen
                // country's regions, not the previous ones.
                setRegions();
                break;
            }
        }


        SpinnerAdapter stateSpinnerAdapter = mSpinnerState.getAdapter();
        String stateSpinnerValue = null;

        if (null != info.address && null != info.address.region) {
            stateSpinnerValue = info.address.region;
        }

        for (int i = 0; i < mSpinnerState.getCount(); i++) {
           final int final_i = i;
            String item = (String) stateSpinnerAdapter.getItem(i);
            // Matching ignores case; a null stored region never matches, so the state spinner
            // keeps its default.
            if (item.equalsIgnoreCase(stateSpinnerValue)) {
                // The state selection is applied later on the UI thread via post rather than
                // immediately after the new adapter is set.
                mSpinnerState.post(new Runnable() {
                    @Override
                    public void run() {
                        mSpinnerState.setSelection(final_i, false);
                    }
                });
                break;
            }
        }

        mEditCity.setText(info.address.city);
        mEditZipCode.setText(info.address.postalCode);
    }

    /**
     * Builds a fresh body from the current widget contents; country and region come back as the
     * abbreviation strings shown in the spinners.
     */
    public SellerProfileModel.SellerProfileInfoBody getValues() {
        SellerProfileModel.SellerProfileInfoBody info = new SellerProfileModel.SellerProfileInfoBody();
        info.firstName = mEditFirstName.getText().toString();
        info.lastName = mEditLastName.getText().toString();
        info.address.mobilePhone = mEditMobileNumber.getText().toString();
        info.address.homePhone = mEditHomeNumber.getText().toString();
        info.address.line1 = mEditAddress.getText().toString();
        info.address.line2 = mEditAddress2.getText().toString();

        int index = mSpinnerCountry.getSelectedItemPosition();
        SpinnerAdapter countrySpinnerAdapter = mSpinnerCountry.getAdapter();
        // The selected position indexes the adapter built from countryAbbrevs, so the saved
        // country is an abbreviation.
        info.address.country = (String) countrySpinnerAdapter.getItem(index);

        index = mSpinnerState.getSelectedItemPosition();
        SpinnerAdapter stateSpinnerAdapter = mSpinnerState.getAdapter();
        info.address.region = (String) stateSpinnerAdapter.getItem(index);
        info.address.city = mEditCity.getText().toString();
        info.address.postalCode = mEditZipCode.getText().toString();

        return info;
    }

    /**
     * Switches the button label between save and edit, and enables or disables every input,
     * including both spinners.
     */
    public void enableEdit(boolean b) {

        mBtnSave.setText(b ? R.string.presence_sdk_resale_edit_save :
                R.string.presence_sdk_resale_edit);

        mEditFirstName.setEnabled(b);
        mEditLastName.setEnabled(b);
        mEditMobileNumber.setEnabled(b);
        mEditHomeNumber.setEnabled(b);
        mEditAddress.setEnabled(b);
        mEditAddress2.setEnabled(b);
        mSpinnerCountry.setEnabled(b);
        mSpinnerState.setEnabled(b);
        mEditCity.setEnabled(b);
        mEditZipCode.setEnabled(b);
    }

    public void showProgress(boolean b) {
        mProgressView.setVisibility(b ? View.VISIBLE : View.GONE);
    }
}
