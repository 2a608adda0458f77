/*
 * Shows an event's tickets as swipeable pages with a page indicator, a Send button, a Sell button
 * and a slide-up bar of three extra ticket actions. onCreateView sets up the custom action bar and
 * the views, then builds a TmxTicketsPagerPresenter from the fragment arguments and attaches
 * itself. The presenter then drives the screen through populateEventList, swapAdapterData and the
 * button-state setters. The fragment listens to the transfer and resale dialogs it opens and
 * passes their results to the host activity through RequestTickets. A Handler holding only a weak
 * reference delays a one-time tooltip over the Send button, and onDestroyView detaches the
 * presenter, drops pending messages and dismisses that tooltip.
 */
package com.dranotix.presencesdk.event_tickets;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.experience.android.model.api.EventInfoResponse;
import com.experience.android.model.api.ProductInfoResponse;
import com.experience.android.model.api.ProductInfosResponse;
import com.rd.PageIndicatorView;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody.EventTicket;
import com.dranotix.presencesdk.eventanalytic.PresenceEventAnalytics;
import com.dranotix.presencesdk.resale.TmxCancelResaleListener;
import com.dranotix.presencesdk.resale.TmxInitiateResaleListener;
import com.dranotix.presencesdk.resale.TmxResaleDialogView;
import com.dranotix.presencesdk.resale.TmxSeriesSaleDialog;
import com.dranotix.presencesdk.transfer.TmxCancelTransferListener;
import com.dranotix.presencesdk.transfer.TmxCancelTransferResponseBody;
import com.dranotix.presencesdk.transfer.TmxInitiateTransferListener;
import com.dranotix.presencesdk.transfer.TmxInitiateTransferPostBody;
import com.dranotix.presencesdk.transfer.TmxInitiateTransferResponseBody;
import com.dranotix.presencesdk.transfer.TmxTransferDialogView;
import com.dranotix.presencesdk.transfer.TransferRecipientType;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as the listener for the transfer and resale dialogs it opens, so their start,
 * error and success callbacks land in the methods below.
 */
