/*
 * Stores a brand logo URL, keyed per consumer key, and one fallback drawable resource id in
 * private SharedPreferences. It also builds circular avatar drawables from them.
 * loadBrandLogoImage looks up the URL for the Archtics client id together with the resource id,
 * and hands a Picasso load to a BrandLogoTarget. That target turns the placeholder, then the
 * loaded bitmap, into a badge for the listener. When neither a URL nor a resource id is stored, an
 * initials badge is delivered right away. Because Picasso holds targets only weakly, the static
 * targets set keeps each pending target alive until it loads or fails.
 */
package com.dranotix.presencesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Layout;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.customui.TextDrawable;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class BrandLogoHelper {

    private static final String BRAND_LOGO_PREFS = "presence_sdk_brand_logo_prefs";
    private static final String BRAND_LOGO_URL = "brand_logo_url_";
    private static final String BRAND_LOGO_RES_ID = "brand_logo_res_id_";
    /**
     * Zero is never a valid Android resource id, so it marks "no logo resource set".
     */
    private static final int INVALID_RES_ID = 0;

    /**
     * Strong references to in-flight targets; without them a target could be garbage-collected
     * before Picasso calls it back.
     */
    private static Set<Target> targets = new HashSet<>();

    public static void setBrandLogoResourceId(Context context, int resourceId) {
        if (context != null) {
            // The resource-id key has no consumer-key suffix, so one id serves every consumer key;
            // commit writes synchronously.
            getPreferences(context).edit().putInt(BRAND_LOGO_RES_ID, resourceId).commit();
        }
    }

    private static int getBrandLogoResourceId(Context context) {
        if (context == null) {
            return INVALID_RES_ID;
        }
        return getPreferences(context).getInt(BRAND_LOGO_RES_ID, INVALID_RES_ID);
    }

    public static void setBrandLogoUrl(Context context, String consumerKey, String url) {
        // The literal text "null" is treated as no URL; putting a null string removes the stored
        // key.
        if ("null".equals(url)) {
            url = null;
        }
        if (context != null) {
            getPreferences(context).edit()
                    .putString(BRAND_LOGO_URL + consumerKey, url)
                    .commit();
        }

        if (!TextUtils.isEmpty(url)) {
            // fetch only warms Picasso's cache, so a later loadBrandLogoImage can be served
            // without a new download.
            Picasso.with(context).load(url).fetch();
        }
    }

    private static String getBrandLogoUrl(Context context, String consumerKey) {
        if (context == null) {
            return null;
        }
        return getPreferences(context).getString(BRAND_LOGO_URL + consumerKey, null);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(BRAND_LOGO_PREFS, Context.MODE_PRIVATE);
    }

    public interface LogoImageLoadedListener {
        void onLogoImageLoaded(Drawable logoDrawable);
    }

    /**
     * size is in dp and is converted to pixels in makeAvatarBadge; the listener may be called
     * several times per request.
     */
    public static void loadBrandLogoImage(Context context, int size, @Nullable final LogoImageLoadedListener listener) {
        if (context != null) {
            // This client id must equal the consumerKey used in setBrandLogoUrl, or no URL is
            // found.
            String clientKey = ConfigManager
                    .getInstance(context)
                    .getClientId(TMLoginApi.BackendName.ARCHTICS);

            String deliveryUrl = BrandLogoHelper.getBrandLogoUrl(context, clientKey);
            int resId = BrandLogoHelper.getBrandLogoResourceId(context);

            Target target = new BrandLogoTarget(context, size, listener);
            // A target is only retained when Picasso will actually receive it; the initials branch
            // never calls into Picasso.
            if (!TextUtils.isEmpty(deliveryUrl) || resId != INVALID_RES_ID) {
                targets.add(target);
            }

            if (!TextUtils.isEmpty(deliveryUrl)) {
                RequestCreator rc = Picasso.with(context)
                        .load(deliveryUrl);
                if (resId != INVALID_RES_ID) {
                    // The resource becomes the placeholder, so onPrepareLoad first delivers a
                    // badge built from it, then onBitmapLoaded delivers one built from the URL
                    // image.
                    rc = rc.placeholder(resId);
                }
                rc.into(target);
            } else if (resId != INVALID_RES_ID) {
                Picasso.with(context)
                        .load(resId)
                        .into(target);
            } else if (listener != null) {
                Drawable avatar = makeAvatarBadge(context, size, null);
                listener.onLogoImageLoaded(avatar);
            }
        }
    }

    private static class BrandLogoTarget implements Target {
        private Context context;
        private int size;
        private LogoImageLoadedListener listener;

        BrandLogoTarget(Context context, int size, LogoImageLoadedListener listener) {
            this.context = context;
            this.size = size;
            this.listener = listener;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (listener != null) {
                // This can be the second badge for the same request, after the one delivered from
                // onPrepareLoad.
                Drawable avatar = makeAvatarBadge(context, size, bitmap);
                listener.onLogoImageLoaded(avatar);
            }
            targets.remove(this);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // The listener is not notified on failure, so the caller keeps whatever badge
            // onPrepareLoad delivered, if any.
            targets.remove(this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            if (listener != null) {
                Bitmap placeHolderDrawableBitmap = null;
                // A null or non-bitmap placeholder yields a null bitmap, so the initials badge is
                // shown instead.
                if (placeHolderDrawable instanceof BitmapDrawable) {
                    placeHolderDrawableBitmap = ((BitmapDrawable) placeHolderDrawable).getBitmap();
                }

                Drawable avatar = makeAvatarBadge(context, size, placeHolderDrawableBitmap);
                listener.onLogoImageLoaded(avatar);
            }
        }
    }


    /**
     * Stacks three layers: an outer border oval, an inner circle in the branding colour, and
     * either the cropped image or the team initials.
     */
    private static Drawable makeAvatarBadge(Context context, int sizeDp, @Nullable Bitmap avatarBitmap) {
        int sizePx = (int) DeviceDimensionHelper.convertDpToPixel(sizeDp, context);
        int avatarBorderWidthPx = (int) DeviceDimensionHelper.convertDpToPixel(1.0f, context);
        int avatarBackgroundColor = PresenceSdkBrandingColor.getBrandingColor(context);
        int avatarBorderColor = ContextCompat.getColor(context, R.color.presence_sdk_transfer_edit_text_border);
        int avatarTextColor = PresenceSdkThemeUtil.getTheme(context).getColor();

        ShapeDrawable avatarBorder = new ShapeDrawable(new OvalShape());
        avatarBorder.setIntrinsicWidth(sizePx);
        avatarBorder.setIntrinsicHeight(sizePx);
        avatarBorder.getPaint().setColor(avatarBorderColor);
        // LayerDrawable nests later layers inside this padding, leaving a ring one dp wide in the
        // border colour.
        avatarBorder.setPadding(avatarBorderWidthPx, avatarBorderWidthPx, avatarBorderWidthPx, avatarBorderWidthPx);

        // For example, 40 dp at density 2 gives 80 px; minus 2 × 2 px of border this leaves a 76
        // px inner circle.
        sizePx -= (2 * avatarBorderWidthPx);
        ShapeDrawable avatarCircle = new ShapeDrawable(new OvalShape());
        avatarCircle.setIntrinsicWidth(sizePx);
        avatarCircle.setIntrinsicHeight(sizePx);
        avatarCircle.getPaint().setColor(avatarBackgroundColor);

        LayerDrawable avatar = null;

        if (avatarBitmap != null) {
            int bw = avatarBitmap.getWidth();
            int bh = avatarBitmap.getHeight();
            float scaleRatio;
            int x, y, w, h;
            // Takes the centred square of the shorter side. A 200×100 bitmap gives x=50, w=h=100
            // and a scale of 76/100, so the result is 76×76.
            if (bw > bh) {
                scaleRatio = sizePx / (float) bh;
                x = (bw - bh) / 2;
                y = 0;
                w = bh;
                h = bh;
            } else {
                scaleRatio = sizePx / (float) bw;
                x = 0;
                y = (bh - bw) / 2;
                w = bw;
                h = bw;
            }
            avatarBitmap = Bitmap.createBitmap(avatarBitmap, x, y, w, h);
            // The compound assignment casts back to int, so fractional pixels are truncated.
            w *= scaleRatio;
            h *= scaleRatio;
            avatarBitmap = Bitmap.createScaledBitmap(avatarBitmap, w, h, false);
            RoundedBitmapDrawable avatarImage = RoundedBitmapDrawableFactory.create(context.getResources(), avatarBitmap);
            avatarImage.setCircular(true);
            avatar = new LayerDrawable(new Drawable[]{avatarBorder, avatarCircle, avatarImage});

        } else {
            String teamName = ConfigManager.getInstance(context).getTeamDisplayName();
            String initials;
            // A null, empty or all-space team name shows "?".
            if (TextUtils.isEmpty(teamName) || TextUtils.isEmpty(teamName.trim())) {
                initials = "?";
            } else {
                // Trimming first keeps the first part non-empty; runs of spaces count as one
                // separator, so "new  york city" gives "NY".
                String[] parts = teamName.trim().split(" +");
                char first = parts[0].charAt(0);
                char second = '\0';
                if (parts.length > 1) {
                    second = parts[1].charAt(0);
                }
                initials = "" + first + second;
                initials = initials.toUpperCase(Locale.getDefault());
            }

            TextDrawable avatarImage = new TextDrawable(context);
            avatarImage.setTextColor(avatarTextColor);
            // Unit 0 is pixels, so the text height is 54% of the inner diameter.
            avatarImage.setTextSize(0, sizePx * 0.54f);
            avatarImage.setTextAlign(Layout.Alignment.ALIGN_CENTER);
            avatarImage.setText(initials);

            avatar = new LayerDrawable(new Drawable[]{avatarBorder, avatarCircle, avatarImage});

            int textWidthPx = avatarImage.getIntrinsicWidth();
            int textHeightPx = avatarImage.getIntrinsicHeight();

            // Centres the text by insetting its layer on the left and top. A 76 px circle with 30
            // px wide text gives a left inset of 38 − 15 = 23.
            avatar.setLayerInset(2, sizePx / 2 - textWidthPx / 2, sizePx / 2 - textHeightPx / 2, 0, 0);
        }
        return avatar;
    }
}
