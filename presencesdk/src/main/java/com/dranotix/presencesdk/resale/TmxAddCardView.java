/*
 * A form screen for entering, showing, editing and removing a payment card, with its billing
 * address. It follows a presenter pattern: onCreate builds a TmxAddCardPresenter over a
 * TmxAddCardModel, and the widget listeners forward input to that presenter. The presenter in turn
 * calls the package-private methods here (setCardText, setExpires, display…Details,
 * handlePayment…Result) to update the form. The shared field mOperation starts at ADD and decides
 * what the single action button does. Results go to the host activity through CardAccountActions,
 * so the host has to implement that interface.
 */
package com.dranotix.presencesdk.resale;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepo;
import com.dranotix.presencesdk.resale.posting.PostingPolicyRepoImpl;
import com.dranotix.presencesdk.util.CountryHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TmxToast;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

public class TmxAddCardView extends Fragment implements ToolbarChanger, TmxRemovePaymentConfirmationListener {

  /**
   * Server error codes matched in handlePaymentCreationErrorResult. Each one maps to the form
   * field that gets the error hint.
   */
  private static final int CARD_NUMBER_FAILURE = 130033;
  private static final int ADDRESS_FAILURE = 130035;
  private static final int INVALID_PHONE_NUMBER = 41006;
  private static final int DEBIT_CARD_NOT_ENABLED_FOR_CREDIT = 130034;
  private static final int EXPIRATION_DATE_FAILURE = 100099;
  private TmxAddCardPresenter mPresenter;
  private static final String TAG = TmxAddDepositAccountView.class.getSimpleName();

  /**
   * Callbacks to the host activity. onAttach takes them from the attaching Context, so only an
   * activity that implements this interface receives card results.
   */
  interface CardAccountActions {

    void onAcquireCardAccountDetails(String lastFourDigits, TmxSetupPaymentAccountView.PaymentCard mType);

    void onRemoveCardAccount(TmxSetupPaymentAccountView.PaymentCard mType);
  }

  private CardAccountActions mCallback;

  /**
   * A null bundle is simply not set, but onCreate later reads getArguments() without a check.
   * Callers therefore need to pass a non-null bundle.
   */
  public static TmxAddCardView newInstance(Bundle args) {
    TmxAddCardView view = new TmxAddCardView();
    if (args != null) {
      view.setArguments(args);
    }
    return view;
  }

  /**
   * If the host does not implement CardAccountActions, the cast failure is only logged and
   * mCallback stays null. Creation and removal results are then dropped silently by the null
   * checks further down.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      mCallback = (CardAccountActions) context;
    } catch (ClassCastException ex) {
      Log.e(TAG, "Parent must implement the CardAccountActions", ex);
    }
  }

  /**
   * This runs before onCreateView, so mPresenter and mOperation exist by the time the listeners
   * created there can fire.
   */
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PostingPolicyRepo policyRepo = new PostingPolicyRepoImpl(getContext());

    // The model receives the "resale_tickets" string and also the whole arguments bundle.
    TmxAddCardModel model = new TmxAddCardModel(getContext(), policyRepo,
            getArguments().getString("resale_tickets"),
            getArguments());

    mPresenter = new TmxAddCardPresenter(this, model);
    // Every new instance starts in ADD mode. Only display…Details and updateUiForEditCreditCard
    // move it to REMOVE or EDIT.
    mOperation = AccountOperation.ADD;

