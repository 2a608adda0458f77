/*
 * Three unit tests without a server. The first covers locale naming and placeholder filling. The
 * second covers how strings fall back from a locale tag to its language and then to English. The
 * third covers how downloaded strings combine with the bundled ones.
 */
package com.dranotix.presencesdk.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How a locale is named, which strings it gets, and how a placeholder is filled. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationRulesTest {
    @Test
    public void aLocaleIsNormalisedAForcedOneGivesItsRegionAndEveryPlaceholderIsFilled() {
        LocalizationFormatter formatter = new LocalizationFormatter();
        // A null or empty device locale both fall back to "en".
        assertEquals("en", formatter.format(null, null).getFormattedLocale());
        assertEquals("en", formatter.format("", null).getFormattedLocale());
        // The underscore becomes a hyphen and the result is lower-cased.
        assertEquals("en-us", formatter.format("en_US", null).getFormattedLocale());
        // A forced locale gives only its region: the language fr from the device plus the region
        // gb gives "fr-gb".
        assertEquals("fr-gb", formatter.format("fr_FR", "en_GB").getFormattedLocale());
        // With no device locale the language defaults to en, and the forced locale still gives the
        // region mx.
        assertEquals("en-mx", formatter.format(null, "es_MX").getFormattedLocale());
        // A forced value with no underscore gives an empty region, leaving a trailing hyphen.
        assertEquals("fr-", formatter.format("fr_FR", "english").getFormattedLocale());
        // Every %s takes the same single argument.
        assertEquals("Team? Team!", new WildCardReplacer().replace("%s? %s!", "Team"));
    }

    @Test
    public void stringsFallFromTheTagToItsLanguageAndRegionThenToEnglishAndMalformedDataGivesNone() {
        // The parser accepts unquoted keys and values.
        LocalizationModel model = LocalizationModel.fromJson("{localisations:[{lang:en,strings:{k:hello}},{lang:pt-br,strings:{k:oi}},"
                + "{lang:fr,strings:{k:salut,c:couleur},regions:[{region:ca,strings:{c:couleur-ca}}]}]}");
        assertEquals("oi", model.getStrings("pt-br").get("k"));
        // There is no pt-pt entry, so the pt-br entry serves by its language, pt.
        assertEquals("oi", model.getStrings("pt-pt").get("k"));
        // The ca region has no k, so k falls to the fr strings while c (next line) comes from the
        // region.
        assertEquals("salut", model.getStrings("fr-ca").get("k"));
        assertEquals("couleur-ca", model.getStrings("fr-ca").get("c"));
        // There is no be region under fr, so c comes from the fr strings.
        assertEquals("couleur", model.getStrings("fr-be").get("c"));
        // There is no de entry at all, so English answers.
        assertEquals("hello", model.getStrings("de-de").get("k"));
        // Truncated JSON gives an empty map rather than an exception.
        assertTrue(LocalizationModel.fromJson("{localisations:[{lang:").getStrings("en").isEmpty());
    }

    @Test
    public void downloadedStringsWinEvenEmptyAndTheBundledOnesFillTheGaps() {
        Context context = RuntimeEnvironment.getApplication();
        // Stands as the downloaded model, with one key that has text and one that is an empty
        // string.
        new LocalLocalizationRepository(new TmxObjectDataStorage<>(context)).write(LocalizationModel.fromJson(
                "{localisations:[{lang:en,strings:{transfer_seating_message:'Sent as one',resale_seating_message:''}}]}"));
        LocalizationMap map = new LocalizationFacade(context).buildLocalization();
        assertEquals("Sent as one", map.getString("transfer_seating_message"));
        // An empty downloaded string still wins over the bundled text.
        assertEquals("", map.getString("resale_seating_message"));
        // A key the download lacks is filled from the bundled strings.
        assertEquals("Sign in to see your tickets", map.getString("host_quick_launch_title"));
        // A key in neither gives null.
        assertNull(map.getString("no_such_key"));
    }
}
