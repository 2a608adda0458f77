/*
 * Turns keypad presses into a resale listing price. The typed characters are kept in a string
 * buffer, reformatted with the default locale's grouping and decimal separator, and written back
 * into the model as its current value. start seeds the buffer from the model's saved value and
 * draws the view. handleButtonPress and handleDelete edit the buffer and redisplay it.
 * getListedPrice checks the amount against the posting policy's minimum and maximum and then asks
 * the model for the payout price. The flag it sets decides whether a loaded payout is shown on
 * this screen or opens the next page.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;
import android.text.TextUtils;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.base.BasePresenter;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.resale.posting.PostingPolicyCache;
import com.dranotix.presencesdk.util.Log;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

class TmxResalePricePresenter extends BasePresenter<TmxResalePriceContract.View> implements
        TmxResalePriceContract.Presenter {

    /**
     * Set by getListedPrice. When true, a loaded payout is shown on this screen and payout errors
     * are not shown.
     */
    private boolean mClickedViewListPrice = false;
    private String TAG = TmxResalePricePresenter.class.getName();
    private TmxResalePriceModel mModel;
    /**
     * Raw keypad input as plain digits with at most one '.'. While it is empty, zero and '.' are
     * refused, so typing cannot start it with either.
     */
    private StringBuilder mQuantityBuilder;

    /**
     * Whole-number part of the buffer. formatText refreshes it, and it is reset to 0 when the
     * buffer empties. validateEnteredPrice falls back to it when the buffer is empty.
     */
    private long mLeftSideNumber;

    TmxResalePricePresenter(TmxResalePriceModel model) {
        mModel = model;
        // Shares this model with the dialog presenter through a static field.
        TmxResaleDialogPresenter.priceModel = model;
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        outState.putString("resale_tickets", mModel.getFileName());
        outState.putString("price_key", mModel.getCurValue());
        outState.putBoolean("is_resale_edit", mModel.getIsResaleEdit());

    }

    @Override
    public boolean isHost() {
        return mModel.getIsHostEvent();
    }

    @Override
    public void start() {
        if (mModel == null || TextUtils.isEmpty(mModel.getCurValue())) {
            mQuantityBuilder = new StringBuilder();
        } else {
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
            mQuantityBuilder = new StringBuilder(mModel.getCurValue());
            try {
                // The saved value is locale formatted. For example, "1,234.5" in an English locale
                // parses to 1234.5, and String.valueOf turns that back into the plain "1234.5" the
                // buffer expects. If parsing fails, the raw saved text set on the line above
                // stays.
                mQuantityBuilder = new StringBuilder(String.valueOf(nf.parse(mModel.getCurValue())));
            } catch (ParseException e) {
                Log.e("start", "Message: " + e.getMessage());
            }
        }

        refreshView();
    }

    @Override
    public void handleButtonPress(int id) {
        // The nine-character cap keeps Integer.parseInt in formatText within int range, since
        // 999999999 fits. Presses beyond the cap are ignored and the view is not redrawn.
        if (mQuantityBuilder.length() < 9) {
            if (id == R.id.presence_sdk_btn_one) {
                mQuantityBuilder.append('1');
            } else if (id == R.id.presence_sdk_btn_two) {
                mQuantityBuilder.append('2');
            } else if (id == R.id.presence_sdk_btn_three) {
                mQuantityBuilder.append('3');
            } else if (id == R.id.presence_sdk_btn_four) {
                mQuantityBuilder.append('4');
            } else if (id == R.id.presence_sdk_btn_five) {
                mQuantityBuilder.append('5');
            } else if (id == R.id.presence_sdk_btn_six) {
                mQuantityBuilder.append('6');
            } else if (id == R.id.presence_sdk_btn_seven) {
                mQuantityBuilder.append('7');
            } else if (id == R.id.presence_sdk_btn_eight) {
                mQuantityBuilder.append('8');
            } else if (id == R.id.presence_sdk_btn_nine) {
                mQuantityBuilder.append('9');
            } else if (id == R.id.presence_sdk_btn_decimal) {
                // Allows one decimal point only, and never as the first character.
                if ((mQuantityBuilder.indexOf(".") == -1) && mQuantityBuilder.length() > 0) {
                    mQuantityBuilder.append('.');
                }
            } else if (id == R.id.presence_sdk_btn_zero) {
                if (mQuantityBuilder.length() != 0) {
                    mQuantityBuilder.append('0');
                }
            }

            // The view is redrawn first because formatText writes the model value that
            // handleVisible reads.
            getView().setPrice(formatText());
            handleVisible();
        }
    }

    @Override
    public void handleDelete() {
        if (mQuantityBuilder.length() != 0) {
            mQuantityBuilder.deleteCharAt(mQuantityBuilder.length() - 1);
        }

        int newLength = mQuantityBuilder.length();
        // Once the last character is gone, the whole-number part is cleared so validation does not
        // fall back to a stale amount.
        if (newLength == 0) {
            mQuantityBuilder.delete(0, mQuantityBuilder.length());
            mLeftSideNumber = 0;
        }

        getView().setPrice(formatText());
        handleVisible();

    }

    @Override
    public boolean getListedPrice(boolean viewListPrice) {
        if (!validateEnteredPrice() || mModel == null) {
            return false;
        }

        mClickedViewListPrice = viewListPrice;
        mModel.getPaidPrice(new TmxResalePriceModel.PaidPriceListener() {
            @Override
            public void onPaidPriceLoaded(String payoutPrice) {
                updatePaidPrice(payoutPrice);
            }

            @Override
            public void onPaidPriceError(TmxResalePriceModel.TmxPostingPriceError postingPriceError) {
                // Errors are shown only on the path that moves to the next page.
                if (!mClickedViewListPrice) {
                    getView().showError(postingPriceError);
                }
            }
        });
        return true;
    }

    private void handleVisible() {
        // Enables Next only when the model's current value, not the buffer, parses to a non-zero
        // amount. An empty value or a parse failure leaves 0, which disables it.
        float currentValue = 0.0f;
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());

        try {
            if (mModel != null) {
                currentValue = nf.parse(TextUtils.isEmpty(mModel.getCurValue())
                        ? "0"
                        : mModel.getCurValue()).floatValue();
            }
        } catch (ParseException e) {
            Log.e("handleVisible", "Message: " + e.getMessage());
        }

        if (currentValue != 0) {
            getView().enableNext(true);
        } else {
            getView().enableNext(false);
        }
    }

    private void refreshView() {
        if (mModel == null) {
            return;
        }

        getView().setupView();

        Log.d("value", "current value for resale -> " + mModel.getCurValue());

        // In edit mode with a previous price, that price is shown verbatim after the currency
        // symbol. formatText still runs so the model's current value stays in step, though its
        // text is discarded.
        if (mModel.getIsResaleEdit()) {
            if (!TextUtils.isEmpty(mModel.getResaleEditPreviousPrice())) {
                getView().setPrice(String.format(Locale.getDefault(), "%s%s",
                        mModel.getCurrencySymbol(),
                        mModel.getResaleEditPreviousPrice()));

                formatText();
            } else {
                getView().setPrice(formatText());
            }
        } else {
            getView().setPrice(formatText());
        }

        String originalTicketPrice = null;
        if (mModel.getEventTickets() != null && !mModel.getEventTickets().isEmpty()) {
            TmxEventTicketsResponseBody.EventTicket ticket =
                    mModel.getEventTickets().get(0);
            // The first ticket's price is shown as the original price when it is a host ticket or
            // the price is non-zero. Otherwise the view gets null.
            if (ticket.mIsHostTicket || ticket.getTicketPrice() != 0) {
                originalTicketPrice = String.valueOf(ticket.getTicketPrice());
                originalTicketPrice = formatPrice(originalTicketPrice);
            }

            // Picks the plural title when more than one ticket is listed.
            getView().setPriceTitle(mModel.getEventTickets().size() > 1);
        }

        String priceGuidance = PostingPolicyCache.getInstance().getPriceGuidance();
        if (priceGuidance != null && !priceGuidance.isEmpty()) {
            // formatPrice returns null when the guidance does not parse as a number.
            priceGuidance = formatPrice(priceGuidance);
        }

        getView().setOriginalTicketPrice(originalTicketPrice);
        getView().setPriceGuidance(priceGuidance);

        handleVisible();
    }

    private String formatText() {
        // Example in an English locale: "1234.567" has the point at 4, so the whole part is 1234
        // and the fraction "567" is cut to "56". The buffer is trimmed to "1234.56", "1,234.56" is
        // stored in the model, and the currency symbol plus "1,234.56" is returned. A trailing
        // point, as in "12.", keeps an empty fraction and shows "12" followed by the separator.
        if (mQuantityBuilder.length() > 0) {
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());

            int pos = mQuantityBuilder.indexOf(".");
            String rightSideNumber = null;
            if (pos != -1) {
                mLeftSideNumber = Integer.parseInt(mQuantityBuilder.substring(0, pos));
                rightSideNumber = mQuantityBuilder.substring(pos + 1, mQuantityBuilder.length());

                if (rightSideNumber.length() > 2) {
                    rightSideNumber = mQuantityBuilder.substring(pos + 1, pos + 3);
                    mQuantityBuilder.delete(pos + 3, mQuantityBuilder.length());
                }
            } else {
                mLeftSideNumber = Integer.parseInt(mQuantityBuilder.toString());
            }

            // The price description is enabled only when the whole part is positive.
            getView().setEnabledPriceDescription(mLeftSideNumber > 0);
            getView().setPriceDescription(R.color.presence_sdk_tm_brand_blue, false);

            String formattedLeftSide = nf.format(mLeftSideNumber);

            if (rightSideNumber != null) {
                char decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
                String curValue = String.format(Locale.getDefault(), "%s%s%s",
                        formattedLeftSide, decimalSeparator, rightSideNumber);
                if (mModel != null) {
                    mModel.setCurValue(curValue);
                }

                return String.format(Locale.getDefault(), "%s%s%s%s",
                        mModel.getCurrencySymbol(), formattedLeftSide, decimalSeparator, rightSideNumber);
            } else {
                String curValue = String.format(Locale.getDefault(), "%s", formattedLeftSide);
                if (mModel != null) {
                    mModel.setCurValue(curValue);
                }

                return String.format(Locale.getDefault(), "%s%s",
                        mModel.getCurrencySymbol(), formattedLeftSide);
            }
        }

        // An empty buffer stores "0" as the current value and displays the symbol with 0.
        String curValue = "0";
        if (mModel != null) {
            mModel.setCurValue(curValue);
        }

        return String.format(Locale.getDefault(), "%s%s", mModel.getCurrencySymbol(), "0");
    }

    private boolean validateEnteredPrice() {
        if (mModel == null) {
            return false;
        }

        float enteredPrice = mLeftSideNumber;
        if (!TextUtils.isEmpty(mQuantityBuilder)) {
            // Float.parseFloat always expects '.', which matches the buffer's own separator
            // whatever the locale.
            enteredPrice = Float.parseFloat(mQuantityBuilder.toString());
        }

        // A missing or unparseable limit stays 0, and a 0 limit is not enforced.
        float minPrice = 0;
        if (!TextUtils.isEmpty(PostingPolicyCache.getInstance().getMinListingPrice())) {
            try {
                minPrice = Float.parseFloat(PostingPolicyCache.getInstance().getMinListingPrice());
            } catch (NumberFormatException NFE) {
                Log.e(TAG, "PostingPolicy: min_listing_price is incorrect (" + PostingPolicyCache.getInstance().getMinListingPrice() + ")");
            }
        } else {
            Log.e(TAG, "PostingPolicy: no min_listing_price");
        }

        float maxPrice = 0;
        if (!TextUtils.isEmpty(PostingPolicyCache.getInstance().getMaxListingPrice())) {
            try {
                maxPrice = Float.parseFloat(PostingPolicyCache.getInstance().getMaxListingPrice());
            } catch (NumberFormatException NFE) {
                Log.e(TAG, "PostingPolicy: max_listing_price is incorrect (" + PostingPolicyCache.getInstance().getMaxListingPrice() + ")");
            }
        } else {
            Log.e(TAG, "PostingPolicy: no max_listing_price");
        }

        // With min 10 and max 500, an entry of 5 or 501 is rejected while 10 and 500 pass. A
        // rejected entry clears the buffer, redisplays zero, disables Next, and shows both limits
        // in red.
        if ((maxPrice > 0 && enteredPrice > maxPrice) || (minPrice > 0 && enteredPrice < minPrice)) {
            mQuantityBuilder.delete(0, mQuantityBuilder.length());
            getView().setPrice(formatText());
            handleVisible();
            getView().setPriceDescription(minPrice, maxPrice, R.color.presence_sdk_tm_red, false);
            return false;
        }
        return true;

    }

    /**
     * This method will be called when api response to get listed price will be success.
     *
     * @param payoutPrice payout price.
     */
    private void updatePaidPrice(String payoutPrice) {
        // In list-price mode the payout is shown inline. Otherwise the payout and the model's
        // listing value go to the next page.
        if (mClickedViewListPrice) {
            getView().setPayoutPrice(payoutPrice, R.color.presence_sdk_your_ticket_sell_price_color, true);
        } else if (mModel != null) {
            getView().showNextPage(payoutPrice, mModel.getListingValue());
        }
    }

    private String formatPrice(String price) {
        // Formats with the default locale's currency. Any failure, including a null or non-numeric
        // price, returns null instead.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        try {
            price = format.format(Double.parseDouble(price));
        } catch (Exception ignore) {
            price = null;
        }
        return price;
    }

}
