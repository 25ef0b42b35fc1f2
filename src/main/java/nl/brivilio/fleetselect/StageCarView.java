/*
 * Renders one car in a live auction stage and turns taps on its three bid buttons into listener
 * calls. bind fills the static parts from carSaleInfo: photo, title, lot line, badges and the
 * favourite star. It then calls updateState, which refreshes the expired overlay, price slider,
 * bid increase labels, highest bid, the user's bid state and the expiry time from the car JSON,
 * and ends in updateCountdown. A bid tap passes canBid, shows a spinner, and sends the parsed
 * increase to the StageCarListener. clearProgress removes the spinner and records an unlock time,
 * which canBid uses to refuse a repeat bid within two seconds while the user is highest bidder.
 */
package nl.brivilio.fleetselect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import com.joanzapata.iconify.Iconify;

import coil.Coil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import nl.brivilio.json.MBJSONObject;

import org.json.JSONArray;
import org.json.JSONObject;

import coil.request.ImageRequest;

public class StageCarView extends BoundedRelativeLayout implements View.OnClickListener {

  /**
   * Car JSON from the latest bind or updateState; null until the first bind.
   */
  private MBJSONObject car;
  private StageCarListener listener;
  /**
   * Milliseconds added to the device clock before the remaining time is computed.
   */
  private long clockOffset;
  /**
   * Expiry moment parsed from ExpTimeUTC; null until a parse succeeds.
   */
  private GregorianCalendar calendar;
  /**
   * Non-null while a bid is being processed; canBid treats it as a lock until clearProgress.
   */
  private ProgressBar progressBar;
  /**
   * Device time in ms of the last clearProgress; 0 means it never ran.
   */
  private long lastUnlockTime;
  /**
   * Slider index applied last, so images are only reset when the index changes.
   */
  private String lastSliderIndex;

  public StageCarView(Context context, int triggerWidth, int triggerHeight) {
    super(context, triggerWidth, triggerHeight);

    init(context);
  }

  /**
   * Greys the tapped button's label and adds a small spinner aligned left with an 8dp margin.
   * Setting progressBar here blocks further bids until clearProgress.
   */
  private void showProgress(RelativeLayout bidBtnContainer, View bidBtnOuter) {

    bidBtnOuter.setBackgroundColor(Color.parseColor("#AAAAAA"));

    progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);

    RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    pbParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    pbParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    pbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    pbParams.leftMargin = FleetApi.dpToPx(getContext(), 8);

