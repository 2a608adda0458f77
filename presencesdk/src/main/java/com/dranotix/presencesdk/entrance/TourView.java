/*
 * Builds one tour page in code, as a vertical column with a title line over a text line. The
 * content comes from the TourData that the caller's Bundle holds under the key "Data".
 */
package com.dranotix.presencesdk.entrance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * One tour page: shows the title and text of the TourData passed under "Data". Without data the
 * page stays empty.
 */
public final class TourView extends Fragment {

    /**
     * The Bundle must carry the TourData under "Data". Any other key, or a null bundle, gives an
     * empty page.
     */
    public static TourView getInstance(Bundle bundle) {
        TourView tourView = new TourView();
        tourView.setArguments(bundle);
        return tourView;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views use the inflater's context because no layout resource is inflated.
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        // getArguments can be null when no bundle was passed, so it is checked before the lookup.
        TourData data = getArguments() == null ? null : (TourData) getArguments().getParcelable("Data");
        if (data != null) {
            TextView title = new TextView(inflater.getContext());
            title.setText(data.mTitle);
            TextView text = new TextView(inflater.getContext());
            text.setText(data.mText);
            page.addView(title);
            page.addView(text);
        }
        return page;
    }
}
