package com.dranotix.presencesdk.resale;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * fragment to handle price input for resale event
 */

public class TmxResalePriceView extends Fragment {

    /**
     * Fragment that captures the resale price from an on-screen keypad and hands the presenter's
     * results to the enclosing TmxResaleDialogView.
     */
    private static final String TAG = TmxResalePriceView.class.getSimpleName();
    private ImageButton mIbListedPriceInfo;
    private ImageButton mBtnDelete;
    private TextView mTvPrice;
    private TextView mTvPriceDescription;
    private TextView mTvOriginalTicketPrice;
    private TextView mTvPriceGuidance;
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

    private TmxResaleDialogView parentFragment;
    private TmxResalePricePresenter mPresenter;

    /**
     * The ticket list is cast to Serializable, so callers must pass a List implementation that is
     * serializable (such as ArrayList), or the cast throws ClassCastException.
     */
    public static TmxResalePriceView newInstance(List<TmxEventTicketsResponseBody.EventTicket> resaleTicketData, boolean isResaleEdit,
                                                 String resaleEditPrice) {
        TmxResalePriceView fragment = new TmxResalePriceView();
        Bundle args = new Bundle();
        args.putSerializable("resale_tickets", (Serializable) resaleTicketData);
        args.putBoolean("is_resale_edit", isResaleEdit);
        args.putString("price_key", resaleEditPrice);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A first creation builds the presenter from the fragment arguments. After recreation it
        // is also built from the arguments, which the framework keeps across recreation.
        if (savedInstanceState == null) {
            mPresenter = new TmxResalePricePresenter(getArguments());
        } else {
            mPresenter = new TmxResalePricePresenter(getArguments());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presence_sdk_fragment_resale_price, container, false);

        mTvPrice = (TextView) view.findViewById(R.id.presence_sdk_tv_price_value);
        mTvPriceDescription = (TextView) view.findViewById(R.id.presence_sdk_tv_price_description);
        mTvOriginalTicketPrice = (TextView) view.findViewById(R.id.presence_sdk_tv_original_ticket_price);
        mTvPriceGuidance = (TextView) view.findViewById(R.id.presence_sdk_tv_resale_price_guidance);

        mIbListedPriceInfo = (ImageButton) view.findViewById(R.id.presence_sdk_tv_listed_price_info);

        mBtnOne = (Button) view.findViewById(R.id.presence_sdk_btn_one);
        mBtnTwo = (Button) view.findViewById(R.id.presence_sdk_btn_two);
        mBtnThree = (Button) view.findViewById(R.id.presence_sdk_btn_three);
        mBtnFour = (Button) view.findViewById(R.id.presence_sdk_btn_four);
        mBtnFive = (Button) view.findViewById(R.id.presence_sdk_btn_five);
        mBtnSix = (Button) view.findViewById(R.id.presence_sdk_btn_six);
        mBtnSeven = (Button) view.findViewById(R.id.presence_sdk_btn_seven);
        mBtnEight = (Button) view.findViewById(R.id.presence_sdk_btn_eight);
        mBtnNine = (Button) view.findViewById(R.id.presence_sdk_btn_nine);
        mBtnDecimal = (Button) view.findViewById(R.id.presence_sdk_btn_decimal);
        mBtnZero = (Button) view.findViewById(R.id.presence_sdk_btn_zero);
        mBtnDelete = (ImageButton) view.findViewById(R.id.presence_sdk_btn_delete);

        mTvPriceDescription.setOnClickListener(ViewListPriceListener);
        mIbListedPriceInfo.setOnClickListener(PriceInfoListener);
        // The description starts out not clickable. Only setEnabledPriceDescription(true) makes
        // ViewListPriceListener reachable.
        mTvPriceDescription.setEnabled(false);

        // The parent is wired only when this fragment is hosted in TmxResaleDialogView. Otherwise
        // parentFragment stays null, and enableNext, showNextPage and showError do nothing.
        if (getParentFragment() != null && getParentFragment() instanceof TmxResaleDialogView) {
            parentFragment = (TmxResaleDialogView) getParentFragment();
            parentFragment.setForwardText(getString((R.string.presence_sdk_payment)));
            parentFragment.setHeight(480F);
            parentFragment.setOnNextClickListener(onNextClickListener);
        }

        // The decimal and delete keys are not in this list, so they keep the layout's typeface.
        List<View> widgetsToSetFont = new ArrayList<View>();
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

        // This must run after every widget is bound, because the presenter's callbacks into
        // setupView and the setters dereference these fields.
        mPresenter.onTakeView(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detach the presenter and unhook the parent's next button before dropping the parent. The
        // parent then no longer calls onNextClickListener against a destroyed view, and later
        // presenter callbacks become no-ops.
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
        if (parentFragment != null) {
            parentFragment.setOnNextClickListener(null);
        }
        parentFragment = null;
    }

    /**
     * default setup the click listener of the buttons
     */
    void setupView() {
        // All digit keys and the decimal key share one listener. The presenter tells them apart by
        // view id.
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

    /**
     * set the original ticket price
     *
     * @param originalTicketPrice original ticket price in human readable form
     */
    void setOriginalTicketPrice(String originalTicketPrice) {
        // A null or empty value hides the row instead of showing a blank line.
        if (!TextUtils.isEmpty(originalTicketPrice)) {
            mTvOriginalTicketPrice.setText(originalTicketPrice);
            mTvOriginalTicketPrice.setVisibility(View.VISIBLE);
        } else {
            mTvOriginalTicketPrice.setVisibility(View.GONE);
        }
    }

    /**
     * set the descriptive guidance for pricing
     *
     * @param priceGuidance price guidance string in human readable form
     */
    void setPriceGuidance(String priceGuidance) {
        // A null or empty value hides the guidance row.
        if (!TextUtils.isEmpty(priceGuidance)) {
            mTvPriceGuidance.setText(priceGuidance);
            mTvPriceGuidance.setVisibility(View.VISIBLE);
        } else {
            mTvPriceGuidance.setVisibility(View.GONE);
        }
    }

    /**
     * enable/disable next button through parent dialog fragment
     *
     * @param enableNext true to enable the next button or false to disable
     */
    void enableNext(boolean enableNext) {
        if (parentFragment != null) {
            parentFragment.setNextBtnEnabled(enableNext);
        }
    }

    /**
     * set the current displayed numeric string for the price
     *
     * @param price pass in the current entered value string
     */
    void setPrice(String price){
        mTvPrice.setText(price);
    }

    /**
     * set the price description and color depending on it's type
     *
     * @param priceDescription string description of the price value
     * @param colorValue color for the price description text displayed
     * @param enableInfoIcon should enable listed price info icon
     */
    void setPriceDescription(String priceDescription, int colorValue, boolean enableInfoIcon){
        // colorValue is a color resource id, not a packed ARGB value, because it is resolved
        // through getResources().
        mTvPriceDescription.setTextColor(getResources().getColor(colorValue));
        mTvPriceDescription.setText(priceDescription);
        if(enableInfoIcon){
            mIbListedPriceInfo.setVisibility(View.VISIBLE);
        }
        else{
            mIbListedPriceInfo.setVisibility(View.GONE);
        }
    }

    /**
     * set the clickability of the price description
     *
     * @param enable true to enable the click or false to disable
     */
    void setEnabledPriceDescription(boolean enable){
        mTvPriceDescription.setEnabled(enable);
    }

    /**
     * navigate to the next page with sale price and listed price pass in
     *
     * @param salePrice current sales price
     * @param listedPrice current listed price
     */
    void showNextPage(String salePrice, String listedPrice){
        // The spinner is cleared before navigating, so the next page never opens with progress
        // still showing.
        if(parentFragment != null) {
            parentFragment.setPrices(salePrice, listedPrice);
            parentFragment.showProgress(false);
            parentFragment.showNextPage();
        }
    }

    /**
     * hide the progress and show an error through the parent dialog fragment
     */
    void showError(){
        if(parentFragment != null) {
            parentFragment.showProgress(false);
            parentFragment.showError();
        }
    }

    /**
     * delete listener handle the deletion for each key press
     */
    private final View.OnClickListener DeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.handleDelete();
        }
    };

