/*
 * Fragment that shows one ticket: its gate, section, row and seat, a static QR barcode or a
 * rotating PDF417 barcode, a panel for non-mobile delivery, and a save-to-phone button. onCreate
 * starts a worker HandlerThread and builds the presenter from the arguments bundle, and
 * onViewCreated posts presenter start onto that worker. The presenter is started on the worker
 * thread, so each display callback posts its view changes to uiHandler on the main looper. For
 * rotating barcodes, each display schedules changeBarcodeRunnable, which hops back to the worker
 * to request a new code, so the two handlers pass work back and forth in a loop. onDestroyView
 * clears both queues to stop that loop.
 */
package com.dranotix.presencesdk.event_tickets;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dranotix.lib.sanetime.Clock;
import com.dranotix.presencesdk.EspressoIdlingResource;
import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.network.TmxNetworkUtil;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;
import com.dranotix.presencesdk.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TmxTicketBarcodeView extends Fragment implements TmxTicketBarcodeContract.View {

  static final String TAG = "TmxTicketBarcodeView";

  /**
   * The quotes around T and Z make them literal characters, so this pattern writes no real zone
   * offset.
   */
  static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
      Locale.getDefault());

  private FrameLayout mFlTicketDeliveryType;
  private AppCompatTextView mTvEntry;
  private AppCompatTextView mTvSection;
  private AppCompatTextView mTvRow;
  private AppCompatTextView mTvSeat;
  private AppCompatImageView mIvQrCode;
  private AppCompatImageView mIvPdf417;
  private AppCompatButton mBtnSaveToPhone;
  private ProgressBar mProgressBar;
  private View useBarcodeLink;
  /**
   * Toggled on each rotating barcode display so that rotationX alternates between 180 and 360,
   * flipping the image with every new code.
   */
  private boolean mFlippedView;
  private TmxEventTicketsResponseBody.EventTicket eventTicket;
  private TmxTicketBarcodeContract.Presenter mPresenter;
  /**
   * Started in onCreate and quit in onDestroy. workerHandler is bound to its looper, so posts
   * after the quit do not run.
   */
  private HandlerThread handlerThread = new HandlerThread("BarcodeViewThread");
  /**
   * Stays null until onCreate runs, so anything that posts to it relies on onCreate having run
   * first, which the fragment lifecycle provides before onViewCreated.
   */
  private Handler workerHandler;
  /**
   * Bound to the main looper; every change to a view from presenter callbacks goes through this
   * handler.
   */
  private Handler uiHandler = new Handler(Looper.getMainLooper());


  /**
   * setupPresenter reads the ticket and secret from the arguments in onCreate, so callers need to
   * pass a bundle that holds both keys.
   */
  public static TmxTicketBarcodeView newInstance(Bundle args) {
    TmxTicketBarcodeView fragment = new TmxTicketBarcodeView();
    if (args != null) {
      fragment.setArguments(args);
    }
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /* Run all our workerHandler operations on a separate thread. */
    handlerThread.start();
    // getLooper waits until the started thread has prepared its looper, which is why start has to
    // come first.
    Looper looper = handlerThread.getLooper();
    workerHandler = new Handler(looper);
    // Runs after workerHandler exists and before onCreateView, so eventTicket is already set when
    // the view checks it for a rotating barcode.
    setupPresenter();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {

    View view = inflater
        .inflate(R.layout.presence_sdk_fragment_ticket_with_delivery_option, container, false);
    mFlTicketDeliveryType = view.findViewById(R.id.presence_sdk_ticket_delivery_type);
    mTvEntry = view.findViewById(R.id.presence_sdk_tv_ticket_barcode_gate);
    mTvSection = view.findViewById(R.id.presence_sdk_tv_value_section_barcode);
    mTvRow = view.findViewById(R.id.presence_sdk_tv_value_row_barcode);
    mTvSeat = view.findViewById(R.id.presence_sdk_tv_value_seat_barcode);
    mIvQrCode = view.findViewById(R.id.presence_sdk_iv_qrcode);
    mIvPdf417 = view.findViewById(R.id.presence_sdk_iv_pdf417);
    mProgressBar = view.findViewById(R.id.presence_sdk_progress_bar);
    mBtnSaveToPhone = view.findViewById(R.id.presence_sdk_btn_save_to_android_pay);
    useBarcodeLink = view.findViewById(R.id.presence_sdk_ftue_link);
    // The link to the barcode help page is shown only for rotating barcodes; otherwise it keeps
    // the visibility set in the layout.
    if(eventTicket != null && eventTicket.isRotatingBarcode()) {
      useBarcodeLink.setVisibility(View.VISIBLE);
      useBarcodeLink.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          TmxTicketBarcodePagerView.startFTUEBarcodeURL(getActivity());
        }
      });
    }
    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    //Force mPresenter.start onto a worker thread.
    workerHandler.post(new Runnable() {
      @Override
      public void run() {
        // Marks the app busy for Espresso; the display callbacks for the barcode, the rotating
        // barcode and the delivery panel call decrement.
        EspressoIdlingResource.increment();
        if(getContext() != null && PresenceSDK
            .getPresenceSDK(getContext()).isBarcodeV2Enabled()) {
          Date now = null;
          try {
            // If the clock throws, now stays null and the device time is used instead, so start
            // still receives a date whenever V2 is enabled.
            now = Clock.getInstance(getContext()).now();
          } catch (Exception ex) {
            Log.d(TAG, "Message: " + ex.getLocalizedMessage(), ex);
          }

          if(now != null) {
            mPresenter.start(now);
          } else {
            Date alternateNow = new Date(System.currentTimeMillis());
            mPresenter.start(alternateNow);
          }
        } else {
          // A null date is passed when barcode V2 is off or the fragment has no context.
          mPresenter.start(null);
        }
      }
    });
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Drops any pending view updates and the delayed changeBarcodeRunnable, so nothing touches
    // views that no longer exist. Clearing the worker queue also stops any queued start or TOTP
    // request from running.
    uiHandler.removeCallbacksAndMessages(null);
    workerHandler.removeCallbacksAndMessages(null);
  }

  @Override public void onDestroy() {
    // After quit, the looper stops, and later posts to workerHandler are not run.
    handlerThread.quit();
    super.onDestroy();
  }

  private void setupPresenter() {
    Bundle args = getArguments();

    // The key strings here have to match the ones the caller used to fill the bundle.
    eventTicket = (TmxEventTicketsResponseBody.EventTicket) args
        .getSerializable("ticket_info_object_key");

    String secret = args.getString("SECRET_KEY");

    // Converts 128 dp to pixels and truncates the result; for example, at a density of 3.0 this
    // gives 384.
    int bitmapSize = (int) DeviceDimensionHelper.
        convertDpToPixel(128.0F, this.getContext());

    // Interval in seconds between rotating codes, given to the model.
    double timeInterval = 15.0;

    TmxTicketBarcodeModel model =
        new TmxTicketBarcodeModel(eventTicket, bitmapSize, timeInterval, secret);

    mPresenter = new TmxTicketBarcodePresenter(this, model);
  }

  /**
   * Display save to android pay button
   * @param isVisible boolean value
   */
  @Override
  public void displaySaveToPhoneButton(final boolean isVisible) {
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        // The click listener is attached only when the button becomes visible; hiding the button
        // leaves any earlier listener in place.
        mBtnSaveToPhone.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
          mBtnSaveToPhone.setOnClickListener(saveToAndroidPayListener);
        }
      }
    });

  }

  /**
   * Display event information
   * @param gate gate info
   * @param secInfo section info
   * @param rowInfo row info
   * @param seatInfo seat info
   */
  @Override
  public void displayGeneralTicketInfo(final String gate, final String secInfo,
      final String rowInfo, final String seatInfo) {
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        if (getContext() == null) {
          return;
        }

        // A null or empty gate leaves the entry text as the layout defines it, instead of
        // formatting an empty gate string.
        if (gate != null && !gate.isEmpty()) {
          mTvEntry.setText(getString(R.string.presence_sdk_entry_gate, gate));
        }

        mTvSection.setText(secInfo);
        mTvRow.setText(rowInfo);
        mTvSeat.setText(seatInfo);
      }
    });
  }

  /**
   * Display single barcode
   * @param bitmap barcode image
   */
  @Override
  public void displayBarcodedTicket(@Nullable final Bitmap bitmap) {
    // A null bitmap returns without posting, so the idling-resource decrement for this display
    // does not run.
    if (bitmap == null) {
      return;
    }
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        mIvQrCode.setVisibility(View.VISIBLE);
        mIvQrCode.setImageBitmap(bitmap);
        EspressoIdlingResource.decrement();
      }
    });
  }

  /**
   * Display rotating barcodes
   * @param bitmap barcode image
   * @param timeInterval time between codes
   */
  @Override
  public void displayRotatingSymbology(@Nullable final Bitmap bitmap, final double timeInterval) {
    if (bitmap == null) {
      return;
    }
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        mIvPdf417.setVisibility(View.VISIBLE);
        // The first image gets 180 because mFlippedView starts false, and the next gets 360, so
        // consecutive codes are visibly flipped.
        if (mFlippedView) {
          mIvPdf417.setRotationX(360);
        } else {
          mIvPdf417.setRotationX(180);
        }
        mIvPdf417.setImageBitmap(bitmap);
        mFlippedView = !mFlippedView;
        EspressoIdlingResource.decrement();
        // The cast applies to timeInterval before the multiplication, so any fraction is lost:
        // 15.0 gives 15000 ms, and 2.5 would give 2000 ms. This post keeps the rotation loop
        // running.
        uiHandler.postDelayed(changeBarcodeRunnable, (int) timeInterval * 1000L);
      }
    });

  }

  /**
   * Display delivery type
   * @param deliveryServiceType Delivery type
   * @param isNFCSegmentType boolean
   */
  @Override
  public void displayDeliverableTicket(final String deliveryServiceType, final boolean isNFCSegmentType) {
    // A null type returns early, so no delivery panel is added and the idling resource is not
    // decremented.
    if (deliveryServiceType == null) {
      return;
    }
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        if (getContext() == null) {
          Log.e(TAG, "Null context.");
          return;
        }

        final View nonMobileDeliverView = LayoutInflater.from(getContext())
            .inflate(R.layout.presence_sdk_view_delivery_non_mobile_ticket,
                mFlTicketDeliveryType, false);
        AppCompatTextView mTvDeliveryTypeName = nonMobileDeliverView
            .findViewById(R.id.presence_sdk_tv_non_mobile_delivery_name);
        AppCompatTextView mTvDeliveryTypeDescription = nonMobileDeliverView
            .findViewById(R.id.presence_sdk_tv_non_mobile_delivery_description);
        AppCompatImageView mIvNonMobileDeliveryType = nonMobileDeliverView
            .findViewById(R.id.presence_sdk_iv_non_mobile_delivery);

        // Matching ignores case. An unknown type leaves the inflated view with its layout
        // defaults, but it is still added below. Each branch stores the drawable id as the view's
        // tag, because the id cannot be read back from the image view.
        if ("CREDITCARD".equalsIgnoreCase(deliveryServiceType)) {
          mTvDeliveryTypeName.setText(R.string.presence_sdk_delivery_type_name_credit_card);
          mTvDeliveryTypeDescription
              .setText(R.string.presence_sdk_delivery_type_description_credit_card);
          mIvNonMobileDeliveryType
              .setImageResource(R.drawable.presence_sdk_credit_card_delivery_page);
          mIvNonMobileDeliveryType.setTag(R.drawable.presence_sdk_credit_card_delivery_page);
        } else if ("BOXOFFICE".equalsIgnoreCase(deliveryServiceType)) {
          mTvDeliveryTypeName.setText(R.string.presence_sdk_delivery_type_name_pickup_info);
          mTvDeliveryTypeDescription
              .setText(R.string.presence_sdk_delivery_type_description_pickup_info);
          mIvNonMobileDeliveryType
              .setImageResource(R.drawable.presence_sdk_pickup_info_delivery_page);
          mIvNonMobileDeliveryType.setTag(R.drawable.presence_sdk_pickup_info_delivery_page);
        } else if ("PRINTER".equalsIgnoreCase(deliveryServiceType)) {
          mTvDeliveryTypeName.setText(R.string.presence_sdk_delivery_type_name_print_at_home);
          mTvDeliveryTypeDescription
              .setText(R.string.presence_sdk_delivery_type_description_print_at_home);
          mIvNonMobileDeliveryType
              .setImageResource(R.drawable.presence_sdk_print_at_home_delivery_page);
          mIvNonMobileDeliveryType.setTag(R.drawable.presence_sdk_print_at_home_delivery_page);
        } else if ("MAIL".equalsIgnoreCase(deliveryServiceType)) {
          mTvDeliveryTypeName.setText(R.string.presence_sdk_delivery_type_name_mail);
          mTvDeliveryTypeDescription
              .setText(R.string.presence_sdk_delivery_type_description_mail);
          mIvNonMobileDeliveryType
              .setImageResource(R.drawable.presence_sdk_sent_by_mail_icon);
          mIvNonMobileDeliveryType.setTag(R.drawable.presence_sdk_sent_by_mail_icon);
        }

        mFlTicketDeliveryType.setVisibility(View.VISIBLE);
        // Each call adds another child, so repeated calls stack several delivery views in the
        // frame.
        mFlTicketDeliveryType.addView(nonMobileDeliverView);
        EspressoIdlingResource.decrement();

      }
    });
  }

  /**
   * Show or hide the progress bar
   * @param isLoading boolean value
   */
  @Override
  public void showProgress(final boolean isLoading) {
    // Before onCreateView has run the bar is still null, and the call is ignored.
    if (mProgressBar == null) {
      return;
    }

    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
      }
    });
  }

  /**
   * Open AddToAndroidPay uri
   * @param url add to android pay uri
   * @param eventId event Id
   */
  @Override public void displayAndroidPay(String url, String eventId) {
    // The URL is handed to any activity that handles ACTION_VIEW, and then the wallet event is
    // sent to analytics with the event id.
    if (getContext() == null) {
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    startActivity(intent);
    PresenceSDK.getPresenceSDK(getContext().getApplicationContext()).getAnalyticsApi()
        .trackWallet(eventId);
  }

  /**
   * No internet dialog
   */
  @Override public void showNoInternetDialog() {
    new AlertDialog.Builder(getActivity(), R.style.PresenceSdkBrandingColorDialogStyle)
        .setMessage(R.string.presence_sdk_tmx_error_view_offline_error_single_line)
        .setNeutralButton(R.string.presence_sdk_okay, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .show();
  }

  /**
   * Runs on the main thread after the delay and moves the TOTP request to the worker. When V2 is
   * off or the context is gone, nothing is generated, so no new display follows and the loop
   * stops.
   */
  private final Runnable changeBarcodeRunnable = new Runnable() {
    public void run() {
      workerHandler.post(new Runnable() {
        @Override
        public void run() {
          EspressoIdlingResource.increment();
          if(getContext() != null && PresenceSDK
              .getPresenceSDK(getContext()).isBarcodeV2Enabled()) {
            Date now = null;
            try {
              now = Clock.getInstance(getContext()).now();
            } catch (Exception ex) {
              Log.d(TAG, "Message: " + ex.getLocalizedMessage(), ex);
            }

            if(now != null) {
              mPresenter.generateNewTOTP(now);
            } else {
              Date alternateNow = new Date(System.currentTimeMillis());
              mPresenter.generateNewTOTP(alternateNow);
            }
          }
        }
      });
    }
  };

  private View.OnClickListener saveToAndroidPayListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Connectivity is checked on click, and the presenter is asked to save only when the device
      // is online.
      if (!TmxNetworkUtil.isDeviceConnected(TmxTicketBarcodeView.this.getActivity())) {
        showNoInternetDialog();
      } else {
        mPresenter.saveToAndroidPayClicked();
      }
    }
  };
}