public final class TmxTicketsPagerView extends Fragment implements TmxCancelTransferListener,
    TmxCancelResaleListener, TmxInitiateTransferListener, TmxInitiateResaleListener {

  private static final String TAG = TmxTicketsPagerView.class.getSimpleName();
  public static final String PAGE_POSITION = "page_position";

  /**
   * Created in onCreateView and set to null in onDestroyView; swapAdapterData and
   * setTicketsLoading return early while it is null.
   */
  private TmxTicketsPagerPresenter mPresenter;
  private ViewPager m_vpTickets;
  private PageIndicatorView mPiTickets;
  /**
   * Package-private so the static PopupHandler can read it; the handler treats null as "no view
   * yet" and drops the message.
   */
  FrameLayout mBtnSendTickets;
  private FrameLayout mBtnSellTickets;

  private AppCompatButton mBtnUpgradeTickets;
  private AppCompatButton mBtnSitwithfriendsTickets;
  private AppCompatButton mBtnNotgoingTickets;

  private AppCompatTextView mTvSendTickets;
  private AppCompatTextView mTvSellTickets;

  /**
   * The host activity cast in onAttach; it stays null when the host does not implement
   * RequestTickets, and only onResaleDeleteSuccess checks for that.
   */
  private RequestTickets mCallback;
  /**
   * Created by displayPopup and dismissed in onDestroyView so the tooltip window does not outlive
   * the fragment's views.
   */
  private PopupWindow popupWindow;

  /**
   * Shown by onResaleDeleteStarted and dismissed by either onResaleDeleteFailed or
   * onResaleDeleteSuccess.
   */
  private ProgressDialog progressDialog;

  /**
   * The what-code of the only message PopupHandler acts on.
   */
  private static final int SHOW_SEND_POPUP = 1;
  /**
   * Delay in milliseconds between enabling the Send button and showing the tooltip.
   */
  private static final int SHOW_POPUP_THRESHOLD = 300;

  /**
   * True once the tooltip has been shown, now or on an earlier launch; while true,
   * setSendButtonState never schedules the tooltip.
   */
  private boolean isSendPopupShown = false;
  /**
   * Holds the fragment only weakly, so a pending delayed message does not keep a destroyed
   * fragment reachable; onDestroyView nulls it and onCreateView makes a new one.
   */
  private Handler mHandler = new PopupHandler(new WeakReference<TmxTicketsPagerView>(this));

  /**
   * Static, so it holds no implicit reference to the fragment, only the WeakReference passed in.
   */
  static class PopupHandler extends Handler {

    WeakReference<TmxTicketsPagerView> mFragmentReference;

    PopupHandler(WeakReference<TmxTicketsPagerView> fragmentReference) {
      mFragmentReference = fragmentReference;
    }

    @Override
    public void handleMessage(Message msg) {
      // Drops the message when the fragment has been collected or its views were never created.
      final TmxTicketsPagerView fragment = mFragmentReference.get();
      if (fragment == null || fragment.mBtnSendTickets == null) {
        return;
      }
      if (msg.what == SHOW_SEND_POPUP) {
        // Posting to the button runs displayPopup on the button's message queue, on the UI thread,
        // after handleMessage returns.
        fragment.mBtnSendTickets.post(new Runnable() {
          @Override
          public void run() {
            fragment.displayPopup();
          }
        });
      }
    }
  }

  /**
   * Shown by showExperienceButtonBar and hidden by hideExperienceButtonBar and by each of the
   * three action listeners.
   */
  private LinearLayout experienceFeaturesBar;
  private LinearLayout experienceButtonWrapper;
  private ImageView experienceButton;
  /**
   * Set by setExperienceData; setupExperienceButtons does nothing while it is null.
   */
  private EventInfoResponse experienceData;

  /**
   * Implemented by the host activity; the fragment uses it to report transfer and resale
   * operations and to ask for the ticket list to be reloaded.
   */
  public interface RequestTickets {

    /**
     * Every call from this class passes the pager's current item and true for refresh, so the host
     * reloads tickets and can keep the same page.
     */
    void onTicketsChanged(int position, boolean refresh);

    void onInitiateTransferStarted(List<TmxEventTicketsResponseBody.EventTicket> transferTickets);

    void onCancelTransferStarted(String transferId);

    void onInitiatePostingStarted(List<TmxEventTicketsResponseBody.EventTicket> resaleTickets,
        String payoutPrice);

    void onCancelPostingStarted(String postingId);

  }

  /**
   * Create a new instance - construct TmxTicketsPagerView
   *
   * @param args Fragment arguments, may be null
   * @return instance of TmxTicketsPagerView
   */
  public static TmxTicketsPagerView newInstance(Bundle args) {
    TmxTicketsPagerView fragment = new TmxTicketsPagerView();
    if (args != null) {
      fragment.setArguments(args);
    }
    return fragment;
  }

  /**
   * A host that does not implement RequestTickets is only logged, not rejected, so later callbacks
   * find mCallback null.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      mCallback = (RequestTickets) context;
    } catch (ClassCastException ex) {
      Log.e("Interface",
          "Failed to implement the interface RequestTickets in parent activity", ex);
    }
  }

  /**
   * Detaches the presenter after its onDestroy, then clears every pending message so a delayed
   * tooltip cannot run against views that are gone.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (mPresenter != null) {
      mPresenter.onDestroy();
      mPresenter.onTakeView(null);
    }

    mPresenter = null;
    mHandler.removeCallbacksAndMessages(null);
    mHandler = null;

    // The tooltip is a separate window, so it has to be dismissed explicitly when the views go.
    if (popupWindow != null) {
      popupWindow.dismiss();
    }
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {

    // Collects the text views that get the SDK typeface in one TypeFaceUtil call at the end.
    List<View> allViews = new ArrayList<>();

    // The cast requires the host to be an AppCompatActivity; any other host throws
    // ClassCastException here.
    ActionBar ab = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
    if (ab == null) {
      Log.e(TAG, "NO action bar to set ExperienceSDK functions button");
    } else {
      // setDisplayOptions replaces all display flags with only DISPLAY_SHOW_CUSTOM, so the default
      // title and home button are hidden and the custom layout supplies both.
      ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      ab.setDisplayShowCustomEnabled(true);
      ab.setCustomView(R.layout.presence_sdk_tickets_action_bar);
      View view = ab.getCustomView();
      TextView title = view.findViewById(R.id.presence_sdk_actionbar_title);
      // One theme colour is applied to the title text and used to tint the more and back icons.
      int textThemeColor = PresenceSdkThemeUtil.getTheme(getContext()).getColor();
      title.setTextColor(textThemeColor);
      allViews.add(title);

      experienceButton = view.findViewById(R.id.presence_sdk_action_bar_more);
      Drawable experienceDrawable = ContextCompat
          .getDrawable(getActivity(), R.drawable.presence_sdk_experience_more);
      DrawableCompat.setTint(experienceDrawable, textThemeColor);
      experienceButton.setImageDrawable(experienceDrawable);
      experienceButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          showExperienceButtonBar();
        }
      });
      ImageView backButton = view.findViewById(R.id.presence_sdk_action_bar_back);
      Drawable backIcon = ContextCompat
          .getDrawable(getActivity(), R.drawable.presence_sdk_ic_arrow_back);
      DrawableCompat.setTint(backIcon, textThemeColor);
      backButton.setImageDrawable(backIcon);
      backButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (getActivity() == null) {
            Log.d(TAG, "Failed to get activity object.");
            return;
          }

          // With more than one back-stack entry the back button pops one; with one or none the
          // whole activity is finished.
          FragmentManager fm = getActivity().getSupportFragmentManager();
          if (fm != null && fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
          } else if (getActivity() != null) {
            getActivity().finish();
          }
        }
      });
    }

    View view = inflater.inflate(R.layout.presence_sdk_fragment_event_tickets, container, false);
    m_vpTickets = view.findViewById(R.id.presence_sdk_vp_event_tickets);
    // Turning off padding clipping lets neighbouring pages draw into the pager's padding instead
    // of being cut at its edge.
    m_vpTickets.setClipToPadding(false);
    m_vpTickets.setPageMargin((int) DeviceDimensionHelper.convertPixelsToDp(8, getContext()));

    mPiTickets = view.findViewById(R.id.presence_sdk_cpi_tickets);
    // Dynamic count makes the indicator follow adapter changes when swapAdapterData replaces the
    // tickets.
    mPiTickets.setDynamicCount(true);
    m_vpTickets.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
      @Override
      public void onPageSelected(int position) {
        int count = m_vpTickets.getAdapter().getCount();
        mPiTickets.setContentDescription("page " + (position + 1) + " of " + count);
      }
    });
    // onDestroyView nulls the handler, so a view recreated from the back stack needs a new one
    // before setSendButtonState can use it.
    if (mHandler == null) {
      mHandler = new PopupHandler(new WeakReference<TmxTicketsPagerView>(this));
    }
    mBtnSendTickets = view.findViewById(R.id.presence_sdk_btn_send_tickets);
    mBtnSendTickets.setOnClickListener(SendTicketListener);
    // Both action buttons start disabled; at this point the pager has no adapter, so
    // setSendButtonState returns before touching the handler.
    setSendButtonState(false);

    mBtnSellTickets = view.findViewById(R.id.presence_sdk_btn_sell_tickets);
    mBtnSellTickets.setOnClickListener(SellTicketListener);
    setSellButtonState(false);

    mTvSendTickets = view.findViewById(R.id.presence_sdk_tv_send_tickets);
    mTvSellTickets = view.findViewById(R.id.presence_sdk_tv_sell_tickets);

    // Experience buttons
    experienceFeaturesBar = view.findViewById(R.id.action_button_bar_experience);

    mBtnUpgradeTickets = view.findViewById(R.id.presence_sdk_experience_action_upgrade_tickets);
    mBtnUpgradeTickets.setOnClickListener(upgradeTicketsListener);
    mBtnSitwithfriendsTickets = view
        .findViewById(R.id.presence_sdk_experience_action_sitwithfriends_tickets);
    mBtnSitwithfriendsTickets.setOnClickListener(sitwithfriendsTicketsListener);
    mBtnNotgoingTickets = view.findViewById(R.id.presence_sdk_experience_action_notgoing_tickets);
    mBtnNotgoingTickets.setOnClickListener(notgoingTicketsListener);
    AppCompatButton mBtnExperienceCancel = view
        .findViewById(R.id.presence_sdk_experience_action_cancel);
    mBtnExperienceCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideExperienceButtonBar();
      }
    });
    experienceButtonWrapper = view.findViewById(R.id.presence_sdk_experience_button_wrapper);

    // Makes the bottom button bar visible and gives it the slide-up animation from the same
    // resource.
    final LinearLayout mLlButtonBar = view.findViewById(R.id.presence_sdk_action_button_bar);
    mLlButtonBar.setVisibility(View.VISIBLE);
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.presence_sdk_slide_up);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(
          Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        mLlButtonBar.setVisibility(View.VISIBLE);
        mLlButtonBar.clearAnimation();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    mLlButtonBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.presence_sdk_slide_up));

    // The view fields above are all assigned before the presenter is attached, so any call it
    // makes back into this view finds them set.
    mPresenter = new TmxTicketsPagerPresenter(getArguments());
    mPresenter.onTakeView(this);

    // Covers experience data that arrived through setExperienceData before this view existed, when
    // that method skipped the button setup.
    setupExperienceButtons();
    changeButtonsToBranding();
    // if it is true we need to show popup else not
    // this flag is kept in shared preference.
    isSendPopupShown = !CommonUtils
        .getPreferenceValue(getActivity(), "psdk_shared_transfer_popup_need_to_show", true);
    allViews.add(mTvSellTickets);
    allViews.add(mTvSendTickets);
    allViews.add(mBtnNotgoingTickets);
    allViews.add(mBtnSitwithfriendsTickets);
    allViews.add(mBtnUpgradeTickets);
    TypeFaceUtil.setTypeFace(allViews);
    return view;
  }

  /**
   * Colours the Send and Sell buttons with the branding colour and their labels and icons with the
   * theme colour.
   */
  private void changeButtonsToBranding() {
    int brandingColor = PresenceSdkBrandingColor.getBrandingColor(getActivity());
    int themeColor = PresenceSdkThemeUtil.getTheme(getActivity()).getColor();
    // Only on API 21 exactly is the branding colour applied as a background tint list; every other
    // version gets a tinted copy of the selector drawable as the new background.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
      ColorStateList backgroundTintList = ColorStateList.valueOf(brandingColor);
      ViewCompat.setBackgroundTintList(mBtnSendTickets, backgroundTintList);
      ViewCompat.setBackgroundTintList(mBtnSellTickets, backgroundTintList);

    } else {
      mBtnSendTickets.setBackground(CommonUtils
          .getTintedDrawable(getActivity(), R.drawable.presence_sdk_action_buttons_events_selector,
              brandingColor));
      mBtnSellTickets.setBackground(CommonUtils
          .getTintedDrawable(getActivity(), R.drawable.presence_sdk_action_buttons_events_selector,
              brandingColor));

    }

    mTvSendTickets.setTextColor(themeColor);
    mTvSellTickets.setTextColor(themeColor);

    Drawable sendDrawable = CommonUtils
        .getTintedDrawable(getActivity(), R.drawable.presence_sdk_send_btn_icon, themeColor);
    Drawable sellDrawable = CommonUtils
        .getTintedDrawable(getActivity(), R.drawable.presence_sdk_sell_btn_icon, themeColor);

    // Puts the tinted icon at the start of each label, sized to its intrinsic bounds.
    mTvSendTickets.setCompoundDrawablesWithIntrinsicBounds(sendDrawable, null, null, null);
    mTvSellTickets.setCompoundDrawablesWithIntrinsicBounds(sellDrawable, null, null, null);

  }

  /**
   * Forwards the transfer id so the host can update the tickets being cancelled.
   */
  @Override
  public void onTransferCancelStarted(String transferId) {
    // update the showable tickets to cancel, call back to event tickets fragment to retrieve
    mCallback.onCancelTransferStarted(transferId);
  }

  /**
   * On a cancel error the host reloads tickets at the current page, so tickets shown in a pending
   * state are reset.
   */
  @Override
  public void onTransferCancelError(int statusCode, String error) {
    Log.d("Cancel Error", "status code: " + statusCode + " error: " + error);
    // we are here if have error on the cancel action, refresh tickets to reset the showable tickets
    mCallback.onTicketsChanged(m_vpTickets.getCurrentItem(), true);
  }

  @Override
  public void onTransferCancelResponse(TmxCancelTransferResponseBody tmxCancelTransferResponseBody) {

  }

  @Override
  public void onTransferInitiateStarted(TmxInitiateTransferPostBody postBody) {

  }

  /**
   * On a transfer error the host reloads tickets at the current page, resetting their displayed
   * state.
   */
  @Override
  public void onTransferInitiateError(int statusCode, String response) {
    Log.d("TransferFailed", "statusCode " + statusCode + " response: " + response);
    // we are here it means have problem on transfer API, we refresh tickets content to reset
    // the showable tickets
    mCallback.onTicketsChanged(m_vpTickets.getCurrentItem(), true);
  }

  /**
   * Email transfers are sent by the backend and only logged; for any other type with a known
   * recipient an SMS draft is opened before tickets are reloaded and the analytics event is sent.
   * A null response body does nothing at all.
   */
  @Override
  public void onTransferInitiateResponse(
      ArrayList<TmxEventTicketsResponseBody.EventTicket> transferTickets,
      TmxInitiateTransferResponseBody tmxInitiateTransferResponseBody) {
    // send sms throw the default message application
    if (tmxInitiateTransferResponseBody != null) {
      if (tmxInitiateTransferResponseBody.transferType == TransferRecipientType.RECIPIENT_TYPE_EMAIL) {
        Log.d(TAG, "Transfer been sent via email by backend to " + (
            tmxInitiateTransferResponseBody.recipient == null ? "" : tmxInitiateTransferResponseBody.recipient.emailOrPhone));
      } else if (tmxInitiateTransferResponseBody.recipient != null
          && tmxInitiateTransferResponseBody.recipient.emailOrPhone != null) {
        // Telephony.Sms.getDefaultSmsPackage needs API 19; when it returns a package the intent is
        // pinned to that app, otherwise the system chooses a handler for smsto.
        String defaultSmsPackageName = android.provider.Telephony.Sms
            .getDefaultSmsPackage(getContext());
        Intent intent = new Intent(Intent.ACTION_SENDTO,
            Uri.parse("smsto:" + tmxInitiateTransferResponseBody.recipient.emailOrPhone));
        if (defaultSmsPackageName != null) {
          intent.setPackage(defaultSmsPackageName);
        }

        // A null note becomes an empty string so the message does not end in the literal text
        // "null".
        if (tmxInitiateTransferResponseBody.note == null) {
          tmxInitiateTransferResponseBody.note = "";
        }

        // With event name "Finals", transfer URL U and an empty note the message is "Finals U "
        // with a trailing space.
        String message =
            mPresenter.getEventName() + " " + tmxInitiateTransferResponseBody.getTransferUrl() + " "
                + tmxInitiateTransferResponseBody.note;
        // The text goes in both sms_body and EXTRA_TEXT because SMS apps may read either extra.
        intent.putExtra("sms_body", message);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        try {
          // A missing SMS app is only logged; the transfer itself has already succeeded, so
          // tickets are still reloaded below.
          startActivity(intent); // Launch the built Intent
        } catch (ActivityNotFoundException e) {
          //if no sms application
          Log.e(TAG, "Transfer succeeded but Failed to launch SMS application");
        }
      }
      mCallback.onTicketsChanged(m_vpTickets.getCurrentItem(), true);
      sendTransferInitiateAnalyticEvent(transferTickets, getActivity());
    }
  }

  /**
   * Forwards the chosen tickets to the host so it can show them as pending transfer; a null list
   * is ignored.
   */
  @Override
  public void onTransferInitiateCompleted(List<TmxEventTicketsResponseBody.EventTicket> transferTickets) {
    if (transferTickets != null) {
      mCallback.onInitiateTransferStarted(transferTickets);
    }
  }

  /**
   * Passes the posted tickets and the payout price straight to the host.
   */
  @Override
  public void onResaleInitiateResponse(List<TmxEventTicketsResponseBody.EventTicket> resaleTickets, String payoutPrice) {
    mCallback.onInitiatePostingStarted(resaleTickets, payoutPrice);
  }

  @Override
  public void onResaleInitiateError() {

  }

  @Override
  public void onResaleDeleteFailed() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  /**
   * ProgressDialog.show with indeterminate false and cancelable false gives a dialog the user
   * cannot dismiss; its window is made transparent and filled with the SDK progress layout.
   */
  @Override
  public void onResaleDeleteStarted() {
    progressDialog = ProgressDialog.show(getContext(), null, null, false, false);
    progressDialog.setCanceledOnTouchOutside(false);
    if (progressDialog.getWindow() != null) {
      progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setContentView(R.layout.presence_sdk_progress_bar);
    }
  }

  /**
   * The posting id goes to the host only when a host callback exists.
   */
  @Override
  public void onResaleDeleteSuccess(String postindId) {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    if (mCallback != null) {
      mCallback.onCancelPostingStarted(postindId);
    }
  }

  /**
   * Callback when adapter data need to be refreshed
   *
   * @param tickets Event tickets to show
   * @param resellableTickets Resellable tickets
   * @param transferrableTickets Transferrable tickets
   * @param ticketToSelect The ticket which want to show after adapter refresh, if it is null then
   * try to select at current ViewPager's position
   */
  public void swapAdapterData(List<TmxEventTicketsResponseBody.EventTicket> tickets,
      List<TmxEventTicketsResponseBody.EventTicket> resellableTickets,
      List<TmxEventTicketsResponseBody.EventTicket> transferrableTickets,
      @Nullable EventTicket ticketToSelect) {
    if (mPresenter == null) {
      return;
    }

    // The current page and its ticket are read before the presenter replaces the list, because
    // afterwards the position may point at a different ticket.
    int currentSelectedPosition = m_vpTickets.getCurrentItem();
    EventTicket selectedTicket = ticketToSelect;
    // Without an explicit ticket, the ticket at the current page in the old list is the one to
    // keep in view; if that position is past the old list's end, nothing is reselected.
    if (ticketToSelect == null && mPresenter.getAllTickets() != null
        && mPresenter.getAllTickets().size() > currentSelectedPosition) {
      selectedTicket = mPresenter.getAllTickets().get(currentSelectedPosition);
    }

    mPresenter.setResellableTickets(resellableTickets);
    mPresenter.setTransferrableTickets(transferrableTickets);
    mPresenter.updateAdapter(tickets);

    if (selectedTicket == null) {
      return;
    }

    // contains and indexOf use EventTicket.equals, so an equal ticket in the new list is selected
    // directly and the label search below is skipped.
    if (tickets.contains(selectedTicket)) {
      setCurrentPageItem(tickets.indexOf(selectedTicket));
      return;
    }

    // Fallback search: host tickets match only by seat id, ignoring case, and never by labels;
    // other tickets match by the section-row-seat label.
    boolean isPositionFound = false;
    for (EventTicket eventTicket : tickets) {
      String selectedTicketLabel;
      String eventTicketLabel;

      if (selectedTicket.mIsHostTicket) {
        // A host ticket with an empty seat id on either side cannot be compared and the loop moves
        // on.
        if (TextUtils.isEmpty(selectedTicket.getSeatId()) || TextUtils
            .isEmpty(eventTicket.getSeatId())) {
          continue;
        }
        // host tickets are matched by seat id
        if (!selectedTicket.getSeatId().equalsIgnoreCase(eventTicket.getSeatId())) {
          continue;
        }
        setCurrentPageItem(tickets.indexOf(eventTicket));
        isPositionFound = true;

        break;
      }

      // Labels are compared only when all three parts are present on both tickets; a missing part
      // skips that candidate.
      if (TextUtils.isEmpty(selectedTicket.mSectionLabel) || TextUtils
          .isEmpty(selectedTicket.mRowLabel) || TextUtils.isEmpty(selectedTicket.mSeatLabel)
          || TextUtils.isEmpty(eventTicket.mSectionLabel) || TextUtils.isEmpty(eventTicket.mRowLabel)
          || TextUtils.isEmpty(eventTicket.mSeatLabel)) {
        continue;
      }

      // Section "A", row "12", seat "5" gives "A-12-5", which matches a ticket labelled "a-12-5"
      // since the compare ignores case.
      selectedTicketLabel = String
          .format("%s-%s-%s", selectedTicket.mSectionLabel, selectedTicket.mRowLabel,
              selectedTicket.mSeatLabel);
      eventTicketLabel = String
          .format("%s-%s-%s", eventTicket.mSectionLabel, eventTicket.mRowLabel,
              eventTicket.mSeatLabel);
      if (!selectedTicketLabel.equalsIgnoreCase(eventTicketLabel)) {
        continue;
      }
      setCurrentPageItem(tickets.indexOf(eventTicket));
      isPositionFound = true;
      break;
    }
    // When nothing matched, the pager keeps whatever page the adapter update left it on and only
    // the indicator is moved to that page.
    if (!isPositionFound) {
      // keep the indicator in sync with the current page
      mPiTickets.setSelection(m_vpTickets.getCurrentItem());
    }
  }

  public void setTicketsLoading(boolean isLoading) {
    if (mPresenter != null) {
      mPresenter.setTicketsLoading(isLoading);
    }
  }

  /**
   * Jumps without smooth scrolling and leaves the indicator to whatever it tracks through
   * setViewPager.
   */
  public void navigateTo(int index) {
    m_vpTickets.setCurrentItem(index, false);
  }

  /**
   * Jumps without smooth scrolling and sets the indicator explicitly, so both show the same page.
   */
  public void setCurrentPageItem(int position) {
    m_vpTickets.setCurrentItem(position, false);
    mPiTickets.setSelection(position);
  }

  /**
   * The indicator is made INVISIBLE, keeping its space, only when there is exactly one page; an
   * empty adapter still shows it.
   */
  void populateEventList(PagerAdapter adapter) {
    m_vpTickets.setAdapter(adapter);
    mPiTickets.setViewPager(m_vpTickets);
    mPiTickets.setVisibility(adapter.getCount() == 1 ? View.INVISIBLE : View.VISIBLE);
  }

  void setSellButtonState(boolean enabled) {
    mBtnSellTickets.setEnabled(enabled);
  }

  /**
   * Enabling the button also decides whether the tooltip is due; without a pager adapter the
   * method only sets the enabled state.
   */
  void setSendButtonState(boolean enabled) {
    mBtnSendTickets.setEnabled(enabled);
    if (m_vpTickets == null || m_vpTickets.getAdapter() == null) {
      return;
    }
    // The tooltip is scheduled only for an enabled button, more than one page and a tooltip not
    // yet shown; the earlier message is removed first, so calls within 300 ms of each other
    // restart the delay.
    if (enabled && m_vpTickets.getAdapter().getCount() > 1 && !isSendPopupShown) {
      // show the send popup after a short delay
      mHandler.removeMessages(SHOW_SEND_POPUP);
      mHandler.sendMessageDelayed(Message.obtain(mHandler, SHOW_SEND_POPUP), SHOW_POPUP_THRESHOLD);
    } else {
      // cancel any pending popup
      mHandler.removeMessages(SHOW_SEND_POPUP);
    }
  }

  /**
   * Opens TmxTicketBarcodePagerView with the tapped position and the whole ticket list; the
   * activity starts it with request code 2001, so the result goes to the activity, not to this
   * fragment.
   */
  void barcodeSelected(int position) {
    TmxEventTicketsResponseBody.EventTicket curTicket = mPresenter.getAllTickets().get(position);

    List<TmxEventTicketsResponseBody.EventTicket> renderTickets = mPresenter.getAllTickets();

    Intent tmxEventTicketsIntent = new Intent(getContext(), TmxTicketBarcodePagerView.class);
    tmxEventTicketsIntent.putExtra("ticket_infos", position);
    tmxEventTicketsIntent
        .putExtra("event_tickets", (Serializable) renderTickets);

    getActivity()
        .startActivityForResult(tmxEventTicketsIntent, 2001);
  }

  /**
   * this method is to show popup ui on screen.
   */
  void displayPopup() {
    // The flag is stored before the window is built, so the tooltip counts as shown on later
    // launches even if it is dismissed at once.
    isSendPopupShown = true;
    CommonUtils
        .savePreference(getActivity(), "psdk_shared_transfer_popup_need_to_show", false);
    View view = View.inflate(getContext(), R.layout.presence_sdk_popup_window, null);
    popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // Focusable with outside touches ignored; the close button is the way the content offers to
    // dismiss it.
    popupWindow.setOutsideTouchable(false);
    popupWindow.setTouchable(true);
    popupWindow.setFocusable(true);
    popupWindow.setAnimationStyle(R.style.PresenceSdkToolTipAnimation);
    AppCompatImageButton btnClose = view.findViewById(R.id.presence_sdk_btn_close);
    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        popupWindow.dismiss();
      }
    });

    int[] screenPos = new int[2];
    mBtnSendTickets.getLocationOnScreen(screenPos);
    Rect anchorRect =
        new Rect(screenPos[0], screenPos[1], screenPos[0] + mBtnSendTickets.getWidth(),
            screenPos[1] + mBtnSendTickets.getHeight());

    // Horizontal position is the button's x within its parent plus its left padding plus a 6 dp
    // offset.
    int positionX = (int) mBtnSendTickets.getX() + mBtnSendTickets.getPaddingLeft() + (int) DeviceDimensionHelper.convertDpToPixel(6, getContext());
    // Places the tooltip above the button: the button's screen top minus its height, its vertical
    // padding and 4 dp. With top 1000, height 120, paddings of 10 each and 4 dp giving 8, the y is
    // 1000 - (120 + 28) = 852.
    int positionY = anchorRect.top - (anchorRect.height() + (mBtnSendTickets.getPaddingBottom() + mBtnSendTickets.getPaddingTop() + (int) DeviceDimensionHelper.convertDpToPixel(4, getContext())));
    popupWindow.setContentView(view);
    popupWindow.showAtLocation(mBtnSendTickets, Gravity.NO_GRAVITY, positionX, positionY);

  }

  /**
   * Does nothing while the presenter has no transferrable tickets; otherwise it opens
   * TmxTransferDialogView with those tickets and this fragment as its listener.
   */
  private final View.OnClickListener SendTicketListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (mPresenter.getTransferrableTickets() != null
          && mPresenter.getTransferrableTickets().size() > 0) {
        Runnable runSale = new Runnable() {
          @Override
          public void run() {
            Bundle bundle = new Bundle();
            bundle.putSerializable(
                "event_tickets",
                (Serializable) mPresenter.getTransferrableTickets());

            TmxTransferDialogView tmxInitiateTransferView =
                TmxTransferDialogView.newInstance(bundle);
            tmxInitiateTransferView.setTransferListener(TmxTicketsPagerView.this);
            tmxInitiateTransferView.show(getChildFragmentManager(),
                tmxInitiateTransferView.getTag());
          }
        };

        // For a series child the dialog-opening runnable is handed to TmxSeriesSaleDialog instead
        // of being run at once.
        if (mPresenter.mIsSeriesChild) {
          showSeriesSaleDialog(runSale);
        } else {
          runSale.run();
        }
      }
    }
  };

  /**
   * The series dialog gets an empty argument bundle and holds the runnable as its listener.
   */
  private void showSeriesSaleDialog(Runnable runnable) {
    Bundle bundle = new Bundle();
    TmxSeriesSaleDialog fragment = TmxSeriesSaleDialog.newInstance(bundle);
    fragment.setListener(runnable);
    fragment.show(getChildFragmentManager(), fragment.getTag());
  }

  /**
   * Does nothing while there are no resellable tickets; otherwise it opens TmxResaleDialogView
   * with them and this fragment as its resale listener.
   */
  private final View.OnClickListener SellTicketListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (mPresenter.getResellableTickets() != null
          && mPresenter.getResellableTickets().size() > 0) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(
            "event_tickets",
            (Serializable) mPresenter.getResellableTickets());
        TmxResaleDialogView resaleInitiateFragment = TmxResaleDialogView.newInstance(bundle);
        resaleInitiateFragment.setResaleListener(TmxTicketsPagerView.this);
        resaleInitiateFragment.show(getChildFragmentManager(),
            resaleInitiateFragment.getTag());
      }
    }
  };

  /**
   * Each of the three experience actions hides the action bar first and then hands the work to the
   * presenter.
   */
  private final View.OnClickListener upgradeTicketsListener = new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
      hideExperienceButtonBar();
      mPresenter.doUpgradeTickets();
    }
  };

  private final View.OnClickListener sitwithfriendsTicketsListener = new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
      hideExperienceButtonBar();
      mPresenter.doSitwithfriendsTickets();
    }
  };

  private final View.OnClickListener notgoingTicketsListener = new View.OnClickListener() {
    @Override
    public void onClick(final View view) {
      hideExperienceButtonBar();
      mPresenter.doNotgoingTickets();
    }
  };

  public View getTicketsPagerViewRoot() {
    return m_vpTickets.getRootView();
  }

  /**
   * findViewWithTag compares tags with equals, so this returns the page view whose tag is the
   * current position as an Integer, or null if no page carries that tag.
   */
  public View getCurrentItemViewByTag() {
    return m_vpTickets.findViewWithTag(m_vpTickets.getCurrentItem());
  }

  //EXPERIENCE interface

  public void showError(String exceptionMessage) {
    Log.e(TAG, "Experience event info ERROR comes: " + exceptionMessage);
  }

  /**
   * The visibility change is run through runOnUiThread, so this method can be called from any
   * thread while the fragment is attached.
   */
  public void enableExperienceFeatures() {
    final PresenceSDK presence = PresenceSDK.getPresenceSDK(getContext().getApplicationContext());
    Log.i(TAG, "Experience features enabled:" + presence.isExperienceEnabled());
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (experienceButton != null) {
          experienceButton.setVisibility(presence.isExperienceEnabled() ? View.VISIBLE : View.GONE);
        }
      }
    });
  }

  /**
   * Stores the data, shows the more button only when the data is non-null, and enables the actions
   * right away if the view exists; otherwise onCreateView does the setup.
   */
  public void setExperienceData(final EventInfoResponse experienceData) {
    this.experienceData = experienceData;
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (experienceButton != null) {
          experienceButton.setVisibility(experienceData == null ? View.GONE : View.VISIBLE);
        }
      }
    });
    if (experienceData == null) {
      Log.i(TAG, "No Experience data - Experience features disabled!");
    } else {
      if (getView() != null) {
        setupExperienceButtons();
      }
    }
  }

  /**
   * Each action is enabled only when its product info has both dates and now lies strictly between
   * them, so an item open 10:00 to 12:00 is enabled at 11:00 but not at exactly 10:00 or 12:00.
   */
  private void setupExperienceButtons() {
    if (experienceData == null) {
      return;
    }
    ProductInfosResponse prodData = experienceData.getProductInfosResponse();
    final ProductInfoResponse upgradeData = prodData.getUpgrades();
    final ProductInfoResponse sitwithfriendsData = prodData.getSitWithFriends();
    final ProductInfoResponse notgoingData = prodData.getNotGoing();
    final Date now = new Date();
    final boolean canUpgrade =
        upgradeData != null && upgradeData.getOpenDate() != null
            && upgradeData.getCloseDate() != null && now.after(upgradeData.getOpenDate())
            && now.before(upgradeData.getCloseDate());
    final boolean canSitWithFriends =
        sitwithfriendsData != null && sitwithfriendsData.getOpenDate() != null
            && sitwithfriendsData.getCloseDate() != null && now.after(sitwithfriendsData.getOpenDate())
            && now.before(sitwithfriendsData.getCloseDate());
    final boolean canNotGoing =
        notgoingData != null && notgoingData.getOpenDate() != null && notgoingData.getCloseDate() != null
            && now.after(notgoingData.getOpenDate()) && now.before(notgoingData.getCloseDate());
    Log.d(TAG, "now:" + now.toString());
    Log.d(TAG, "UpgradeTickets:" +
        (upgradeData == null || upgradeData.getOpenDate() == null ? "NULL" : upgradeData.getOpenDate().toString())
        + " - " + (upgradeData == null || upgradeData.getCloseDate() == null ? "NULL" : upgradeData.getCloseDate()).toString()
        + " available:" + canUpgrade);
    Log.d(TAG, "SitWithFriends:" +
        (sitwithfriendsData == null || sitwithfriendsData.getOpenDate() == null ? "NULL" : sitwithfriendsData.getOpenDate().toString())
        + " - "
        + (sitwithfriendsData == null || sitwithfriendsData.getCloseDate() == null ? "NULL" : sitwithfriendsData.getCloseDate().toString())
        + " available:" + canSitWithFriends);
    Log.d(TAG, "NotGoingTickets:" +
        (notgoingData == null || notgoingData.getOpenDate() == null ? "NULL" : notgoingData.getOpenDate().toString())
        + " - " + (notgoingData == null || notgoingData.getCloseDate() == null ? "NULL" : notgoingData.getCloseDate().toString())
        + " available:" + canNotGoing);
    // Button state is set through runOnUiThread because setExperienceData may call this from
    // another thread.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mBtnUpgradeTickets.setEnabled(canUpgrade);
        mBtnSitwithfriendsTickets.setEnabled(canSitWithFriends);
        mBtnNotgoingTickets.setEnabled(canNotGoing);
      }
    });
  }

  /**
   * Shows the outer bar at once and slides the inner button wrapper up.
   */
  private void showExperienceButtonBar() {
    experienceFeaturesBar.setVisibility(View.VISIBLE);
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.presence_sdk_slide_up);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        experienceButtonWrapper.setVisibility(View.VISIBLE);
        experienceButtonWrapper.clearAnimation();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    experienceButtonWrapper.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.presence_sdk_slide_up));
  }

  /**
   * Hides the bar at once, with no animation.
   */
  private void hideExperienceButtonBar() {
    experienceFeaturesBar.setVisibility(View.GONE);
  }

  // Send internal analytic event for an initiated transfer
  void sendTransferInitiateAnalyticEvent(List<TmxEventTicketsResponseBody.EventTicket> mSelectedTickets, Context context) {
    Intent intent = new Intent("com.dranotix.presencesdk.eventanalytic.action.TRANSFERINITIATED");
    Bundle bundle = new Bundle();
    // Event details come from the first ticket only; for three tickets the count is 3 but id,
    // name, date and face value are the first ticket's.
    if (mSelectedTickets != null && !mSelectedTickets.isEmpty()) {

      bundle.putString("event_id",
          mSelectedTickets.get(0).mEventId);

      bundle.putString("event_name",
          mSelectedTickets.get(0).mEventName);

      bundle.putString("event_date",
          mSelectedTickets.get(0).mEventDescription);

      bundle.putFloat("initiate_transfer_ticket_facevalue", mSelectedTickets.get(0).getTicketPrice());
      bundle.putSerializable("initiate_transfer_ticket_serializable", (mSelectedTickets.get(0)));
    }
    // A null or empty list still sends an event, with count 0 and no event details.
    int ticketCount = mSelectedTickets == null ? 0 : mSelectedTickets.size();
    bundle.putInt("initiate_transfer_ticket_count", ticketCount);
    intent.putExtras(bundle);
    PresenceEventAnalytics.sendAnalyticEvent(getContext(), intent);

    // Send to the analytics API
    if (context != null && context.getApplicationContext() != null) {
      PresenceSDK.getPresenceSDK(context.getApplicationContext())
          .getAnalyticsApi().trackTransferInit(ticketCount);
    }
  }
}
