/*
 * Renders a payment-card form and drives it as a small state machine over three modes (ADD,
 * REMOVE, EDIT); a presenter does the validation and network work and calls back into the view's
 * package-private setters. The form starts in ADD mode, and the presenter switches it to a
 * read-only REMOVE view of a saved card. From there, the host activity's toolbar edit button can
 * lead to EDIT mode. Country and region pickers are filled from bundled raw JSON resources, with a
 * region list kept per country at the same index as the country spinner. Results and removals go
 * back to the host activity through the CardAccountActions callback obtained in onAttach.
 */
package com.dranotix.presencesdk.resale;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.TmxCreatePaymentRequestBody.Address.Country;
import com.dranotix.presencesdk.resale.TmxCreatePaymentRequestBody.Address.Region;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that hosts the Add Card view for user to add/edit their credit cards.
 */
public class TmxAddCardView extends Fragment implements ToolbarChanger, TmxRemovePaymentConfirmationListener {
    private static final String TAG = TmxAddDepositAccountView.class.getSimpleName();
    /**
     * Set in onAttach only when the host activity implements the interface; otherwise it stays
     * null and every callback below is skipped silently.
     */
    private CardAccountActions mCallback;
    /**
     * Interface to delegate the add and remove operations to parent Activity.
     */
    interface CardAccountActions {
        void onAcquireCardAccountDetails(String cardId, TmxSetupPaymentAccountView.PaymentCard paymentCard);