    if (getActivity() instanceof TmxSetupPaymentAccountView) {
      AppCompatButton mToolbarBtnPaymentEdit =
              getActivity().findViewById(R.id.presence_sdk_btn_payment_edit);
      // If the toolbar edit button is missing, onCreate returns early and no edit listener is
      // attached. Presenter creation is not affected because it already happened.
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
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // The widgets are bound first because the font, listener and adapter setup that follows all
    // use these references.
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

    mWidgetsToSetFont.add(view.findViewById(R.id.presence_sdk_tv_card_detail_title));
    mWidgetsToSetFont.add(mTietCardNumber);
    mWidgetsToSetFont.add(mTietCardMonthYear);
    mWidgetsToSetFont.add(mTietCardHolderName);
    mWidgetsToSetFont.add(mTietStreetAddress);
    mWidgetsToSetFont.add(mTietStreetAddressTwo);
    mWidgetsToSetFont.add(mTietCity);
    mWidgetsToSetFont.add(mTietZipcode);
    mWidgetsToSetFont.add(mTietPhoneNumber);
    mWidgetsToSetFont.add(mBtnAddAccount);
    mWidgetsToSetFont.add(mTvBillingInformation);

    TypeFaceUtil.setTypeFace(mWidgetsToSetFont);

    mTietCardNumber.setOnFocusChangeListener(mCardFocusListener);
    mTietCardMonthYear.addTextChangedListener(mExpiresWatcher);

    // The button is tinted with the branding colour, and its text colour comes from the SDK theme.
    ColorStateList backgroundTintList =
            ColorStateList.valueOf(
                    PresenceSdkBrandingColor.getBrandingColor(getActivity()));
    ViewCompat.setBackgroundTintList(mBtnAddAccount, backgroundTintList);
    mBtnAddAccount.setTextColor(PresenceSdkThemeUtil.getTheme(getActivity()).getColor());

    mBtnAddAccount.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The connectivity check comes before any mode-specific work, so no validation or
        // presenter call happens while the device is offline.
        if (!TmxNetworkUtil.isDeviceConnected(getContext())) {
          TmxToast.showLong(getContext(), R.string.presence_sdk_tmx_error_view_offline_error);
          return;
        }
        // Dispatch depends on mOperation. ADD and EDIT validate the form first and send nothing
        // when validation fails. REMOVE only opens the confirmation dialog; the actual removal
        // waits for onPaymentAccountRemoveConfirmedOkay.
        if (AccountOperation.ADD == mOperation) {
          if (mPresenter.validatePaymentData()) {
            mPresenter.addNewCardAccount();
          }
        } else if (AccountOperation.REMOVE == mOperation) {
          mPresenter.showDeleteDialog();
        } else if (AccountOperation.EDIT == mOperation) {
          if (mPresenter.validatePaymentData()) {
            mPresenter.editCreditCard();
          }
        }
      }
    });

    // Load Country info and associated State info.
    mCountryList = CountryHelper.getCountriesFromRawFile(getActivity(), "presence_sdk_countries");

    List<String> countryAbbrevs = new ArrayList<>();
    mAllRegionsList = new ArrayList<>();

    // Region files are named by country id, e.g. id 5 reads "presence_sdk_regions_5". A missing
    // file is logged, and an empty list is added for that country.
    for (TmxCreatePaymentRequestBody.Address.Country country : mCountryList) {
      countryAbbrevs.add(country.mCountryAbbrev);
      String resFileName = "presence_sdk_regions_" + country.mId;
      try {
        List<TmxCreatePaymentRequestBody.Address.Region> regions = CountryHelper.getRegionsFromRawFile(getActivity(), resFileName);
        mAllRegionsList.add(regions);
      } catch (Resources.NotFoundException ex) {
        Log.e(TAG, "Resource not found: " + resFileName);
        mAllRegionsList.add(new ArrayList<TmxCreatePaymentRequestBody.Address.Region>());
      }
    }

    // Country abbreviations sit in the same order as mCountryList and mAllRegionsList. setRegions
    // relies on that shared index.
    ArrayAdapter<String> countryAdapter =
            new ArrayAdapter<>(
                    getActivity(), android.R.layout.simple_spinner_item, countryAbbrevs);
    countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerCountry.setAdapter(countryAdapter);
    // The state spinner is filled once for the initial country selection, before any country
    // listener exists.
    setRegions();

    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ((TmxSetupPaymentAccountView) getActivity()).setActionBarTitle(mPresenter.getTitle());
    mPresenter.refreshView();
    // The country listener is attached after refreshView. From then on, each selection rebuilds
    // the state adapter through setRegions.
    mSpinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        setRegions();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // This disables the toolbar edit button, which displayCreditCardDetails may have enabled. It
    // also hides the keyboard and dismisses any progress dialog, so none of them outlive this
    // view.
    if (getActivity() instanceof TmxSetupPaymentAccountView) {
      ((TmxSetupPaymentAccountView) getActivity()).enablePaymentEditButton(false);
    }
    closeKeyboard();
    showProgress(false);
  }

  @Override
  public String getTitle() {
    return mPresenter.getTitle();
  }

  @Override
  public int getIcon() {
    return mPresenter.getIcon();
  }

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
  TextView mTvBillingInformation;
  private AppCompatButton mBtnAddAccount;
  private ProgressDialog mProgressDialog;
  /**
   * Countries read from the raw resource file. Positions match the country spinner entries.
   */
  List<TmxCreatePaymentRequestBody.Address.Country> mCountryList;
  /**
   * Region lists, one per country at the same index as mCountryList. An entry is empty when its
   * region file was not found.
   */
  List<List<TmxCreatePaymentRequestBody.Address.Region>> mAllRegionsList;
  /**
   * Widgets that receive the SDK typeface in onCreateView. The list is not cleared, so each call
   * to onCreateView appends again.
   */
  private List<View> mWidgetsToSetFont = new ArrayList<>();

  @Override
  public void onPaymentAccountRemoveConfirmedOkay() {
    // The removal only runs while the form is still in REMOVE mode. A confirmation that arrives
    // after a switch to EDIT does nothing.
    if (AccountOperation.REMOVE == mOperation) {
      mPresenter.removeExistingCardAccount();
    }
  }

  @Override
  public void onPaymentAccountRemoveConfirmedCancel() {
    Log.d(TAG, "user cancelled removing card account action.");
  }

  /**
   * Modes for the single action button, held in mOperation. The button label is changed along with
   * the mode in the display…Details and updateUiForEditCreditCard methods.
   */
  enum AccountOperation {
    ADD,
    REMOVE,
    EDIT
  }

  private AccountOperation mOperation;

  /**
   * When active is true and a dialog is already showing, this returns early so dialogs do not
   * stack. When active is false, the last dialog is dismissed if one was ever created.
   */
  void showProgress(boolean active) {
    if (active) {
      if (mProgressDialog != null && mProgressDialog.isShowing()) {
        return;
      }
      // show() is passed cancelable true, but setCancelable(false) below overrides it, so the user
      // cannot dismiss the spinner.
      mProgressDialog = ProgressDialog.show(getContext(), null, null, false, true);
      // The transparent window background leaves only the presence_sdk_progress_bar layout
      // visible.
      if (mProgressDialog.getWindow() != null) {
        mProgressDialog
                .getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      }
      mProgressDialog.setCanceledOnTouchOutside(false);
      mProgressDialog.setCancelable(false);
      mProgressDialog.setContentView(R.layout.presence_sdk_progress_bar);
    } else if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
  }

  /**
   * Rebuilds the state spinner from the region list at the selected country position. Nothing
   * happens when the region lists are not loaded or the position is past their end. A country
   * whose region file was missing produces an empty state spinner.
   */
  private void setRegions() {
    int countrySelectedPos = mSpinnerCountry.getSelectedItemPosition();
    if (mAllRegionsList != null && mAllRegionsList.size() > countrySelectedPos) {
      List<TmxCreatePaymentRequestBody.Address.Region> regionList = mAllRegionsList.get((countrySelectedPos));
      List<String> regionAbbrevs = new ArrayList<>();
      for (TmxCreatePaymentRequestBody.Address.Region region : regionList) {
        regionAbbrevs.add(region.mRegionAbbrev);
      }
      ArrayAdapter<String> regionAdapter =
              new ArrayAdapter<>(
                      getActivity(),
                      android.R.layout.simple_spinner_item,
                      regionAbbrevs);
      regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      mSpinnerState.setAdapter(regionAdapter);
    }
  }

  /**
   * For a clawback card, an error dialog is shown without a listener, so that path never leads to
   * removal. Otherwise a confirmation dialog is shown with this fragment as listener, and
   * confirming leads to onPaymentAccountRemoveConfirmedOkay.
   */
  void showDeleteDialog(boolean isClawBack) {
    if (isClawBack) {
      TmxRemoveClawbackCardDialog removeErrorDialog = new TmxRemoveClawbackCardDialog();
      removeErrorDialog.show(getFragmentManager(), "remove_card_error");
    } else {
      Bundle p = new Bundle();
      p.putString("cancel_dialog_confirmation_message",
              getString(R.string.presence_sdk_remove_payment_account_confirmation));
      TmxRemovePaymentAccountConfirmationView view = TmxRemovePaymentAccountConfirmationView.newInstance(p);
      view.setListener(this);
      view.show(getFragmentManager(), "remove_card_confirmation");
    }
  }

  /**
   * The keyboard is hidden only when the activity has a focused view, because the window token is
   * taken from that view.
   */
  private void closeKeyboard() {
    View view = getActivity().getCurrentFocus();
    if (view != null) {
      InputMethodManager imm =
              (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Forwards the last four digits and card type to the host, but only when onAttach managed to set
   * the callback.
   */
  void handlePaymentCreationResult(TmxSetupPaymentAccountView.PaymentCard paymentCard, String lastFourDigits) {
    if (mCallback != null) {
      mCallback.onAcquireCardAccountDetails(lastFourDigits, paymentCard);
    }
  }

  /**
   * An error code of -1 is ignored with no feedback. Known codes show a hint on the matching
   * field. Any other code shows a toast with the server's description, or a generic message when
   * the description is empty.
   */
  void handlePaymentCreationErrorResult(int errorCode, String errorDescription) {
    if (errorCode == -1) {
      return;
    }

    switch (errorCode) {
      case CARD_NUMBER_FAILURE:
        showValidationError(mTietCardNumber, R.string.presence_sdk_error_resale_invalid_card_number);
        break;
      // An address failure marks all three address fields together, because the code does not tell
      // which one failed.
      case ADDRESS_FAILURE:
        showValidationError(mTietStreetAddress, R.string.presence_sdk_error_resale_invalid_address);
        showValidationError(mTietCity, R.string.presence_sdk_error_resale_invalid_address);
        showValidationError(mTietZipcode, R.string.presence_sdk_error_resale_invalid_address);
        break;
      case INVALID_PHONE_NUMBER:
        showValidationError(mTietPhoneNumber, R.string.presence_sdk_error_resale_invalid_phone_number);
        break;
      case EXPIRATION_DATE_FAILURE:
        showValidationError(mTietCardMonthYear, R.string.presence_sdk_error_resale_card_wrong_format);
        break;
      // Besides the card-number hint, this also empties the expiry field.
      case DEBIT_CARD_NOT_ENABLED_FOR_CREDIT:
        showValidationError(mTietCardNumber, R.string.presence_sdk_error_resale_debit_not_enabled_credit);
        mTietCardMonthYear.setText("");
        break;
      default:
        // The toast is skipped when the fragment is no longer attached and has no context.
        if (getContext() != null) {
          if (!TextUtils.isEmpty(errorDescription)) {
            TmxToast.showLong(getContext(), errorDescription);
          } else {
            TmxToast.showLong(getContext(), R.string.presence_sdk_error_resale_cant_add_card);
          }
        }
    }
  }

  /**
   * The user's input is erased and the message is shown as a red hint in its place. The user sees
   * the error, but must retype the value.
   */
  void showValidationError(TextView field, int res) {
    field.setText("");
    field.setHint(res);
    field.setHintTextColor(Color.RED);
  }

  /**
   * The cursor is moved to the end only for text shorter than 20 characters. For example, "4111
   * 1111 1111 1111" is 19 characters, so the caret goes to position 19. A null error clears the
   * message shown on the field.
   */
  void setCardText(boolean valid, String text) {
    mTietCardNumber.setText(text);
    if (text.length() < 20) {
      mTietCardNumber.setSelection(text.length());
    }
    if (!valid) {
      mTietCardNumber.setError(getString(R.string.presence_sdk_error_resale_card_invalid_number));
    } else {
      mTietCardNumber.setError(null);
    }
  }

  void setCardExpiryError() {
    mTietCardMonthYear.setError(getString(R.string.presence_sdk_error_resale_card_expired_already));
  }

  /**
   * The caret is moved to the end only when the text contains "/". Text without a slash keeps
   * whatever cursor position setText leaves.
   */
  void setExpires(String text) {
    mTietCardMonthYear.setText(text);
    if (text.contains("/")) {
      mTietCardMonthYear.setSelection(text.length());
    }
  }

  void showCountriesSpinner(boolean showSpinner) {
    mSpinnerCountry.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
  }

  /**
   * The text from before the edit is kept in mPrevText, so the presenter can compare old and new
   * expiry text on each change.
   */
  private final TextWatcher mExpiresWatcher =
          new TextWatcher() {
            String mPrevText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              mPrevText = s.toString();
            }

            @Override
            public void onTextChanged(
                    CharSequence s, int start, int before, int count) {
              mPresenter.checkExpires(mPrevText, s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
          };

  /**
   * On focus gain, the presenter is asked to remove spaces, and the field is then read again. If
   * that text still holds anything other than digits, for example "4111a", it is cleared. On focus
   * loss, the presenter checks the current number.
   */
  private final View.OnFocusChangeListener mCardFocusListener =
          new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (hasFocus) {
                mPresenter.removeCardSpaces(mTietCardNumber.getText().toString());
                if (!TextUtils.isDigitsOnly(mTietCardNumber.getText().toString())) {
                  mTietCardNumber.getText().clear();
                }
              } else {
                mPresenter.checkCard(mTietCardNumber.getText().toString());
              }
            }
          };

  /**
   * Shows a stored debit card as read-only: only the card number, expiry, holder name and postcode
   * fields are filled and disabled. The button then switches to removal. Unlike the credit card
   * path, it does not enable the toolbar edit button.
   */
  void displayDebitPaymentDetails(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.DepositDebitCardAccount depositDebitCardAccount) {
    mTietCardNumber.setEnabled(false);
    mTietCardMonthYear.setEnabled(false);
    mTietCardHolderName.setEnabled(false);
    mTietZipcode.setEnabled(false);

    mTietCardNumber.setText(String.format("xxxx xxxx xxxx %s", depositDebitCardAccount.mLastFour));
    // Expiry is written only when both parts are present and the year has at least two characters.
    // For example, month "07" and year "2026" give "07/26".
    if (depositDebitCardAccount.mExpiryMonth != null && depositDebitCardAccount.mExpiryYear != null && depositDebitCardAccount.mExpiryYear.length() >= 2) {
      mTietCardMonthYear.setText(String.format("%s/%s", depositDebitCardAccount.mExpiryMonth,
              depositDebitCardAccount.mExpiryYear.substring(2)));
    }
    mTietCardHolderName.setText(depositDebitCardAccount.mCardHolderName);
    if (depositDebitCardAccount.mAddress != null) {
      mTietZipcode.setText(depositDebitCardAccount.mAddress.mPostalCode);
    }
    mBtnAddAccount.setText(R.string.presence_sdk_remove_account);
    mOperation = AccountOperation.REMOVE;
  }

  /**
   * Shows a saved credit card read-only: every field and both spinners are disabled. The toolbar
   * edit button is enabled so updateUiForEditCreditCard can be reached.
   */
  void displayCreditCardDetails(TmxResalePostingPolicyHostResponseBody.HostPostingPolicy.CreditCard creditCard) {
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

    mTietCardNumber.setText(String.format("xxxx xxxx xxxx %s", creditCard.mLastFour));
    String expiryYear = String.valueOf(creditCard.mExpireYear);
    // The numeric year becomes a string, and its first two characters are dropped. For example,
    // month 5 and year 2027 give "5/27".
    mTietCardMonthYear.setText(String.format("%s/%s", creditCard.mExpireMonth, expiryYear.substring(2)));
    mTietCardHolderName.setText(creditCard.mFirstName);
    if (creditCard.mBillingAddress != null) {
      mTietStreetAddress.setText(creditCard.mBillingAddress.mLine1);
      mTietCity.setText(creditCard.mBillingAddress.mCity);
      mTietZipcode.setText(creditCard.mBillingAddress.mPostalCode);
    }
    if (creditCard.mPhone != null) {
      mTietPhoneNumber.setText(creditCard.mPhone.mNumber);
    }

    SpinnerAdapter countrySpinnerAdapter = mSpinnerCountry.getAdapter();
    String countrySpinnerValue = null;
    if (creditCard.mBillingAddress != null && creditCard.mBillingAddress.mCountry != null) {
      countrySpinnerValue = creditCard.mBillingAddress.mCountry.mAbbrev;
    }
    // Country and state are matched against the spinner text without regard to case. If nothing
    // matches, or the card has no country, the current selection stays.
    for (int index = 0; index < mSpinnerCountry.getCount(); index++) {
      String value = (String) countrySpinnerAdapter.getItem(index);
      if (value.equalsIgnoreCase(countrySpinnerValue)) {
        // setRegions is called directly so the state adapter already holds this country's regions
        // when the state loop below searches it. It does not wait for the item-selected listener.
        mSpinnerCountry.setSelection(index, false);
        setRegions();
        break;
      }
    }

    SpinnerAdapter stateSpinnerAdapter = mSpinnerState.getAdapter();
    String stateSpinnerValue = null;
    if (creditCard.mBillingAddress != null && creditCard.mBillingAddress.mRegion != null) {
      stateSpinnerValue = creditCard.mBillingAddress.mRegion.mAbbrev;
    }
    for (int index = 0; index < mSpinnerState.getCount(); index++) {
      String value = (String) stateSpinnerAdapter.getItem(index);
      if (value.equalsIgnoreCase(stateSpinnerValue)) {
        mSpinnerState.setSelection(index);
        break;
      }
    }

    mBtnAddAccount.setText(R.string.presence_sdk_remove_account);
    mOperation = AccountOperation.REMOVE;
    if (getActivity() instanceof TmxSetupPaymentAccountView) {
      ((TmxSetupPaymentAccountView) getActivity()).enablePaymentEditButton(true);
    }
  }

  /**
   * Unlocks every field except the card number, which stays disabled. The button then runs
   * editCreditCard after validation.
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
   * Tells the host the card was removed, again only when the callback was set in onAttach.
   */
  void onCardAccountRemoved(TmxSetupPaymentAccountView.PaymentCard paymentCard) {
    if (mCallback != null) {
      mCallback.onRemoveCardAccount(paymentCard);
    }
  }

  /**
   * Debit cards only need the postcode from the address block, so the postcode field is the one
   * address field left visible.
   */
  void showDebitCardViews() {
    // Hide all address views.
    mTvBillingInformation.setVisibility(View.GONE);
    mTietStreetAddress.setVisibility(View.GONE);
    mTietStreetAddressTwo.setVisibility(View.GONE);
    mTietCity.setVisibility(View.GONE);
    mSpinnerState.setVisibility(View.GONE);
    mSpinnerCountry.setVisibility(View.GONE);
    mTietPhoneNumber.setVisibility(View.GONE);
  }
}