    bidBtnContainer.addView(progressBar, pbParams);
  }

  private void init(Context context) {
    // Inflates straight into this view (attach to root), so the findViewById calls below search
    // the inflated children.
    LayoutInflater.from(context).inflate(R.layout.stagecarview, StageCarView.this, true);

    FleetApi.applyLinkStyleToViews(context, false, findViewById(R.id.countdownTV), findViewById(R.id.blinkingInfoLabelTV), findViewById(R.id.infoLabelTV), findViewById(R.id.currentBidValueTV), findViewById(R.id.currentBidLabelTV), findViewById(R.id.yourBidStateTV), findViewById(R.id.expiredLabelTV), findViewById(R.id.expiredReasonTV));
    FleetApi.applyLinkStyleToViews(context, true, findViewById(R.id.infoLabel2TV), findViewById(R.id.bidIncreaseTV1), findViewById(R.id.bidIncreaseTV2), findViewById(R.id.bidIncreaseTV3));

    findViewById(R.id.reducedLimitExplanationTV).setOnClickListener(this);
    if (FleetApi.isSmallScreen(context))
      ((TextView) findViewById(R.id.infoLabelTV)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    findViewById(R.id.taxRefundButton).setOnClickListener(this);
    findViewById(R.id.infoTV).setOnClickListener(this);
    findViewById(R.id.btn1).setOnClickListener(this);
    findViewById(R.id.btn2).setOnClickListener(this);
    findViewById(R.id.btn3).setOnClickListener(this);
  }

  /**
   * The in-flight check comes first, so a pending bid always wins. Example: unlock at 10000 ms and
   * a tap at 11500 ms gives 1500 < 2000; the bid is refused if IsHighestBidder is "1" and allowed,
   * with a warning, otherwise. At 12000 ms or later it is always allowed.
   */
  private boolean canBid() {
    if (progressBar != null) {
      if (listener != null) listener.increaseBidRequestDeniedBecauseOfProcessingBid();
      return false;
    }

    if (lastUnlockTime > 0) {
      long now = new GregorianCalendar().getTimeInMillis();
      long msSinceUnlock = now - lastUnlockTime;
      if (msSinceUnlock < 2000) {
        if (car.optString("IsHighestBidder").equals("1")) {
          LogHelper.logWarning("not allowing bid, last unlock < 2 seconds ago");

          if (listener != null)
            listener.increaseBidRequestDeniedBecauseOfRecentlyUnlockedBtns();
          return false;
        } else {
          LogHelper.logWarning("allowing bid, last unlock < 2 seconds ago but no longer highest bidder");
        }

      }
    }

    return true;
  }

  /**
   * Prefixes "+" and underlines the whole text, e.g. "250" becomes an underlined "+250"; an empty
   * value shows just "+".
   */
  private void setBidIncrease(String bidIncrease, TextView tv) {
    SpannableStringBuilder sb = new SpannableStringBuilder();
    sb.append("+" + bidIncrease);

    sb.setSpan(new UnderlineSpan(), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    tv.setText(sb);
  }

  /**
   * Stores the car and shows the first image URL from carSaleInfo.images through Coil. Without
   * images the photo is made INVISIBLE, so it keeps its space. The text parts are filled next,
   * then favourite and state are refreshed.
   */
  protected void bind(MBJSONObject car, long clockOffset, JSONObject carSaleInfo, boolean failedPrevIncrease) {
    this.car = car;

    ImageView idcardCarPhoto = (ImageView) findViewById(R.id.leftContainerV);

    JSONArray carPhotoUrls = null;
    if (carSaleInfo != null)
      carPhotoUrls = carSaleInfo.optJSONArray("images");

    if (carPhotoUrls != null && carPhotoUrls.length() > 0) {
      String firstCarTail = carPhotoUrls.optString(0);
      Coil.imageLoader(getContext()).enqueue(new ImageRequest.Builder(getContext())
              .data(Uri.parse(firstCarTail))
              .target(idcardCarPhoto)
              .build());
    } else {
      findViewById(R.id.leftContainerV).setVisibility(View.INVISIBLE);
    }

    View reducedLimitExplanation = findViewById(R.id.reducedLimitExplanationTV);
    View taxRefundButton = findViewById(R.id.taxRefundButton);
    TextView starTV = (TextView) findViewById(R.id.starIconTV);
    // Lets Iconify turn icon markup in the star text into glyphs.
    Iconify.addIcons(starTV);
    TextView titleTV = (TextView) findViewById(R.id.titleTV);
    TextView infoLabelTV = (TextView) findViewById(R.id.infoLabelTV);

    // Without sale info: placeholder title, empty label, and both info badges hidden.
    if (carSaleInfo == null) {
      String unknownDesc = "onbekende auto";
      titleTV.setText(unknownDesc);
      infoLabelTV.setText("");

      reducedLimitExplanation.setVisibility(View.INVISIBLE);
      taxRefundButton.setVisibility(View.INVISIBLE);
    } else {
      SpannableStringBuilder sb = new SpannableStringBuilder();

      String title = carSaleInfo.optString("title");
      sb.append(title + "\n");

      // Applied before the description is appended, so only the title and its newline are bold.
      sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      int originalLength = sb.length();
      // Example: CarSlotIndex "12" gives "Kavel: 12, " followed by licenceNrForDisplay.
      String shortDesc = "Kavel: " + carSaleInfo.optString("CarSlotIndex") + ", " + carSaleInfo.optString("licenceNrForDisplay");

      // The third line with the short description is left out on small screens.
      if (!FleetApi.isSmallScreen(getContext())) {
        shortDesc += "\n" + carSaleInfo.optString("shortDescription");
      }

      sb.append(shortDesc);

      titleTV.setText(sb);

      if (carSaleInfo.optString("isReducedLimit").equals("1")) {
        reducedLimitExplanation.setVisibility(View.VISIBLE);
      } else {
        reducedLimitExplanation.setVisibility(View.INVISIBLE);
      }
      if (carSaleInfo.optString("isTaxRefundAllowed").equals("1")) {
        taxRefundButton.setVisibility(View.VISIBLE);
      } else {
        taxRefundButton.setVisibility(View.INVISIBLE);
      }

      String biddingTypeLbl = carSaleInfo.optString("biddingTypeLabel");
      infoLabelTV.setText(biddingTypeLbl);
    }

    // Always hidden on bind; updateState shows it again when the car is expiring.
    findViewById(R.id.blinkingInfoLabelTV).setVisibility(View.GONE);

    updateFavorite(carSaleInfo);

    updateState(this.car, clockOffset, carSaleInfo, failedPrevIncrease);
  }

  /**
   * Clears the countdown and returns when no car is bound or no expiry has been parsed. Otherwise
   * it writes the remaining whole seconds, clamped at 0, to both the blinking label and the
   * hh:mm:ss countdown.
   */
  protected void updateCountdown() {

    TextView tv = (TextView) findViewById(R.id.blinkingInfoLabelTV);
    TextView countdownTV = findViewById(R.id.countdownTV);

    if (car == null) {
      countdownTV.setText(null);
      return;
    }

    if (calendar == null) {
      countdownTV.setText(null);
      return;
    }

    GregorianCalendar now = new GregorianCalendar();
    // Shifts the device time by the offset; the offset is cast to int before it is added.
    if (clockOffset != 0)
      now.add(Calendar.MILLISECOND, (int) clockOffset);

    long tick = calendar.getTimeInMillis() - now.getTimeInMillis();
    tick = tick / 1000;
    if (tick < 0)
      tick = 0;

    // 0 or 1 second gives the singular text; 5 gives "Laatste 5 seconden".
    if (tick <= 1) {
      tv.setText("Laatste seconde");
    } else {
      tv.setText("Laatste " + tick + " seconden");
    }

    // Example: tick 3725 gives hrs 1, min 62 % 60 = 2, sec 5, so "01:02:05". Tick 125 skips the
    // hour part, giving "02:05". Hours above 99 print all their digits.
    long hrs = tick;
    hrs = hrs / 3600;
    long min = tick;
    min = min / 60;
    min = min % 60;
    long sec = tick;
    sec = sec % 60;

    String num = "";
    if (hrs > 0) {
      if (hrs < 10)
        num = num + "0";
      num = num + String.valueOf(hrs);
    }
    if (num.length() > 0)
      num = num + ":";
    if (min < 10)
      num = num + "0";
    num = num + String.valueOf(min);
    if (num.length() > 0)
      num = num + ":";
    if (sec < 10)
      num = num + "0";
    num = num + String.valueOf(sec);

    countdownTV.setText(num);
  }

  /**
   * Stores car and offset for later countdown ticks. Every flag is true only for the exact string
   * "1".
   */
  protected void updateState(MBJSONObject car, long clockOffset, JSONObject carSaleInfo, boolean failedPrevIncrease) {
    this.car = car;
    this.clockOffset = clockOffset;

    boolean isHighestBidder = this.car.optString("IsHighestBidder").equals("1");

    boolean isRunning = this.car.optString("IsRunning").equals("1");

    // A stopped sale shows the overlay with its final status: "5" unsold, "4" sold, "3" sold
    // conditionally, anything else unknown. The text is green when this user is the highest
    // bidder.
    if (isRunning) {
      findViewById(R.id.overlayV).setVisibility(View.GONE);
    } else {
      findViewById(R.id.overlayV).setVisibility(View.VISIBLE);
      TextView expiredReasonTV = (TextView) findViewById(R.id.expiredReasonTV);
      String tenderStatus = this.car.optString("TenderFinalStatus");

      if (tenderStatus.equals("5")) {
        expiredReasonTV.setText("Niet verkocht");
        expiredReasonTV.setTextColor(Color.parseColor("#DDFFFFFF"));
      } else if (tenderStatus.equals("4")) {
        if (isHighestBidder) {
          expiredReasonTV.setText("Verkocht* aan u");
          expiredReasonTV.setTextColor(Color.parseColor("#27ae60"));
        } else {
          expiredReasonTV.setText("Verkocht");
          expiredReasonTV.setTextColor(Color.parseColor("#DDFFFFFF"));
        }
      } else if (tenderStatus.equals("3")) {
        if (isHighestBidder) {
          expiredReasonTV.setText("Onder voorbehoud verkocht aan u");
          expiredReasonTV.setTextColor(Color.parseColor("#27ae60"));
        } else {
          expiredReasonTV.setText("Verkocht onder voorbehoud");
          expiredReasonTV.setTextColor(Color.parseColor("#DDFFFFFF"));
        }
      } else {
        expiredReasonTV.setText("Status onbekend");
        expiredReasonTV.setTextColor(Color.parseColor("#DDFFFFFF"));
      }

    }

    boolean isExpiring = car.optString("IsExpiring").equals("1");
    if (isExpiring) {
      // Only made visible from GONE, so a label that toggleBlink has set INVISIBLE keeps blinking
      // instead of being forced on.
      if (findViewById(R.id.blinkingInfoLabelTV).getVisibility() == View.GONE)
        findViewById(R.id.blinkingInfoLabelTV).setVisibility(View.VISIBLE);
      findViewById(R.id.infoLabel2TV).setVisibility(View.GONE);
      findViewById(R.id.countdownTV).setVisibility(View.GONE);
    } else {
      findViewById(R.id.blinkingInfoLabelTV).setVisibility(View.GONE);
      findViewById(R.id.infoLabel2TV).setVisibility(View.VISIBLE);
      findViewById(R.id.countdownTV).setVisibility(View.VISIBLE);
    }

    View sliderOverlay = findViewById(R.id.priceSliderOverlayV);
    String sliderIndex = this.car.optString("SliderIndex");
    // An empty or "-1" index hides the overlay and skips the width update and lastSliderIndex.
    if (sliderIndex.length() == 0 || sliderIndex.equals("-1")) {
      sliderOverlay.setVisibility(View.INVISIBLE);
    } else {
      // "0" shows a static image, "1" an animation; images only change when the index changes
      if (sliderIndex.equals("0")) {
        sliderOverlay.setVisibility(View.VISIBLE);
        if (lastSliderIndex == null || !lastSliderIndex.equals(sliderIndex)) {
          ImageView iv = ((ImageView) findViewById(R.id.priceSliderImageView));
          iv.setBackgroundResource(0);
          iv.setImageResource(R.drawable.nietactief);
        }
      } else if (sliderIndex.equals("1")) {
        sliderOverlay.setVisibility(View.VISIBLE);
        if (lastSliderIndex == null || !lastSliderIndex.equals(sliderIndex)) {
          ImageView iv = ((ImageView) findViewById(R.id.priceSliderImageView));
          // Clears the static image left over from index "0", which would cover the animation.
          iv.setImageDrawable(null);
          iv.setBackgroundResource(R.drawable.priceslideranimation);
          AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
          frameAnimation.start();
        }
      } else {
        // Any other index hides the overlay, but it is still recorded and the width below is still
        // applied.
        sliderOverlay.setVisibility(View.INVISIBLE);
      }
      lastSliderIndex = sliderIndex;

      // The margin is a width percentage clamped to 0..100. "45" gives widthPercent 0.45 and "130"
      // gives 1.0; a non-numeric value logs and leaves 0.
      String sliderMargin = this.car.optString("SliderMargin");
      int slidePercentage = 0;
      if (sliderMargin.length() == 0) {
        // An empty margin hides the overlay and sets the slider width to 0%.
        sliderOverlay.setVisibility(View.INVISIBLE);
      } else {
        try {
          int margin = Integer.parseInt(sliderMargin);
          slidePercentage = margin;
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }

        if (slidePercentage > 100)
          slidePercentage = 100;
        else if (slidePercentage < 0)
          slidePercentage = 0;
      }

      View sliderView = findViewById(R.id.priceSliderV);
      PercentRelativeLayout.LayoutParams lp2 = (PercentRelativeLayout.LayoutParams) sliderView.getLayoutParams();
      lp2.getPercentLayoutInfo().widthPercent = (float) slidePercentage / 100;
      // The percent is changed on the existing layout params, so a new layout pass is requested to
      // apply it.
      sliderView.requestLayout();
    }

    // Button labels are refreshed on each update, so they follow the server's current increases.
    TextView bidIncreaseTV1 = (TextView) findViewById(R.id.bidIncreaseTV1);
    setBidIncrease(car.optString("BidIncrease01"), bidIncreaseTV1);
    TextView bidIncreaseTV2 = (TextView) findViewById(R.id.bidIncreaseTV2);
    setBidIncrease(car.optString("BidIncrease02"), bidIncreaseTV2);
    TextView bidIncreaseTV3 = (TextView) findViewById(R.id.bidIncreaseTV3);
    setBidIncrease(car.optString("BidIncrease03"), bidIncreaseTV3);

    // A missing or non-numeric HighestBid is shown as 0.
    int bidvalueInt = 0;
    String highestBid = car.optString("HighestBid");
    try {
      bidvalueInt = Integer.parseInt(highestBid);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    String bidvalueStr = FleetApi.formatEuro(bidvalueInt, 0);
    ((TextView) findViewById(R.id.currentBidValueTV)).setText(bidvalueStr);

    View stateIcon = findViewById(R.id.yourBidIconLbl);
    TextView stateMessage = (TextView) findViewById(R.id.yourBidStateTV);
    // After a failed bid on this car, a user who is not the highest bidder always sees the red
    // state, even without a bid of their own.
    if (failedPrevIncrease && !isHighestBidder) {
      stateIcon.setBackgroundColor(FleetApi.getRedColor());
      stateMessage.setText("U heeft niet het hoogste bod!");
    } else {
      // UserBid 0 or non-numeric means no bid (grey). A bid while not the highest bidder shows red
      // "overboden"; otherwise green.
      String yourBidStr = car.optString("UserBid");
      int yourBidInt = 0;
      try {
        yourBidInt = Integer.parseInt(yourBidStr);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      if (yourBidInt == 0) {
        stateIcon.setBackgroundColor(Color.LTGRAY);
        stateMessage.setText("U heeft nog geen bod gedaan!");
      } else if (!isHighestBidder) {
        stateIcon.setBackgroundColor(FleetApi.getRedColor());
        stateMessage.setText("U bent overboden!");
      } else {
        stateIcon.setBackgroundColor(Color.parseColor("#27ae60"));
        stateMessage.setText("U heeft het hoogste bod!");
      }
    }

    if (car != null) {
      // Expiry comes as "yyyy-MM-dd HH:mm:ss"; an empty value leaves calendar unchanged.
      String liveEndDate = car.optString("ExpTimeUTC");
      if (!liveEndDate.equals("")) {
        try {
          // Read as UTC, like the server time. If parsing fails, calendar keeps its previous
          // value, or stays null.
          SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          df2.setTimeZone(TimeZone.getTimeZone("UTC"));

          Date expDate = df2.parse(liveEndDate);
          if (expDate != null) {
            calendar = new GregorianCalendar();
            calendar.setTime(expDate);
          }
        } catch (ParseException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
      }
    }

    // Redraws the countdown at once with the new expiry and offset.
    updateCountdown();
  }

  /**
   * The star shows only when isFavorite is "1". GONE, not INVISIBLE, so the title can use the
   * freed space.
   */
  protected void updateFavorite(JSONObject carSaleInfo) {
    View starTV = findViewById(R.id.starIconTV);

    boolean isFavorite = carSaleInfo != null && carSaleInfo.optString("isFavorite").equals("1");
    if (isFavorite) {
      starTV.setVisibility(View.VISIBLE);
    } else {
      starTV.setVisibility(View.GONE);
    }
  }

  /**
   * Returns an empty string before any car is bound.
   */
  protected String getCarSaleStatusID() {
    if (car != null)
      return car.optString("CarSaleStatusID");
    return "";
  }

  /**
   * GONE means the car is not expiring and is left alone. Otherwise it flips between VISIBLE and
   * INVISIBLE, so the label keeps its space while blinking.
   */
  protected void toggleBlink() {
    View tv = findViewById(R.id.blinkingInfoLabelTV);
    if (tv.getVisibility() == View.GONE)
      return;

    if (tv.getVisibility() == View.INVISIBLE)
      tv.setVisibility(View.VISIBLE);
    else
      tv.setVisibility(View.INVISIBLE);
  }

  /**
   * Removes the spinner, which releases the bid lock. It records the unlock time even when no
   * spinner was present, and resets all three button labels to the light grey that showProgress
   * replaced.
   */
  protected void clearProgress() {
    if (progressBar != null) {
      ViewGroup vg = (ViewGroup) progressBar.getParent();
      if (vg != null) {
        vg.removeView(progressBar);
      }
      progressBar = null;

    }

    GregorianCalendar now = new GregorianCalendar();
    lastUnlockTime = now.getTimeInMillis();

    findViewById(R.id.bidIncreaseTV1).setBackgroundColor(Color.parseColor("#ECECEC"));
    findViewById(R.id.bidIncreaseTV2).setBackgroundColor(Color.parseColor("#ECECEC"));
    findViewById(R.id.bidIncreaseTV3).setBackgroundColor(Color.parseColor("#ECECEC"));
  }

  @Override
  public void onClick(View v) {

    if (v.getId() == R.id.reducedLimitExplanationTV) {
      if (listener != null) listener.requestedReducedLimitExplanation();
    } else if (v.getId() == R.id.taxRefundButton) {
      if (listener != null) listener.requestedTaxRefundOnExportExplanation();
    } else if (v.getId() == R.id.infoTV) {
      if (listener != null) listener.requestedCarInfo(car);
    } else if (v.getId() == R.id.btn1) {
      if (!canBid()) return;

      showProgress((RelativeLayout) findViewById(R.id.btn1Container), findViewById(R.id.bidIncreaseTV1));

      // A non-numeric BidIncrease01 is logged and an increase of 0 is still sent.
      int increase = 0;
      String increaseStr = car.optString("BidIncrease01");
      try {
        increase = Integer.parseInt(increaseStr);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }

      if (listener != null) listener.requestedIncreaseBid(increase, car);
    } else if (v.getId() == R.id.btn2) {
      if (!canBid()) return;

      showProgress((RelativeLayout) findViewById(R.id.btn2Container), findViewById(R.id.bidIncreaseTV2));

      int increase = 0;
      String increaseStr = car.optString("BidIncrease02");
      try {
        increase = Integer.parseInt(increaseStr);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }

      if (listener != null) listener.requestedIncreaseBid(increase, car);
    } else if (v.getId() == R.id.btn3) {
      if (!canBid()) return;

      showProgress((RelativeLayout) findViewById(R.id.btn3Container), findViewById(R.id.bidIncreaseTV3));

      int increase = 0;
      String increaseStr = car.optString("BidIncrease03");
      try {
        increase = Integer.parseInt(increaseStr);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }

      if (listener != null) listener.requestedIncreaseBid(increase, car);
    }
  }

  /**
   * Until this is set, taps show spinners and parse increases but notify no one.
   */
  protected void setStageCarListener(StageCarListener listener) {
    this.listener = listener;
  }
}