    /**
     * number input listener handle the button press for each key press
     */
    private final View.OnClickListener PriceListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mPresenter.handleButtonPress(v.getId());
        }
    };

    /**
     * view list price listener to handle the list price expansion
     */
    private final View.OnClickListener ViewListPriceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mPresenter != null){
                // A click acts only while the description shows exactly the "view list price"
                // string. Any other text is ignored even when the view is enabled. Passing true
                // marks a list-price lookup rather than a move to the next page.
                if (((TextView) v).getText().equals(getString((R.string.presence_sdk_view_list_price)))){
                    mPresenter.getListedPrice(true);
                }
            }
        }
    };

    /**
     * information button listener to handle the list price information view display
     */
    private final View.OnClickListener PriceInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the list price explanation as a separate activity. The fragment state is left
            // unchanged.
            Intent listPriceInfoViewIntent = new Intent(getContext(), TmxListPriceInfoView.class);
            startActivity(listPriceInfoViewIntent);
        }
    };

    /**
     * on next button click listener
     */
    private View.OnClickListener onNextClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            if(mPresenter != null){
                // Progress is shown only when the presenter actually launched a request and the
                // event is a host event. In every other case the button press gives no spinner.
                boolean requestLaunched = mPresenter.getListedPrice(false);
                if(requestLaunched && mPresenter.isHost()){
                    parentFragment.showProgress(true);
                }
            }
        }
    };
}
