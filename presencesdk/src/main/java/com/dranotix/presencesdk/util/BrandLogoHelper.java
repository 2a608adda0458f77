/*
 * Stores a brand logo source (a URL per client key and a single resource id) in private
 * preferences, then turns it into a circular badge drawable for a listener. loadBrandLogoImage
 * reads the stored URL for the ARCHTICS client id and the resource id, and picks one of three
 * sources: the URL with the resource as placeholder, the resource alone, or no image. Picasso
 * hands bitmaps to a BrandLogoTarget, which wraps each one through makeAvatarBadge before calling
 * the listener. The static targets set holds each pending target until its load ends. With no
 * image, the badge shows the team name's initials on the brand colour.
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
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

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
    /**
     * Unlike the URL key, this key gets no client-key suffix, so one resource id is shared by
     * every client.
     */
    private static final String BRAND_LOGO_RES_ID = "brand_logo_res_id_";
    private static final int INVALID_RES_ID = 0;

    /**
     * Picasso keeps only weak references to Targets, so a target is held here from request until
     * success or failure; otherwise it could be collected and the listener never called.
     */
    private static Set<Target> targets = new HashSet<>();

    /**
     * A null context makes this a no-op; commit() writes synchronously, so a load started right
     * after sees the new id.
     */
    public static void setBrandLogoResourceId(Context context, int resourceId) {
        if (context != null) {
            SharedPreferences.Editor prefsEditor = getPreferences(context).edit();
            prefsEditor.putInt(BRAND_LOGO_RES_ID, resourceId).commit();
        }
    }

    private static int getBrandLogoResourceId(Context context) {
        if (context == null) {
            return INVALID_RES_ID;
        }
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt(BRAND_LOGO_RES_ID, INVALID_RES_ID);
    }

    /**
     * The URL is saved under its consumer key, so it is found only when loadBrandLogoImage asks
     * with the same ARCHTICS client id.
     */
    public static void setBrandLogoUrl(Context context, String consumerKey, String logoUrl) {
        if ("null".equals(logoUrl)) {
            // the literal string "null" is treated as no URL
            logoUrl = null;
        }

        if (context != null) {
            SharedPreferences.Editor prefsEditor = getPreferences(context).edit();
            prefsEditor.putString(BRAND_LOGO_URL + consumerKey, logoUrl).commit();
        }

        // The prefetch warms Picasso's cache for a later load, and it runs even when the context
        // is null and nothing was saved.
        if (!TextUtils.isEmpty(logoUrl)) {
            Picasso.get().load(logoUrl).fetch(); 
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

    /**
     * The listener may fire more than once per call: onPrepareLoad gives an early badge and
     * onBitmapLoaded gives the final one. logoSize is in dp and is converted inside
     * makeAvatarBadge.
     */
    public static void loadBrandLogoImage(Context context, int logoSize, @Nullable LogoImageLoadedListener listener) {
        if (context != null) {
            String consumerKey = ConfigManager.getInstance(context).getClientId(TMLoginApi.BackendName.ARCHTICS);
            String brandLogoUrl = getBrandLogoUrl(context, consumerKey);
            int brandLogoResId = getBrandLogoResourceId(context);

            Target target = new BrandLogoTarget(context, logoSize, listener);
            // Only the two Picasso paths below use the target, so the initials-only path adds
            // nothing to the set.
            if (!TextUtils.isEmpty(brandLogoUrl) || brandLogoResId != INVALID_RES_ID) {
                targets.add(target);
            }

            if (!TextUtils.isEmpty(brandLogoUrl)) {
                RequestCreator picassoRequest = Picasso.get().load(brandLogoUrl);
                if (brandLogoResId != INVALID_RES_ID) {
                    picassoRequest = picassoRequest.placeholder(brandLogoResId);
                }
                picassoRequest.into(target);
            } else if (brandLogoResId != INVALID_RES_ID) {
                Picasso.get().load(brandLogoResId).into(target);
            } else if (listener != null) {
                Drawable avatar = makeAvatarBadge(context, logoSize, null);
                listener.onLogoImageLoaded(avatar);
            }
        }
    }

    /**
     * The Target callbacks read the context, size and listener captured when the load was started.
     */
    private static class BrandLogoTarget implements Target {

        private Context context;
        private int size;
        private LogoImageLoadedListener listener;

        BrandLogoTarget(Context context, int size,
                        LogoImageLoadedListener listener) {
            this.context = context;
            this.size = size;
            this.listener = listener;
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            if (listener != null) {
                Drawable avatar = makeAvatarBadge(context, size, bitmap);
                listener.onLogoImageLoaded(avatar);
            }

            targets.remove(BrandLogoTarget.this);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // A failure only releases the target; the listener gets no call, so it keeps whatever
            // badge onPrepareLoad gave it.
            targets.remove(BrandLogoTarget.this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // A placeholder that isn't a BitmapDrawable, or none at all, leaves placeHolder null,
            // so the listener gets the initials badge for now.
            if (listener != null) {
                Bitmap placeHolder = null;
                if (placeHolderDrawable instanceof BitmapDrawable) {
                    placeHolder = ((BitmapDrawable) placeHolderDrawable).getBitmap();
                }
                Drawable avatar = makeAvatarBadge(context, size, placeHolder);
                listener.onLogoImageLoaded(avatar);
            }
        }
    }

    public interface LogoImageLoadedListener {
        void onLogoImageLoaded(Drawable logoImage);
    }

    /**
     * Builds three stacked layers: a grey ring, a brand-coloured disc, and either the logo cropped
     * to a circle or centred initials.
     */
    private static Drawable makeAvatarBadge(Context context, int sizeDp, @Nullable Bitmap logo) {
        int sizePx = (int) DeviceDimensionHelper.convertDpToPixel(sizeDp, context);
        int strokeWidthPx = (int) DeviceDimensionHelper.convertDpToPixel(1, context);

        int brandColor = PresenceSdkBrandingColor.getBrandingColor(context);
        int strokeColor = ContextCompat.getColor(context, R.color.presence_sdk_transfer_edit_text_border);
        int textColor = PresenceSdkThemeUtil.getTheme(context).getColor();

        ShapeDrawable strokeOvalDrawable = new ShapeDrawable(new OvalShape());
        strokeOvalDrawable.setIntrinsicWidth(sizePx);
        strokeOvalDrawable.setIntrinsicHeight(sizePx);
        strokeOvalDrawable.getPaint().setColor(strokeColor);
        // LayerDrawable by default insets each later layer by the padding of the earlier ones, so
        // this 1dp padding shrinks the brand disc and leaves a visible ring.
        strokeOvalDrawable.setPadding(strokeWidthPx, strokeWidthPx, strokeWidthPx, strokeWidthPx);

        // Example: sizePx 100 with a 2px stroke gives innerSize 96.
        int innerSize = sizePx - strokeWidthPx * 2;
        ShapeDrawable ovalDrawable = new ShapeDrawable(new OvalShape());
        ovalDrawable.setIntrinsicWidth(innerSize);
        ovalDrawable.setIntrinsicHeight(innerSize);
        ovalDrawable.getPaint().setColor(brandColor);

        LayerDrawable layerDrawable;

        if (logo != null) {
            int bWidth = logo.getWidth();
            int bHeight = logo.getHeight();

            int cropX = 0;
            int cropY = 0;
            int cropSize = 0;
            float scale = innerSize;
            // Takes the largest centred square. A 300x200 bitmap gives cropSize 200, cropX 50 and
            // scale 96/200 = 0.48; a square bitmap takes the else branch with both offsets 0.
            if (bWidth > bHeight) { // crop x axis
                cropY = 0;
                cropSize = bHeight;
                cropX = (bWidth - cropSize) / 2;
                scale /= cropSize;
            } else { // crop y axis
                cropX = 0;
                cropSize = bWidth;
                cropY = (bHeight - cropSize) / 2;
                scale /= cropSize;
            }

            logo = Bitmap.createBitmap(logo, cropX, cropY, cropSize, cropSize);

            // cropSize * scale is innerSize in exact maths, so the result is innerSize, or one
            // pixel less when float rounding falls just under it before the int cast.
            int scaledSize = (int)(cropSize * scale);
            logo = Bitmap.createScaledBitmap(logo, scaledSize, scaledSize, false);

            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), logo);
            roundedDrawable.setCircular(true);

            layerDrawable = new LayerDrawable(new Drawable[]{strokeOvalDrawable, ovalDrawable, roundedDrawable});
        } else {
            // firstName starts as '?' and lastName as '\0', and both are always appended, so an
            // empty team name yields '?' followed by the '\0' character.
            char firstName = '?';
            char lastName = '\0';
            String teamName = ConfigManager.getInstance(context).getTeamDisplayName();

            if (!TextUtils.isEmpty(teamName)) {
                // Splitting on one space keeps empty pieces: "Golden Eagles" gives "GE", while "
                // Golden" gives ["", "Golden"] and so "?G".
                String[] splited = teamName.split(" ");

                if (splited.length > 0 && !TextUtils.isEmpty(splited[0])) {
                    firstName = splited[0].charAt(0);
                }

                if (splited.length > 1 && !TextUtils.isEmpty(splited[1])) {
                    lastName = splited[1].charAt(0);
                }
            }

            String txt = "" + firstName + lastName;
            txt = txt.toUpperCase(Locale.getDefault());

            TextDrawable textDrawable = new TextDrawable(context);
            textDrawable.setTextColor(textColor);
            // The text is 54% of the inner diameter, about 51.8px when innerSize is 96.
            textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_PX, innerSize * 0.54f);
            textDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
            textDrawable.setText(txt);

            layerDrawable = new LayerDrawable(new Drawable[]{strokeOvalDrawable, ovalDrawable, textDrawable});
            int drawableTextWidth = textDrawable.getIntrinsicWidth();
            int drawableTextHeight = textDrawable.getIntrinsicHeight();
            // The text layer is offset so its intrinsic box sits centred in an innerSize square; a
            // 40px-wide text with innerSize 96 gets a left inset of 48 - 20 = 28.
            layerDrawable.setLayerInset(2, innerSize / 2 - drawableTextWidth / 2,
                    innerSize / 2 - drawableTextHeight / 2, 0, 0); // Set text in middle
        }

        return layerDrawable;
    }
}
