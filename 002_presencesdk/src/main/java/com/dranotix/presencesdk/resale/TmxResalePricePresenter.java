/*
 * Drives a resale price-entry keypad: it turns digit, decimal and delete presses into a price
 * string, shows it with the currency symbol and locale grouping, and saves the formatted value
 * back into the shared price model. onTakeView must run first, because it gets the model from the
 * dialog presenter, restores any earlier entry, registers for listed-price callbacks and draws the
 * screen. onDestroy undoes that registration. getListedPrice checks the entry against the model's
 * limits before asking the model for the listed price. The callbacks then show that price inline
 * or open the next page, depending on which action started the request.
 */
package com.dranotix.presencesdk.resale;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody;
import com.dranotix.presencesdk.util.Log;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

class TmxResalePricePresenter implements TmxResalePriceModel.ListedPriceListener {

    /**
     * Comes from TmxResaleDialogPresenter only when the view's parent fragment is a
     * TmxResaleDialogView, so it can stay null and every use checks for that.
     */
    @Nullable
    private TmxResalePriceModel mModel;
    private TmxResalePriceView mView;
    /**
     * Raw typed entry: digits and at most one '.', with no grouping or currency symbol, for
     * example "1234.5".
     */
    private StringBuilder mQuantityBuilder;
    private ArrayList<TmxEventTicketsResponseBody.EventTicket> resaleTickets;
    private String currencySymbol;
    /**
     * Integer part of the entry as set by formatText; validateEnteredPrice uses it when the entry
     * is empty.
     */
    private float mLeftSideNumber;
    /**
     * Set by getListedPrice; the listed-price callbacks read it to choose between showing the
     * price inline and moving to the next page.
     */
    private boolean mClickedViewListPrice = false;
    private boolean isHost;
    private boolean isResaleEdit = false;
    private String resaleEditPreviousPrice;

    /**
     * Reads the tickets, the edit flag and the earlier price from the bundle; the host flag is
     * taken from the first ticket and stays false when the list is missing or empty.
     */
    TmxResalePricePresenter(Bundle resaleBundle) {
        resaleTickets = (ArrayList<TmxEventTicketsResponseBody.EventTicket>) resaleBundle.getSerializable("resale_tickets");
        isResaleEdit = resaleBundle.getBoolean("is_resale_edit");
        resaleEditPreviousPrice = resaleBundle.getString("price_key");
        if (resaleTickets != null && !resaleTickets.isEmpty())
            isHost = resaleTickets.get(0).mIsHostTicket;
    }

    /**
     * Clears the view and unregisters the listener that onTakeView added, so later model callbacks
     * don't reach this presenter.
     */
    void onDestroy() {
        mView = null;
        TmxResalePriceModel.removeListedPriceListener(this);

    }

    @SuppressWarnings("unused")
    public boolean isHost() {
        return isHost;
    }

