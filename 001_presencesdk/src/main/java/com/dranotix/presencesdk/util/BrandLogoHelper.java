/*
 * Builds a round avatar badge for a brand logo and hands it to a listener. A logo URL is stored
 * per client id and a logo resource id under one fixed key, both in a private SharedPreferences
 * file. loadBrandLogoImage reads both and asks Picasso to load the URL, with the resource as
 * placeholder, or the resource alone. A BrandLogoTarget turns each bitmap it gets into a badge
 * through makeAvatarBadge. With neither stored, a badge of team-name initials is delivered at
 * once, and pending targets sit in a static set until their load ends.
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

public class BrandLogoHelper
{
    private static final String BRAND_LOGO_PREFS = "presence_sdk_brand_logo_prefs";
    /**
     * Key prefix; the client id is appended, so each client keeps its own URL.
     */
    private static final String BRAND_LOGO_URL = "brand_logo_url_";

    /**
     * Unlike the URL key, nothing is appended here, so one resource id is shared by every client.
     */
    private static final String BRAND_LOGO_RES_ID = "brand_logo_res_id_";
    /**
     * 0 doubles as the getInt default, so "never set" and "set to 0" read the same.
     */
    private static final int INVALID_RES_ID = 0;

    /**
     * Holds a strong reference to each pending target, because Picasso keeps targets only weakly.
     * Entries leave in onBitmapLoaded or onBitmapFailed.
     */
    private static Set<Target> targets = new HashSet<>();


    public static void setBrandLogoResourceId(Context context, int resId)
    {
        if (context != null) {
            // commit() writes synchronously, so the value is on disk before this returns.
            getPreferences(context).edit().putInt(BRAND_LOGO_RES_ID, resId).commit();
        }
    }

    /**
     * Returns INVALID_RES_ID both for a null context and when nothing was stored.
     */
    private static int getBrandLogoResourceId(Context context)
    {
        if (context == null) {
            return INVALID_RES_ID;
        }

        return getPreferences(context).getInt(BRAND_LOGO_RES_ID, INVALID_RES_ID);
    }


    public static void setBrandLogoUrl(Context context, String clientId, String url)
    {
        // The literal text "null" is treated as no URL.
        if ("null".equals(url)) {
            url = null;
        }

        if (context != null) {
            // A null URL passed to putString removes the key, so this also clears a stored logo.
            getPreferences(context).edit().putString(BRAND_LOGO_URL + clientId, url).commit();
        }

        if (!TextUtils.isEmpty(url)) {
            // fetch() only warms Picasso's cache, so a later loadBrandLogoImage can be served from
            // it.
            Picasso.get().load(url).fetch();
        }
    }

    private static String getBrandLogoUrl(Context context, String clientId)
    {
        if (context == null) {
            return null;
        }

        return getPreferences(context).getString(BRAND_LOGO_URL + clientId, null);
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(BRAND_LOGO_PREFS, Context.MODE_PRIVATE);
    }

    public static void loadBrandLogoImage(Context context, int size, @Nullable LogoImageLoadedListener listener)
    {
        if (context == null) {
            return; // can't do anything here
        }

        // The URL is read under the ARCHTICS client id, so it is found only if setBrandLogoUrl was
        // called with that same id.
        String clientId = ConfigManager.getInstance(context).getClientId(TMLoginApi.BackendName.ARCHTICS);
        String logoImageUrl = getBrandLogoUrl(context, clientId);
        int resourceId = getBrandLogoResourceId(context);
        Target target = new BrandLogoTarget(context, size, listener);
        // A target is registered only when a Picasso request will follow; otherwise no callback
        // would ever remove it.
        if (!TextUtils.isEmpty(logoImageUrl) || resourceId != INVALID_RES_ID)
            targets.add(target);

        if (!TextUtils.isEmpty(logoImageUrl)) {
            RequestCreator request = Picasso.get().load(logoImageUrl);

            // Picasso passes this placeholder to onPrepareLoad, which builds a provisional badge
            // from it before the URL finishes.
            if (resourceId != INVALID_RES_ID)
                request.placeholder(resourceId);

            request.into(target);
        }
        else if (resourceId != INVALID_RES_ID) {
            Picasso.get().load(resourceId).into(target);
        }
        else if (listener != null) {
            // Fallback with no logo at all: an initials badge is delivered synchronously. With a
            // null listener, nothing happens.
            Drawable logoImage = makeAvatarBadge(context, size, null);
            listener.onLogoImageLoaded(logoImage);
        }
    }


    /**
     * Given the logo image it wraps it into a circular bitmap and put into the drawable that can be used to show on the profile page.
     *
     * @param logoBitmap
     * @return avatarDrawable
     */
    private static Drawable makeAvatarBadge(Context context, int avatarSize, @Nullable Bitmap logoBitmap) {
        // avatarSize is in dp. For example, 40dp at density 2 gives 80px, and the 1dp border gives
        // 2px.
        int imageSize = (int) DeviceDimensionHelper.convertDpToPixel(avatarSize, context);
        int borderSize = (int) DeviceDimensionHelper.convertDpToPixel(1f, context);

        int brandingColor = PresenceSdkBrandingColor.getBrandingColor(context);
        int borderColor = ContextCompat.getColor(context, R.color.presence_sdk_transfer_edit_text_border);

        int fabTextColor = PresenceSdkThemeUtil.getTheme(context).getColor();

        // --- Circular shapes ---

        ShapeDrawable background = new ShapeDrawable(new OvalShape());
        background.setIntrinsicWidth(imageSize);
        background.setIntrinsicHeight(imageSize);
        background.getPaint().setColor(borderColor);
        // LayerDrawable nests layer padding, so the layers above are inset by borderSize and this
        // colour shows as a ring.
        background.setPadding(borderSize, borderSize, borderSize, borderSize);

        // The inner circle loses the border on both sides, for example 80 - 2*2 = 76px.
        imageSize -= borderSize * 2;
        ShapeDrawable avatar = new ShapeDrawable(new OvalShape());
        avatar.setIntrinsicWidth(imageSize);
        avatar.setIntrinsicHeight(imageSize);
        avatar.getPaint().setColor(brandingColor);


        // --- Avatar - Logo/Initials ---

        LayerDrawable avatarDrawable;

        if (logoBitmap != null) {
            int w = logoBitmap.getWidth();
            int h = logoBitmap.getHeight();

            // The bitmap is centre-cropped to a square on its shorter side, then scaled to
            // imageSize. For example, 200x100 with imageSize 76 gives scale 0.76, a crop of
            // 100x100 at x=50, then 76x76.
            float scale = (float)imageSize;
            int x = 0, y = 0;

            if (w > h) {
                scale /= h;
                x = (w - h) / 2;
                w = h;
            }
            else {
                scale /= w;
                y = (h - w) / 2;
                h = w;
            }

            logoBitmap = Bitmap.createBitmap(logoBitmap, x, y, w, h);

            // w and h are equal here; the int cast truncates, so the result can be one pixel under
            // imageSize.
            w = (int) (w * scale);
            h = (int) (h * scale);

            // filter=false scales by nearest neighbour, without smoothing.
            logoBitmap = Bitmap.createScaledBitmap(logoBitmap, w, h, false);

            RoundedBitmapDrawable img = RoundedBitmapDrawableFactory.create(context.getResources(), logoBitmap);
            // Clips the square bitmap to a circle drawn over the coloured avatar circle.
            img.setCircular(true);
            avatarDrawable = new LayerDrawable(new Drawable[] { background, avatar, img });
        }
        else {
            // No logo -- will use initials

            String fullName = ConfigManager.getInstance(context).getTeamDisplayName();
            // '?' stays when there is no usable first word; second_letter stays the char 0 when
            // there is no second word.
            char first_letter = '?';
            char second_letter = 0x00;
            if (!TextUtils.isEmpty(fullName)) {
                // Splits on single spaces, so "Green Bay Packers" gives "GB". A leading space
                // leaves names[0] empty, and first_letter stays '?'.
                String[] names = fullName.split(" ");
                if (names.length > 0 && !TextUtils.isEmpty(names[0]))
                    first_letter = names[0].charAt(0);

                if (names.length > 1 && !TextUtils.isEmpty(names[1]))
                    second_letter = names[1].charAt(0);
            }

            String initials = "" + first_letter + second_letter;
            initials = initials.toUpperCase(Locale.getDefault());

            // --- Setup text drawable that will be drawn inside the cirle ---

            TextDrawable text = new TextDrawable(context);
            text.setTextColor(fabTextColor);
            // The text height is 54% of the inner diameter, for example 76 * 0.54 = 41.04px.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, imageSize * 0.54f);
            text.setTextAlign(Layout.Alignment.ALIGN_CENTER);
            text.setText(initials);

            avatarDrawable = new LayerDrawable(new Drawable[] { background, avatar, text });
            final int textWidth = text.getIntrinsicWidth();
            final int textHeight = text.getIntrinsicHeight();
            // Layer 2 (the text) gets left and top insets that centre its intrinsic box within the
            // inner circle. The right and bottom insets are 0.
            avatarDrawable.setLayerInset(2, imageSize/2 - textWidth/2, imageSize/2  - textHeight/2, 0, 0);
        }

        return avatarDrawable;
    }


    /**
     * This is custom Picasso target that that will be called on
     * after the image was loaded.  It creates avatar badge with logo image
     * inside the circle image.
     *
     * Before the image is loaded, the badge is built from the placeholder
     * image, or, if there is none, from the "initial" letters
     * that are extracted from the advertised Team name
     */
    private static class BrandLogoTarget implements Target {

        /**
         * The context is kept for the life of the request, because each callback needs it to build
         * a badge.
         */
        private Context context;
        private int size;
        private LogoImageLoadedListener listener;

        BrandLogoTarget(Context context, int size, LogoImageLoadedListener listener) {
            this.context = context;
            this.size = size;
            this.listener = listener;
        }

        /**
         * May follow an earlier onPrepareLoad call, so the listener can get two badges:
         * provisional first, then final.
         */
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            if (listener != null) {
                Drawable logoImage = makeAvatarBadge(context, size, bitmap);
                listener.onLogoImageLoaded(logoImage);
            }
            targets.remove(this);
        }

        /**
         * The listener is not told of failure; the last badge it received is the one from
         * onPrepareLoad, if any.
         */
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            targets.remove(this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {
            if (listener != null) {

                Bitmap bitmap = null;
                // Only a BitmapDrawable placeholder yields a logo badge; a null or other drawable
                // falls back to initials.
                if (placeHolderDrawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable)placeHolderDrawable).getBitmap();
                }

                Drawable logoImage = makeAvatarBadge(context, size, bitmap);
                listener.onLogoImageLoaded(logoImage);
            }
        }
    }

    /**
     * Logo Image Listener
     */
    public interface LogoImageLoadedListener
    {
        /**
         * This will be called after loading of the image is completed.
         * If neither a logo url nor a logo resource is set it is invoked immediately.
         */
        void onLogoImageLoaded(Drawable logoImage);
    }

}