        void onRemoveCardAccount(TmxSetupPaymentAccountView.PaymentCard paymentCard);
    }
    List<View> widgetsToSetFont = new ArrayList<>();
    /**
     * Arguments are attached only when non-null, so getArguments() later passed to the presenter
     * may be null.
     */
    public static TmxAddCardView newInstance(Bundle args) {
        TmxAddCardView fragment = new TmxAddCardView();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is logged rather than rethrown, so a host that does not implement the
            // interface still shows the form but never receives add or remove results.
            mCallback = (CardAccountActions) context;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Parent must implement the CardAccountActions", ex);
        }
    }

    @Override
    public void onPaymentAccountRemoveConfirmedOkay() {
        // The confirmation dialog can only come from showDeleteDialog, but the mode is checked
        // again in case it changed while the dialog was open.
        if (AccountOperation.REMOVE == mOperation) {
            mPresenter.removeExistingCardAccount();
        }
    }

    @Override
    public void onPaymentAccountRemoveConfirmedCancel() {
        Log.d(TAG, "user cancelled removing card account action.");
    }

    /**
     * Decides what the single action button does in its click handler: ADD validates then creates,
     * REMOVE asks for confirmation, EDIT validates then updates.
     */
    enum AccountOperation {
        ADD,
        REMOVE,
        EDIT
    }

    /**
     * Server error codes that handlePaymentCreationErrorResult maps onto specific form fields; any
     * other code ends up in a toast.
     */
    private static final int ADDRESS_FAILURE = 130035;
    private static final int CARD_NUMBER_FAILURE = 130033;
    private static final int EXPIRATION_DATE_FAILURE = 100099;
    private static final int DEBIT_CARD_NOT_ENABLED_FOR_CREDIT = 130034;
    private static final int INVALID_PHONE_NUMBER = 41006;

    private TmxAddCardPresenter mPresenter;

    TextInputEditText mTietCardNumber;
    TextInputEditText mTietCardMonthYear;
    TextInputEditText mTietCardHolderName;
    TextInputEditText mTietStreetAddress;
    TextInputEditText mTietStreetAddressTwo;
    TextInputEditText mTietCity;

    AppCompatSpinner mSpinnerState;
    AppCompatSpinner mSpinnerCountry;

    TextInputEditText mTietZipcode;
    TextInputEditText mTietPhoneNumber;

    private AppCompatButton mBtnAddAccount;
    private TextView mTvBillingInformation;

    List<Country> countryList;
    List<List<Region>> allRegionsList;
    /**
     * Country spinner position for which the state spinner's adapter was last built; -1 means none
     * has been built yet.
     */
    private int mRegionsCountryPosition = -1;

    private AccountOperation mOperation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new TmxAddCardPresenter(this, getArguments());
        // Every new fragment instance starts in ADD mode; only the presenter's display calls move
        // it to REMOVE, and updateUiForEditCreditCard moves it to EDIT.
        mOperation = AccountOperation.ADD;
        if (getActivity() instanceof TmxSetupPaymentAccountView) {
            // The edit button lives in the host activity's toolbar, not in this fragment's layout,
            // so it is looked up on the activity and wired to the presenter here.
            AppCompatButton mToolbarBtnPaymentEdit = getActivity().findViewById(R.id.presence_sdk_btn_payment_edit);
            if (mToolbarBtnPaymentEdit == null) {
                return;
            }
            mToolbarBtnPaymentEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Edit menu is clicked");
                    mPresenter.onEditStarted();
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_credit_card, container, false);
        mTietCardNumber = view.findViewById(R.id.presence_sdk_tiet_card_number);
        mTietCardMonthYear = view.findViewById(R.id.presence_sdk_tiet_month_year);
        mTietCardHolderName = view.findViewById(R.id.presence_sdk_tiet_cardholder_name);

        mTietStreetAddress = view.findViewById(R.id.presence_sdk_tiet_street_address);
        mTietStreetAddressTwo = view.findViewById(R.id.presence_sdk_tiet_address_two);
        mTietCity = view.findViewById(R.id.presence_sdk_tiet_city);
        mSpinnerCountry = view.findViewById(R.id.presence_sdk_spn_country);
        mSpinnerState = view.findViewById(R.id.presence_sdk_spn_state);

        mTietZipcode = view.findViewById(R.id.presence_sdk_tiet_postcode);
        mTietPhoneNumber = view.findViewById(R.id.presence_sdk_tiet_phone);
        mBtnAddAccount = view.findViewById(R.id.presence_sdk_btn_add_account);
        mTvBillingInformation = view.findViewById(R.id.presence_sdk_tv_billing_information);

        widgetsToSetFont.add(view.findViewById(R.id.presence_sdk_tv_card_detail_title));
        widgetsToSetFont.add(mTietCardNumber);
        widgetsToSetFont.add(mTietCardMonthYear);
        widgetsToSetFont.add(mTietCardHolderName);
        widgetsToSetFont.add(mTietStreetAddress);
        widgetsToSetFont.add(mTietStreetAddressTwo);
        widgetsToSetFont.add(mTietCity);
        widgetsToSetFont.add(mTietZipcode);
        widgetsToSetFont.add(mTietPhoneNumber);
        widgetsToSetFont.add(mBtnAddAccount);
        widgetsToSetFont.add(mTvBillingInformation);
        // Applies the shared typeface to every widget collected above in one call, so a new text
        // widget needs to be added to this list to get the font.
        TypeFaceUtil.setTypeFace(widgetsToSetFont);

        // The card number is normalised and checked on focus changes rather than per keystroke,
        // while the expiry date is checked on every text change.
        mTietCardNumber.setOnFocusChangeListener(CardFocusListener);
        mTietCardMonthYear.addTextChangedListener(ExpiresWatcher);
        ColorStateList backgroundTintList = ColorStateList.valueOf(PresenceSdkBrandingColor.getBrandingColor(getActivity()));
        ViewCompat.setBackgroundTintList(mBtnAddAccount, backgroundTintList);
        mBtnAddAccount.setTextColor(PresenceSdkThemeUtil.getTheme(getActivity()).getColor());
        mBtnAddAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connectivity check comes first, so an offline tap shows a toast and runs
                // neither validation nor the delete dialog in any mode.
                if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
                    TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
                    return;
                }
                if (AccountOperation.ADD == mOperation) {
                    if (mPresenter.validatePaymentData()) {
                        mPresenter.addNewCardAccount();
                    }
                } else if (AccountOperation.REMOVE == mOperation) {
                    showDeleteDialog();
                } else if (AccountOperation.EDIT == mOperation) {
                    if (mPresenter.validatePaymentData()) {
                        mPresenter.editCreditCard();
                    }
                }
            }
        });
        // Debit cards need no billing address or phone, so those widgets are hidden; card number,
        // expiry, holder name and zip code stay visible.
        if (mPresenter.mPaymentCard == TmxSetupPaymentAccountView.PaymentCard.DEBIT) {
            mTvBillingInformation.setVisibility(View.GONE);
            mTietStreetAddress.setVisibility(View.GONE);
            mTietStreetAddressTwo.setVisibility(View.GONE);
            mTietCity.setVisibility(View.GONE);
            mSpinnerState.setVisibility(View.GONE);
            mSpinnerCountry.setVisibility(View.GONE);
            mTietPhoneNumber.setVisibility(View.GONE);
        }

        // Countries come from a bundled raw resource; each country's mId names a second resource
        // with its regions, e.g. an id of 5 loads presence_sdk_regions_5.
        countryList = getCountriesFromRawFile("presence_sdk_countries");

        List<String> countryAbbrevs = new ArrayList<>();
        allRegionsList = new ArrayList<>();
        // allRegionsList is filled in the same order as countryAbbrevs, so spinner position i,
        // countryList index i and allRegionsList index i all refer to the same country.
        for (Country country : countryList) {
            countryAbbrevs.add(country.mCountryAbbrev);
            List<Region> regions = getRegionsFromRawFile("presence_sdk_regions_" + country.mId);
            allRegionsList.add(regions);
        }

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, countryAbbrevs);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCountry.setAdapter(countryAdapter);
        // Builds the state spinner for the country selected by default, so the state picker has
        // entries before the user touches the country spinner.
        setRegions();

        return view;
    }

    private ProgressDialog progressDialog;

    /**
     * Shows one non-cancellable spinner dialog while a request runs and dismisses it when called
     * with false.
     */
    void showProgress(boolean isLoading) {
        if (isLoading) {
            // Guards against stacking a second dialog when loading is reported twice before it
            // ends.
            if (progressDialog != null && progressDialog.isShowing()) return;
            // The dialog is created first and only then made transparent and given the custom
            // progress layout.
            progressDialog = ProgressDialog.show(getContext(), null, null, false, true);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setContentView(R.layout.presence_sdk_progress_bar);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    private void setRegions() {
        // Looks up the regions list at the same index as the selected country and replaces the
        // state spinner's adapter with its abbreviations. For example, if the second country is
        // selected (position 1), the state spinner gets the abbreviations from
        // allRegionsList.get(1).
        int countryPosition = mSpinnerCountry.getSelectedItemPosition();
        // The size check skips rebuilding when the position has no matching regions entry, leaving
        // the previous state adapter in place.
        if (allRegionsList != null && allRegionsList.size() > countryPosition) {
            List<Region> regionList = allRegionsList.get(countryPosition);
            List<String> regionAbbrevs = new ArrayList<>();
            for (Region region : regionList) {
                regionAbbrevs.add(region.mRegionAbbrev);
            }
            ArrayAdapter<String> regionAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, regionAbbrevs);
            regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerState.setAdapter(regionAdapter);
            // Records which country the current state adapter belongs to; the country spinner
            // listener compares against this to avoid rebuilding, which would reset the chosen
            // state.
            mRegionsCountryPosition = countryPosition;
        }
    }

    private void closeQuietly(InputStreamReader reader) {
        try {
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to close raw resource reader", e);
        }
    }

    private List<Country> getCountriesFromRawFile(String regionsFileName) {
        // The resource id is resolved by name at run time, which is what lets
        // getRegionsFromRawFile build per-country names such as presence_sdk_regions_ plus an id.
        int regionsId = getResources().getIdentifier(regionsFileName, "raw", getActivity().getPackageName());
        InputStream csvStream = getResources().openRawResource(regionsId);
        InputStreamReader csvStreamReader = new InputStreamReader(csvStream);

        Gson gson = new Gson();
        JsonObject jsonObject;
        // The whole resource is parsed into a JsonObject before the reader is closed; the finally
        // block closes it even when parsing throws.
        try {
            jsonObject = gson.fromJson(csvStreamReader, JsonObject.class);
        } finally {
            closeQuietly(csvStreamReader);
        }
        // Both country and region files keep their entries under a "regions" key, which is why the
        // two readers look up the same name.
        JsonArray jsonArray = jsonObject.getAsJsonArray("regions");

        // A TypeToken is used because a plain List.class would lose the element type, and Gson
        // would not know to build Country objects.
        Type listType = new TypeToken<List<Country>>() {
        }.getType();
        return gson.fromJson(jsonArray, listType);
    }

    /**
     * Same parsing steps as getCountriesFromRawFile, except the "regions" array becomes a list of
     * Region objects for one country.
     */
    private List<Region> getRegionsFromRawFile(String regionsFileName) {
        int regionsId = getResources().getIdentifier(regionsFileName, "raw", getActivity().getPackageName());
        InputStream csvStream = getResources().openRawResource(regionsId);
        InputStreamReader csvStreamReader = new InputStreamReader(csvStream);

        Gson gson = new Gson();
        JsonObject jsonObject;
        try {
            jsonObject = gson.fromJson(csvStreamReader, JsonObject.class);
        } finally {
            closeQuietly(csvStreamReader);
        }
        JsonArray jsonArray = jsonObject.getAsJsonArray("regions");

        Type listType = new TypeToken<List<Region>>() {
        }.getType();
        return gson.fromJson(jsonArray, listType);
    }

    private void showDeleteDialog() {
        // Cards flagged mIsClawback get an informational dialog instead of a confirmation, so they
        // cannot be removed from this screen.
        if (mPresenter.creditCard != null && mPresenter.creditCard.mIsClawback) {
            TmxRemoveClawbackCardDialog removeErrorDialog = new TmxRemoveClawbackCardDialog();
            removeErrorDialog.show(getFragmentManager(), "remove_card_error");
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("cancel_dialog_confirmation_message", getString(R.string.presence_sdk_remove_payment_account_confirmation));
            TmxRemovePaymentAccountConfirmationView removePaymentAccountDialogView = TmxRemovePaymentAccountConfirmationView.newInstance(bundle);
            // Registers this fragment as the listener, so the user's choice comes back through
            // onPaymentAccountRemoveConfirmedOkay or onPaymentAccountRemoveConfirmedCancel.
            removePaymentAccountDialogView.setListener(this);
            removePaymentAccountDialogView.show(getFragmentManager(), "remove_card_confirmation");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TmxSetupPaymentAccountView) getActivity()).setActionBarTitle(mPresenter.getTitle());

        // The presenter fills the form before the country listener is attached, so selections it
        // makes through displayCreditCardDetails are not handled by the listener code.
        mPresenter.refreshView();

        mSpinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Rebuilds regions only when the selected country differs from the one the state
                // adapter was built for. A selection event for the already-loaded country, such as
                // the one displayCreditCardDetails triggers, keeps the chosen state.
                if (i != mRegionsCountryPosition) {
                    setRegions();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Turns the toolbar edit button off again, because it belongs to the activity and would
        // otherwise stay enabled after this form is gone.
        if (getActivity() instanceof TmxSetupPaymentAccountView) {
            ((TmxSetupPaymentAccountView) getActivity()).enablePaymentEditButton(false);
        }
        closeKeyboard();
        // Dismisses any open progress dialog so it does not outlive the fragment's view.
        showProgress(false);
    }

    private void closeKeyboard() {
        // Hides the keyboard only when some view in the activity still holds focus; with no
        // focused view there is no window token to pass.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public String getTitle() {
        return mPresenter.getTitle();
    }

    @Override
    public int getIcon() {
        return mPresenter.getIcon();
    }

    void handlePaymentCreationResult(TmxSetupPaymentAccountView.PaymentCard paymentCard, String cardId) {
        if (null != mCallback) {
            mCallback.onAcquireCardAccountDetails(cardId, paymentCard);
        }
    }

    /**
     * A code of -1 shows nothing at all. The five known codes clear the related fields and put a
     * red hint in them; any other code shows a toast with the server message, or a generic message
     * when that is empty.
     */
    void handlePaymentCreationErrorResult(int errorCode, String errorMessage) {
        if (errorCode == -1) {
            return;
        }
        switch (errorCode) {
            case ADDRESS_FAILURE:
                // An address failure is not tied to one field, so street, city and zip code are
                // all cleared and marked.
                showValidationError(mTietStreetAddress, R.string.presence_sdk_error_resale_invalid_address);
                showValidationError(mTietCity, R.string.presence_sdk_error_resale_invalid_address);
                showValidationError(mTietZipcode, R.string.presence_sdk_error_resale_invalid_address);
                break;
            case CARD_NUMBER_FAILURE:
                showValidationError(mTietCardNumber, R.string.presence_sdk_error_resale_invalid_card_number);
                break;
            case DEBIT_CARD_NOT_ENABLED_FOR_CREDIT:
                showValidationError(mTietCardNumber, R.string.presence_sdk_error_resale_debit_not_enabled_credit);
                // The expiry is cleared as well when a debit card is rejected for credit use, so
                // both card fields are entered again.
                mTietCardMonthYear.setText("");
                break;
            case INVALID_PHONE_NUMBER:
                showValidationError(mTietPhoneNumber, R.string.presence_sdk_error_resale_invalid_phone_number);
                break;
            case EXPIRATION_DATE_FAILURE:
                showValidationError(mTietCardMonthYear, R.string.presence_sdk_error_resale_card_wrong_format);
                break;
            default:
                // Skips the toast when the fragment is detached, since a result can arrive after
                // the user has left.
                if (getContext() != null) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        TmxToast.showLong(getContext(), errorMessage);
                    } else {
                        TmxToast.showLong(getContext(), R.string.presence_sdk_error_resale_cant_add_card);
                    }
                }
                break;
        }
    }

    /**
     * Clears the user's input and shows the error as a red hint rather than with setError, so the
     * message sits where the text was.
     */
    void showValidationError(TextView view, int resError) {
        view.setText("");
        view.setHint(resError);
        view.setHintTextColor(Color.RED);
    }

    /**
     * Writes the presenter's formatted card number into the field and shows or clears the
     * invalid-number error.
     */
    void setCardText(boolean cardValid, String text) {
        mTietCardNumber.setText(text);
        // The cursor is moved to the end only for texts shorter than 20 characters; a longer text
        // keeps the cursor position setText leaves.
        if (text.length() < 20) {
            mTietCardNumber.setSelection(text.length());
        }
        if (!cardValid) {
            mTietCardNumber.setError(getString(R.string.presence_sdk_error_resale_card_invalid_number));
        } else {
            mTietCardNumber.setError(null);
        }
    }

    void setCardExpiryError() {
        mTietCardMonthYear.setError(getString(R.string.presence_sdk_error_resale_card_expired_already));
    }

    /**
     * Writes the presenter's formatted expiry back; the cursor jumps to the end only once a slash
     * is present, e.g. "12/" but not "1".
     */
    void setExpires(String text) {
        mTietCardMonthYear.setText(text);
        if (text.contains("/")) {
            mTietCardMonthYear.setSelection(text.length());
        }
    }

    void showCountriesSpinner(boolean show) {
        mSpinnerCountry.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the text from before each edit so the presenter receives both old and new values,
     * e.g. "1" then "12", and can tell typing from deleting.
     */
    private final TextWatcher ExpiresWatcher = new TextWatcher() {
        String prevText = "";

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            prevText = charSequence.toString();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            mPresenter.checkExpires(prevText, charSequence);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private final View.OnFocusChangeListener CardFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // On focus the presenter is asked to strip spaces. A masked number such as "xxxx xxxx
            // xxxx 1234" is then not digits only, so the field is cleared and must be typed again.
            if (hasFocus) {
                mPresenter.removeCardSpaces(mTietCardNumber.getText().toString());
                if (!TextUtils.isDigitsOnly(mTietCardNumber.getText().toString())) {
                    mTietCardNumber.getText().clear();
                }
            } else {
                // Checking runs when focus leaves the field, so the presenter sees the complete
                // number instead of each keystroke.
                mPresenter.checkCard(mTietCardNumber.getText().toString());
            }
        }
    };

    /**
     * Shows a saved debit account read-only, with only the last four digits, and turns the action
     * button into a remove button.
     */
    void displayDebitPaymentDetails(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositDebitCardAccount debitPayment) {
        mTietCardNumber.setEnabled(false);
        mTietCardMonthYear.setEnabled(false);
        mTietCardHolderName.setEnabled(false);
        mTietZipcode.setEnabled(false);

        mTietCardNumber.setText(String.format("xxxx xxxx xxxx %s", debitPayment.mLastFour));
        // The year is shortened by dropping its first two characters, e.g. month "07" and year
        // "2027" show as "07/27". When either part is missing or too short, no date is shown.
        if (debitPayment.mExpiryMonth != null && debitPayment.mExpiryYear != null
                && debitPayment.mExpiryYear.length() >= 2) {
            mTietCardMonthYear.setText(String.format("%s/%s", debitPayment.mExpiryMonth, debitPayment.mExpiryYear.substring(2)));
        }
        mTietCardHolderName.setText(debitPayment.mCardHolderName);

        if (debitPayment.mAddress != null) {
            mTietZipcode.setText(debitPayment.mAddress.mPostalCode);
        }
        mBtnAddAccount.setText(R.string.presence_sdk_remove_account);
        mOperation = AccountOperation.REMOVE;
    }

    /**
     * Shows a saved credit card read-only, fills the billing fields and spinners, switches the
     * button to remove, and lets the host's edit button start editing.
     */
    void displayCreditCardDetails(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditPayment) {
        mTietCardNumber.setEnabled(false);
        mTietCardMonthYear.setEnabled(false);
        mTietCardHolderName.setEnabled(false);
        mTietStreetAddress.setEnabled(false);
        mTietStreetAddressTwo.setEnabled(false);
        mTietCity.setEnabled(false);
        mTietZipcode.setEnabled(false);
        mTietPhoneNumber.setEnabled(false);
        mSpinnerState.setEnabled(false);
        mSpinnerCountry.setEnabled(false);

        mTietCardNumber.setText(String.format("xxxx xxxx xxxx %s", creditPayment.mLastFour));
        // The year is turned into text and its first two characters dropped, so 2027 shows as "27"
        // after the month, e.g. "07/27".
        String expiryYear = String.valueOf(creditPayment.mExpireYear);
        mTietCardMonthYear.setText(String.format("%s/%s", creditPayment.mExpireMonth, expiryYear.substring(2)));
        mTietCardHolderName.setText(creditPayment.mFirstName);

        if (creditPayment.mBillingAddress != null) {
            mTietStreetAddress.setText(creditPayment.mBillingAddress.mLine1);
            mTietCity.setText(creditPayment.mBillingAddress.mCity);
            mTietZipcode.setText(creditPayment.mBillingAddress.mPostalCode);
        }
        if (creditPayment.mPhone != null) {
            mTietPhoneNumber.setText(creditPayment.mPhone.mNumber);
        }

        SpinnerAdapter countrySpinnerAdapter = mSpinnerCountry.getAdapter();
        String countrySpinnerValue = null;
        if (creditPayment.mBillingAddress != null && creditPayment.mBillingAddress.mCountry != null) {
            countrySpinnerValue = creditPayment.mBillingAddress.mCountry.mAbbrev;
        }
        // Matches the saved country abbreviation against the spinner entries, ignoring case; with
        // no saved country, nothing matches and the spinner keeps its selection.
        for (int i = 0; i < mSpinnerCountry.getCount(); i++) {
            String item = (String) countrySpinnerAdapter.getItem(i);
            if (item.equalsIgnoreCase(countrySpinnerValue)) {
                // The country is selected without animation, and regions are rebuilt right away so
                // the state loop below searches the new country's regions instead of the old ones.
                mSpinnerCountry.setSelection(i, false);
                setRegions();
                break;
            }
        }

        SpinnerAdapter stateSpinnerAdapter = mSpinnerState.getAdapter();
        String stateSpinnerValue = null;
        if (creditPayment.mBillingAddress != null && creditPayment.mBillingAddress.mRegion != null) {
            stateSpinnerValue = creditPayment.mBillingAddress.mRegion.mAbbrev;
        }
        // Runs only after setRegions above, so the state abbreviation is looked up among the
        // selected country's regions.
        for (int i = 0; i < mSpinnerState.getCount(); i++) {
            String item = (String) stateSpinnerAdapter.getItem(i);
            if (item.equalsIgnoreCase(stateSpinnerValue)) {
                mSpinnerState.setSelection(i);
                break;
            }
        }
        mBtnAddAccount.setText(R.string.presence_sdk_remove_account);
        mOperation = AccountOperation.REMOVE;

        // Only credit cards enable the toolbar edit button; displayDebitPaymentDetails leaves it
        // alone, so saved debit accounts can only be removed.
        if (getActivity() instanceof TmxSetupPaymentAccountView) {
            ((TmxSetupPaymentAccountView) getActivity()).enablePaymentEditButton(true);
        }
    }

    /**
     * Reopens every field except the card number for editing, so an edit keeps the same card and
     * changes only its other details.
     */
    void updateUiForEditCreditCard() {
        mTietCardMonthYear.setEnabled(true);
        mTietCardHolderName.setEnabled(true);
        mTietStreetAddress.setEnabled(true);
        mTietStreetAddressTwo.setEnabled(true);
        mTietCity.setEnabled(true);
        mTietZipcode.setEnabled(true);
        mTietPhoneNumber.setEnabled(true);
        mSpinnerState.setEnabled(true);
        mSpinnerCountry.setEnabled(true);

        mOperation = AccountOperation.EDIT;
        mBtnAddAccount.setText(R.string.presence_sdk_edit_account);
    }


    /**
     * Reports a completed removal to the host activity; nothing happens when onAttach could not
     * obtain the callback.
     */
    void onCardAccountRemoved(TmxSetupPaymentAccountView.PaymentCard paymentCard) {
        if (null != mCallback) {
            mCallback.onRemoveCardAccount(paymentCard);
        }
    }
}
