/*
 * Shows a numeric keypad for entering a resale ticket price, and passes each key press to
 * TmxResalePricePresenter, which calls back into the setters here to redraw the price, guidance
 * and description text. onCreate builds the model and presenter, either from the factory arguments
 * or from saved state. onCreateView finds the views, and onViewCreated then starts the presenter,
 * so the fields exist before any callback reaches them. When the fragment sits inside
 * TmxResaleDialogView, it sizes that dialog and uses the dialog's forward button to request the
 * listed price and move to the next page.
 */
package com.dranotix.presencesdk.resale;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.mfa.VerifiedLocalStorageApiIml;
import com.dranotix.presencesdk.mfa.VerifiedTokenStorageApi;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TmxResalePriceView extends Fragment
        implements TmxResalePriceContract.View {

    private Button mBtnOne;
    private Button mBtnTwo;
    private Button mBtnThree;
    private Button mBtnFour;
    private Button mBtnFive;
    private Button mBtnSix;
    private Button mBtnSeven;
    private Button mBtnEight;
    private Button mBtnNine;
    private Button mBtnDecimal;
    private Button mBtnZero;
    private ImageButton mBtnDelete;

    private TextView mTvPriceTitle;
    private TextView mTvPrice;
    private TextView mTvPriceDescription;
    private TextView mTvOriginalTicketPrice;
    private ImageButton mIbListedPriceInfo;
    private TextView mTvPriceGuidance;

    private TmxResaleDialogView parentFragment;

    private TmxResalePricePresenter mPresenter;

    /**
     * Packs the three values into the arguments bundle, which onCreate hands unchanged to
     * TmxResalePriceModel on first creation, so these keys are the ones that constructor receives.
     */
    public static TmxResalePriceView newInstance(String fileName, boolean isResaleEdit, String resaleEditPreviousPrice) {

        TmxResalePriceView fragment = new TmxResalePriceView();
        Bundle args = new Bundle();
        args.putString("resale_tickets", fileName);
        args.putBoolean("is_resale_edit", isResaleEdit);
        args.putString("price_key", resaleEditPreviousPrice);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences and the model both need a Context, so without one nothing is built and
        // mPresenter stays null.
        if (getContext() == null) {
            return;
        }
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("mfa_shared_preferences", Context.MODE_PRIVATE);
        VerifiedTokenStorageApi multiFactorAuthLocalApiIml = new VerifiedLocalStorageApiIml(sharedPreferences);
        // A fresh fragment seeds the model from its factory arguments. A re-created one uses the
        // bundle that mPresenter.saveInstanceState filled, so the saved state replaces the
        // original arguments.
        if (savedInstanceState == null) {
            TmxResalePriceModel model = new TmxResalePriceModel(getContext(), getArguments(), multiFactorAuthLocalApiIml);
            mPresenter = new TmxResalePricePresenter(model);
        } else {
            TmxResalePriceModel model = new TmxResalePriceModel(getContext(), savedInstanceState, multiFactorAuthLocalApiIml);
            mPresenter = new TmxResalePricePresenter(model);
        }
        // Gives the presenter its way back to this fragment, through which it calls setupView,
        // setPrice and the other view methods.
        mPresenter.setView(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.presence_sdk_fragment_resale_price, container, false);

        mTvPriceTitle = view.findViewById(R.id.presence_sdk_tv_price_title);
        mTvPrice = view.findViewById(R.id.presence_sdk_tv_price_value);
        mTvPriceDescription = view.findViewById(R.id.presence_sdk_tv_price_description);
        mTvOriginalTicketPrice = view.findViewById(R.id.presence_sdk_tv_original_ticket_price);
        mTvPriceGuidance = view.findViewById(R.id.presence_sdk_tv_resale_price_guidance);
        mIbListedPriceInfo = view.findViewById(R.id.presence_sdk_tv_listed_price_info);

        mBtnOne = view.findViewById(R.id.presence_sdk_btn_one);
        mBtnTwo = view.findViewById(R.id.presence_sdk_btn_two);
        mBtnThree = view.findViewById(R.id.presence_sdk_btn_three);
        mBtnFour = view.findViewById(R.id.presence_sdk_btn_four);
        mBtnFive = view.findViewById(R.id.presence_sdk_btn_five);
        mBtnSix = view.findViewById(R.id.presence_sdk_btn_six);
        mBtnSeven = view.findViewById(R.id.presence_sdk_btn_seven);
        mBtnEight = view.findViewById(R.id.presence_sdk_btn_eight);
        mBtnNine = view.findViewById(R.id.presence_sdk_btn_nine);
        mBtnDecimal = view.findViewById(R.id.presence_sdk_btn_decimal);
        mBtnZero = view.findViewById(R.id.presence_sdk_btn_zero);
        mBtnDelete = view.findViewById(R.id.presence_sdk_btn_delete);
        // The description starts disabled, and only setEnabledPriceDescription turns it on. Even
        // then, ViewListPriceListener acts only while the text is the "view list price" prompt.
        mTvPriceDescription.setOnClickListener(ViewListPriceListener);
        mIbListedPriceInfo.setOnClickListener(PriceInfoListener);
        mTvPriceDescription.setEnabled(false);

        // Without a TmxResaleDialogView parent, parentFragment stays null, so enableNext,
        // showNextPage and showError do nothing and no next-button listener is registered.
        if (getParentFragment() != null && getParentFragment() instanceof TmxResaleDialogView) {
            parentFragment = (TmxResaleDialogView) getParentFragment();
            parentFragment.setForwardText(getString(R.string.presence_sdk_payment));
            // Posting delays the sizing until after layout, so view.getHeight() returns the
            // measured height and not zero.
            view.post(() -> {
                // At font scale 1.0 or below, the dialog takes a fixed height. Larger fonts need
                // more room, so the measured content height plus 120dp is used instead.
                if (getResources().getConfiguration().fontScale <= 1.0f) {
                    parentFragment.setHeight(TmxResaleDialogView.HIGH_DIALOG_FOR_RESALE_PRICE);
                } else {
                    final float height = view.getHeight() + DeviceDimensionHelper
                            .convertDpToPixel(120, getContext());
                    final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                    // If the result fits the screen it is used as is, e.g. 1500px on a 2000px
                    // screen. Otherwise, e.g. 2100px, the dialog falls back to MATCH_PARENT.
                    final int actualHeight = screenHeight > (int) height ? (int) height : ViewGroup.LayoutParams.MATCH_PARENT;
                    parentFragment.setHeightToFillView(actualHeight);
                }
            });

            parentFragment.setOnNextClickListener(onNextClickListener);
        }
        // The custom typeface goes to the price texts and the digit keys only; the title, decimal
        // key, delete icon and info icon keep their layout fonts.
        final List<View> widgetsToSetFont = new ArrayList<>();
        widgetsToSetFont.add(mTvPrice);
        widgetsToSetFont.add(mTvPriceDescription);
        widgetsToSetFont.add(mTvOriginalTicketPrice);
        widgetsToSetFont.add(mTvPriceGuidance);
        widgetsToSetFont.add(mBtnOne);
        widgetsToSetFont.add(mBtnTwo);
        widgetsToSetFont.add(mBtnThree);
        widgetsToSetFont.add(mBtnFour);
        widgetsToSetFont.add(mBtnFive);
        widgetsToSetFont.add(mBtnSix);
        widgetsToSetFont.add(mBtnSeven);
        widgetsToSetFont.add(mBtnEight);
        widgetsToSetFont.add(mBtnNine);
        widgetsToSetFont.add(mBtnZero);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The presenter writes its state into outState, and onCreate later passes that bundle to
        // the model in place of the arguments.
        mPresenter.saveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starting here, after onCreateView, means every view field is assigned before the
        // presenter calls setupView or any setter.
        mPresenter.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the reference makes the null checks in enableNext, showNextPage and showError
        // skip the parent once the view is gone.
        parentFragment = null;
    }

    @Override
    public void setupView() {
        // The keys get their listeners only when the presenter calls setupView, so they do nothing
        // until start has run. All digits and the decimal key share PriceListener.
        mBtnOne.setOnClickListener(PriceListener);
        mBtnTwo.setOnClickListener(PriceListener);
        mBtnThree.setOnClickListener(PriceListener);
        mBtnFour.setOnClickListener(PriceListener);
        mBtnFive.setOnClickListener(PriceListener);
        mBtnSix.setOnClickListener(PriceListener);
        mBtnSeven.setOnClickListener(PriceListener);
        mBtnEight.setOnClickListener(PriceListener);
        mBtnNine.setOnClickListener(PriceListener);
        mBtnDecimal.setOnClickListener(PriceListener);
        mBtnZero.setOnClickListener(PriceListener);
        mBtnDelete.setOnClickListener(DeleteListener);

    }

    @Override
    public void setOriginalTicketPrice(String originalTicketPrice) {
        // A null or empty face value hides the line rather than showing the format string with
        // nothing in it.
        if (!TextUtils.isEmpty(originalTicketPrice)) {
            originalTicketPrice = String.format(getString(R.string.presence_sdk_ticket_face_value_price), originalTicketPrice);
            mTvOriginalTicketPrice.setText(originalTicketPrice);
            mTvOriginalTicketPrice.setVisibility(View.VISIBLE);
        } else {
            mTvOriginalTicketPrice.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPriceTitle(boolean isMultiple) {
        int id = isMultiple ? R.string.presence_sdk_resale_price_title_multiple : R.string.presence_sdk_resale_price_title;
        mTvPriceTitle.setText(id);
        mTvPriceTitle.announceForAccessibility(getString(id));
    }

    @Override
    public void setPriceGuidance(final String priceGuidance) {
        if (!TextUtils.isEmpty(priceGuidance)) {
            final String guidance = String.format(getString(R.string.presence_sdk_price_guidance), priceGuidance);
            mTvPriceGuidance.setText(guidance);
            mTvPriceGuidance.setVisibility(View.VISIBLE);
            mTvPriceGuidance.announceForAccessibility(guidance);
        } else {
            mTvPriceGuidance.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPrice(final String price) {
        mTvPrice.setText(price);
        // This builds the currency symbol followed by "0", e.g. "$0" when the symbol resource is
        // "$". A price equal to it is shown but not announced, so an empty entry is not read
        // aloud.
        final String zerro = String.format(Locale.getDefault(), "%s%s",
                getString(R.string.presence_sdk_currency_symbol), "0");
        if (!price.equals(zerro)) {
            mTvPrice.announceForAccessibility(getString(R.string.presence_sdk_tickets_sell_price, price));
        }
    }

    @Override
    public void setPriceDescription(final int textColor, final boolean isIconEnable) {
        String description = getString(R.string.presence_sdk_view_list_price);
        // textColor is a color resource id, resolved through getColor, not a color value.
        mTvPriceDescription.setTextColor(getResources().getColor(textColor));
        mTvPriceDescription.setText(description);
        if (isIconEnable) {
            mIbListedPriceInfo.setVisibility(View.VISIBLE);
            // Each description variant announces its text only when the info icon is shown.
            mTvPriceDescription.announceForAccessibility(description);
        } else {
            mIbListedPriceInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPriceDescription(final float min, final float max, final int textColor, final boolean isIconEnable) {
        // min and max are turned into strings and then rounded to two decimals by CommonUtils
        // before they go into the range message.
        String text = getString(R.string.presence_sdk_price_description_min_max_check,
                CommonUtils.roundValueToTwoDecimals(String.valueOf(min)),
                CommonUtils.roundValueToTwoDecimals(String.valueOf(max)));
        mTvPriceDescription.setTextColor(getResources().getColor(textColor));
        mTvPriceDescription.setText(text);
        if (isIconEnable) {
            mIbListedPriceInfo.setVisibility(View.VISIBLE);
            mTvPriceDescription.announceForAccessibility(text);
        } else {
            mIbListedPriceInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPayoutPrice(String payoutPrice, final int textColor, final boolean isIconEnabled) {
        // The payout amount is rounded to two decimals and then placed into the "your ticket sell
        // price" string, replacing the raw parameter value.
        payoutPrice = getString(R.string.presence_sdk_your_ticket_sell_price, CommonUtils.roundValueToTwoDecimals(payoutPrice));
        mTvPriceDescription.setTextColor(getResources().getColor(textColor));
        mTvPriceDescription.setText(payoutPrice);
        if (isIconEnabled) {
            mIbListedPriceInfo.setVisibility(View.VISIBLE);
            mTvPriceDescription.announceForAccessibility(payoutPrice);
        } else {
            mIbListedPriceInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void enableNext(boolean isEnable) {
        // The next button belongs to the parent dialog, so with no parent there is nothing to
        // enable.
        if (parentFragment != null) {
            parentFragment.setNextBtnEnabled(isEnable);
        }
    }

    @Override
    public void setEnabledPriceDescription(boolean clickable) {
        mTvPriceDescription.setEnabled(clickable);
    }

    @Override
    public void showNextPage(String cents, String listedPrice) {
        // The parent gets both values, clears the progress shown by onNextClickListener, and then
        // moves to its next page.
        if (parentFragment != null) {
            parentFragment.setPrices(cents, listedPrice);
            parentFragment.showProgress(false);
            parentFragment.showNextPage();
        }
    }

    @Override
    public void showError(TmxResalePriceModel.TmxPostingPriceError error) {
        if (parentFragment != null) {
            // Progress is turned off before the parent shows its error, so the spinner does not
            // stay over the error.
            parentFragment.showProgress(false);
            parentFragment.showError();
        }
    }

    /**
     * One listener serves all eleven keys. The presenter tells them apart only by the clicked
     * view's id.
     */
    private final View.OnClickListener PriceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.handleButtonPress(v.getId());
        }
    };

    private final View.OnClickListener DeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.handleDelete();
        }
    };

    /**
     * The description also shows the min/max range and payout texts, so the string comparison
     * limits the fetch to the "view list price" prompt. It passes true, where the next button
     * passes false.
     */
    private final View.OnClickListener ViewListPriceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPresenter != null) {
                CharSequence text = ((TextView) v).getText();
                if (text.equals(getString(R.string.presence_sdk_view_list_price))) {
                    mPresenter.getListedPrice(true);
                }
            }
        }
    };

    /**
     * Opens TmxListPriceInfoView as a separate activity, which explains the listed price.
     */
    private final View.OnClickListener PriceInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent listPriceInfoViewIntent = new Intent(getContext(), TmxListPriceInfoView.class);
            startActivity(listPriceInfoViewIntent);
        }
    };

    /**
     * Registered on the parent's forward button only when a parent exists. getListedPrice(false)
     * returns whether a request was started, and the parent's progress shows only when one was
     * started and mPresenter.isHost() is also true.
     */
    private final View.OnClickListener onNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPresenter != null) {
                final boolean isRequestLaunched = mPresenter.getListedPrice(false);
                if (isRequestLaunched && mPresenter.isHost()) {
                    parentFragment.showProgress(true);
                }
            }
        }
    };
}
