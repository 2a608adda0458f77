/*
 * Shows a fixed listing price inside the resale dialog and passes that price on when the user taps
 * the dialog's Next button. onCreate builds the presenter, and onViewCreated starts it. The
 * presenter then pushes the formatted price through setPrice and enables Next. A Next tap goes
 * back through the presenter into showNextPage, which writes the price into the parent dialog and
 * moves it to the next page. Every call on the parent is skipped when this fragment is not hosted
 * by a TmxResaleDialogView.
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
    private TextView mTvPrice;
    private TmxResaleDialogView parentFragment;
    private TmxResaleFixedPricePresenter mPresenter;

    /**
     * Puts the file name in the arguments Bundle under "resale_tickets", the same key the dialog
     * reads to find its resale ticket file.
     */
    public static TmxResaleFixedPriceView newInstance(String resaleTicketsFileName) {
        TmxResaleFixedPriceView fixedPriceView = new TmxResaleFixedPriceView();
        Bundle args = new Bundle();
        args.putString("resale_tickets", resaleTicketsFileName);
        fixedPriceView.setArguments(args);
        return fixedPriceView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built here, not in onCreateView, so it already exists when
        // onViewCreated calls start.
        mPresenter = new TmxResaleFixedPricePresenter();
        mPresenter.setView(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.presence_sdk_fragment_resale_fixed_price, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvPrice = view.findViewById(R.id.presence_sdk_tv_price_value);

        // The parent reference is kept only when the host is the resale dialog. In that case this
        // page relabels and resizes the dialog and takes over its Next button.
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
        // Must run after parentFragment is assigned, because start calls enableNext, which
        // enables the parent's Next button.
        mPresenter.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the Next listener so that a tap on the parent after this view is destroyed does
        // not reach this fragment's presenter.
        if (parentFragment != null) {
            parentFragment.setOnNextClickListener(null);
        }
        parentFragment = null;
    }

    @Override
    public void setPrice(String sPrice) {
        mTvPrice.setText(sPrice);
    }

    @Override
    public void enableNext() {
        // Only reached from start inside onViewCreated.
        if (parentFragment != null) {
            parentFragment.setNextBtnEnabled(true);
        }
    }

    @Override
    public void showNextPage( String salePrice, String listedPrice) {
        if (parentFragment != null) {
            // Both prices are the presenter's raw value, so the parent gets the unformatted
            // number. Progress is hidden before the dialog moves to the next page.
            parentFragment.setPrices(salePrice , listedPrice);
            parentFragment.showProgress(false);
            parentFragment.showNextPage();
        }
    }

    private View.OnClickListener onNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.onNextTapped();
        }
    };
}