    void onTakeView(TmxResalePriceView view) {
        mView = view;
        if (mView != null) {
            currencySymbol = mView.getString(R.string.presence_sdk_currency_symbol);
            if (mView.getParentFragment() != null && mView.getParentFragment() instanceof TmxResaleDialogView)
                mModel = TmxResaleDialogPresenter.getResalePriceModel();
            // The model stores the locale-formatted value, such as "1,234.5" in a US locale, so it
            // is parsed back to "1234.5" to restore the raw entry; if parsing fails the stored
            // text is kept as it is.
            if (mModel != null && !TextUtils.isEmpty(mModel.getCurValue())) {
                NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
                mQuantityBuilder = new StringBuilder(mModel.getCurValue());
                try {
                    mQuantityBuilder = new StringBuilder(String.valueOf(numberFormat.parse(mModel.getCurValue())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                mQuantityBuilder = new StringBuilder();
            }
            // Registering before refreshView means a listed price loaded from now on reaches
            // updateListedPrice.
            TmxResalePriceModel.addListedPriceListener(this);
            refreshView();
        }
    }

    /**
     * Enables Next only when the model's current value parses to a non-zero number; an empty value
     * counts as "0", and a missing model or a parse failure leaves the value at 0, so Next is
     * disabled.
     */
    private void handleVisible() {
        float currentValue = 0;
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        try {
            if (mModel != null)
                currentValue = numberFormat.parse(TextUtils.isEmpty(mModel.getCurValue()) ? "0" : mModel.getCurValue()).floatValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (currentValue != 0) {
            mView.enableNext(true);
        } else {
            mView.enableNext(false);
        }

    }

    private void refreshView() {
        if (mView != null && mView.getContext() != null && mModel != null) {
            mView.setupView();
            Log.d("value", "current value for resale -> " + mModel.getCurValue());
            // When editing with an earlier price, that text is shown as given, but formatText
            // still runs so the model's current value is written from the entry.
            if (isResaleEdit) {
                if (!TextUtils.isEmpty(resaleEditPreviousPrice)) {
                    mView.setPrice(String.format(Locale.getDefault(), "%s%s", currencySymbol, resaleEditPreviousPrice));
                    formatText();
                } else {
                    mView.setPrice(formatText());
                }
            } else {
                mView.setPrice(formatText());
            }
            String originalPrice = null;
            if (resaleTickets != null && !resaleTickets.isEmpty()) {
                TmxEventTicketsResponseBody.EventTicket firstTicket = resaleTickets.get(0);
                // The face value is shown for host tickets even at a price of 0; other tickets
                // need a non-zero price.
                if (firstTicket.mIsHostTicket || (firstTicket.getTicketPrice() != 0)) {
                    originalPrice = String.valueOf(firstTicket.getTicketPrice());
                    originalPrice = formatPrice(originalPrice);
                    if (originalPrice != null && !originalPrice.isEmpty()) {
                        originalPrice = String.format(mView.getString(R.string.presence_sdk_ticket_face_value_price), originalPrice);
                    }
                }
            }
            String priceGuidance = mModel.getPriceGuidance();

            // Guidance is currency-formatted first; if formatPrice returns null, String.format
            // inserts the text "null".
            if(priceGuidance != null && !priceGuidance.isEmpty()){
                priceGuidance = formatPrice(priceGuidance);
                priceGuidance = String.format(mView.getString(R.string.presence_sdk_price_guidance),priceGuidance);
            }

            mView.setOriginalTicketPrice(originalPrice);
            mView.setPriceGuidance(priceGuidance);
            handleVisible();
        }
    }

    void handleButtonPress(int buttonId) {
        // Caps the entry at 9 characters; longer presses are ignored and the view is not updated.
        if (mQuantityBuilder.length() < 9) {
            if (buttonId == R.id.presence_sdk_btn_one) {
                mQuantityBuilder.append("1");
            } else if (buttonId == R.id.presence_sdk_btn_two) {
                mQuantityBuilder.append("2");
            } else if (buttonId == R.id.presence_sdk_btn_three) {
                mQuantityBuilder.append("3");
            } else if (buttonId == R.id.presence_sdk_btn_four) {
                mQuantityBuilder.append("4");
            } else if (buttonId == R.id.presence_sdk_btn_five) {
                mQuantityBuilder.append("5");
            } else if (buttonId == R.id.presence_sdk_btn_six) {
                mQuantityBuilder.append("6");
            } else if (buttonId == R.id.presence_sdk_btn_seven) {
                mQuantityBuilder.append("7");
            } else if (buttonId == R.id.presence_sdk_btn_eight) {
                mQuantityBuilder.append("8");
            } else if (buttonId == R.id.presence_sdk_btn_nine) {
                mQuantityBuilder.append("9");
            } else if (buttonId == R.id.presence_sdk_btn_decimal) {
                // A decimal point is added only once and never as the first character.
                if (!(mQuantityBuilder.indexOf(".") != -1) && mQuantityBuilder.length() > 0)
                    mQuantityBuilder.append(".");
            } else if (buttonId == R.id.presence_sdk_btn_zero)
                if (mQuantityBuilder.length() != 0)
                    mQuantityBuilder.append("0");

            mView.setPrice(formatText());
            handleVisible();
        }
    }

    /**
     * Drops the last typed character; when that empties the entry, the integer part is reset to 0
     * before the "0" price is shown.
     */
    void handleDelete() {
        if (mQuantityBuilder.length() != 0) {
            mQuantityBuilder.deleteCharAt(mQuantityBuilder.length() - 1);
        }
        final int curLength = mQuantityBuilder.length();
        if (curLength == 0) {
            mQuantityBuilder.delete(0, mQuantityBuilder.length());
            mLeftSideNumber = 0;
            mView.setPrice(formatText());
        } else {
            mView.setPrice(formatText());
        }
        handleVisible();
    }

    /**
     * Builds the displayed price and writes the same value without the symbol to the model. Digits
     * after the point are cut to two, in the entry as well. Example: entry "1234.567" gives left
     * side 1234, right side "56" and entry "1234.56"; in a US locale the model gets "1,234.56" and
     * the view gets the symbol followed by "1,234.56". An empty entry stores "0".
     */
    private String formatText() {
        if (mQuantityBuilder.length() > 0) {
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            int indexOfDecimal = mQuantityBuilder.indexOf(".");
            String rightSide = null;
            if (indexOfDecimal != -1) {
                mLeftSideNumber = Integer.parseInt(mQuantityBuilder.substring(0, indexOfDecimal));
                rightSide = mQuantityBuilder.substring(indexOfDecimal + 1, mQuantityBuilder.length());
                if (rightSide.length() > 2) {
                    rightSide = mQuantityBuilder.substring(indexOfDecimal + 1, indexOfDecimal + 3);
                    mQuantityBuilder.delete(indexOfDecimal + 3, mQuantityBuilder.length());
                }
            } else {
                mLeftSideNumber = Integer.parseInt(mQuantityBuilder.toString());
            }
            // Resets the description to the "view list price" prompt, enabled only when the
            // integer part is above zero, which replaces any earlier min/max error.
            mView.setEnabledPriceDescription(mLeftSideNumber > 0);
            mView.setPriceDescription(mView.getString(R.string.presence_sdk_view_list_price), R.color.presence_sdk_tm_brand_blue, false);
            String formatted = numberFormat.format(Long.parseLong(indexOfDecimal != -1 ? mQuantityBuilder.substring(0, indexOfDecimal) : mQuantityBuilder.toString()));
            if (rightSide != null) {
                char decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
                String curValue = String.format(Locale.getDefault(), "%s%s%s", formatted, decimalSeparator, rightSide);
                if (mModel != null)
                    mModel.setCurValue(curValue);
                return String.format(Locale.getDefault(), "%s%s%s%s", currencySymbol, formatted, decimalSeparator, rightSide);
            } else {
                String curValue = String.format(Locale.getDefault(), "%s", formatted);
                if (mModel != null)
                    mModel.setCurValue(curValue);
                return String.format(Locale.getDefault(), "%s%s", currencySymbol, formatted);
            }
        } else {
            String curValue = "0";
            if (mModel != null)
                mModel.setCurValue(curValue);
            return String.format(Locale.getDefault(), "%s%s", currencySymbol, "0");
        }
    }

    /**
     * The raw entry is parsed with Float.parseFloat, which ignores the locale; it is compared with
     * the model's min and max strings. A price out of range clears the entry, shows 0, disables
     * Next and shows the limits in red.
     */
    private boolean validateEnteredPrice() {
        if (mModel == null) {
            return false;
        }
        float price = mLeftSideNumber;
        if (!TextUtils.isEmpty(mQuantityBuilder)) {
            price = Float.parseFloat(mQuantityBuilder.toString());
        }
        if (price > Float.parseFloat(mModel.getMaxPrice()) || price < Float.parseFloat(mModel.getMinPrice())) {
            mQuantityBuilder.delete(0, mQuantityBuilder.length());
            mView.setPrice(formatText());
            handleVisible();
            mView.setPriceDescription(mView.getString(R.string.presence_sdk_price_description_min_max_check,
                    mModel.getMinPrice(), mModel.getMaxPrice()), R.color.presence_sdk_tm_red, false);
            return false;
        }
        return true;
    }

    /**
     * Asks the model for the listed price only when the entry passes validation; the result
     * arrives later through onListedPriceLoaded or onListedPriceError.
     */
    boolean getListedPrice(boolean clickedViewListedPrice) {
        if (validateEnteredPrice() && mModel != null) {
            mClickedViewListPrice = clickedViewListedPrice;
            mModel.getListedPrice();
            return true;
        } else {
            return false;
        }
    }

    private void updateListedPrice(@Nullable String listedPriceAmount) {
        if (mView != null)
            if (mClickedViewListPrice) {
                mView.setPriceDescription(String.format(mView.getString(R.string.presence_sdk_your_ticket_sell_price), listedPriceAmount), R.color.presence_sdk_your_ticket_sell_price_color, true);
            } else {
                if (mModel != null)
                    mView.showNextPage(mModel.getListingValue(), listedPriceAmount);
            }
    }

    @Override
    public void onListedPriceLoaded(@Nullable String listedPriceAmount) {
        updateListedPrice(listedPriceAmount);
    }

    @Override
    public void onListedPriceError(VolleyError error) {
        // An error is shown only on the path that would open the next page; an inline "view list
        // price" request fails without a message.
        if (!mClickedViewListPrice) {
            mView.showError();
        }
    }

    /**
     * Formats a numeric string as currency for the default locale, for example "25.5" as "$25.50"
     * in a US locale; null or non-numeric input gives null.
     */
    String formatPrice(String price) {
        NumberFormat numFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());

        try {
            price = numFormat.format(Double.parseDouble(price));
        } catch (Exception e) {
            price = null;
        }
        return price;
    }

}
