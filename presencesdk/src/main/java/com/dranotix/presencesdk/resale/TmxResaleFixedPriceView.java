/*
 * Fixed-price step of the resale dialog. The fragment shows a price supplied by its presenter and
 * hands navigation to the parent dialog. When it is hosted in TmxResaleDialogView, it sets the
 * dialog's forward text, medium height and next-click listener. The presenter starts only after
 * the price view is bound. Next taps go to the presenter, which calls showNextPage to pass the
 * sale and listed prices up and move to the next page.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;

public class TmxResaleFixedPriceView extends Fragment implements TmxResaleFixedPriceContract.View {

    private TmxResaleDialogView parentFragment;
    private TmxResaleFixedPricePresenter mPresenter;
    private TextView mTvPrice;

    public static TmxResaleFixedPriceView newInstance(String fileName) {
        TmxResaleFixedPriceView fragment = new TmxResaleFixedPriceView();
        Bundle args = new Bundle();

        // Only the ticket file name is stored, under the same "resale_tickets" key the
        // confirmation presenter reads.
        args.putString("resale_tickets", fileName);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created once per fragment instance, so it outlives view recreation.
        mPresenter = new TmxResaleFixedPricePresenter();
        mPresenter.setView(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.presence_sdk_fragment_resale_fixed_price, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvPrice = view.findViewById(R.id.presence_sdk_tv_price_value);
        // Only a TmxResaleDialogView parent is wired. Without one, enableNext and showNextPage do
        // nothing.
        if (getParentFragment() != null && getParentFragment() instanceof TmxResaleDialogView) {
            parentFragment = (TmxResaleDialogView) getParentFragment();
            parentFragment.setForwardText(getString(R.string.presence_sdk_payment));
            parentFragment.setHeight(TmxResaleDialogView.MEDIUM_DIALOG);
            parentFragment.setOnNextClickListener(onNextClickListener);
        }
        TextView tvPriceTitle = view.findViewById(R.id.presence_sdk_tv_price_title);
        TextView tvPriceDescriptionTitle = view.findViewById(R.id.presence_sdk_tv_price_description_title);
        TextView tvPriceDescription = view.findViewById(R.id.presence_sdk_tv_price_description);
        tvPriceDescription.setText(getResources().getString(R.string.presence_sdk_resale_fixed_price_description));

        List<View> widgetsToSetFont = new ArrayList<>();
        widgetsToSetFont.add(tvPriceTitle);
        widgetsToSetFont.add(mTvPrice);
        widgetsToSetFont.add(tvPriceDescription);
        widgetsToSetFont.add(tvPriceDescriptionTitle);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);

        // This is called after mTvPrice is bound, so setPrice from the presenter has a view to
        // write into.
        mPresenter.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the parent means presenter callbacks after the view is destroyed skip the
        // dialog.
        parentFragment = null;
    }

    @Override
    public void setPrice(String price) {
        mTvPrice.setText(price);
    }

    @Override
    public void enableNext() {
        if (parentFragment != null) {
            parentFragment.setNextBtnEnabled(true);
        }
    }

    @Override
    public void showNextPage(String salePrice, String listedPrice) {
        if (parentFragment != null) {
            parentFragment.setPrices(salePrice, listedPrice);
            parentFragment.showProgress(false);
            parentFragment.showNextPage();
        }
    }

    /**
     * The field is initialised when the fragment is constructed, so the listener already exists
     * when onViewCreated hands it to the parent.
     */
    private View.OnClickListener onNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPresenter.onNextTapped();
        }
    };

}
