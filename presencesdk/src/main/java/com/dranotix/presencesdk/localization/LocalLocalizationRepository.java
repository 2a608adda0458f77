/*
 * Reads and writes one LocalizationModel in a single local file through TmxObjectDataStorage.
 * RemoteLocalizationRepository writes downloaded models here, and LocalizationReader fetches them.
 */
package com.dranotix.presencesdk.localization;

import com.dranotix.presencesdk.base.Fetcher;
import com.dranotix.presencesdk.base.Writer;
import com.dranotix.presencesdk.datastore.TmxObjectDataStorage;

public class LocalLocalizationRepository implements Fetcher<LocalizationModel>, Writer<LocalizationModel> {
    private TmxObjectDataStorage<LocalizationModel> mDataStorage;
    private static final String LOCALIZATION_FILE_NAME = "LOCALIZATIONS_FILE";

    public LocalLocalizationRepository(TmxObjectDataStorage<LocalizationModel> dataStorage) {
        mDataStorage = dataStorage;
    }

    @Override
    public LocalizationModel fetch() {
        LocalizationModel localization = mDataStorage.getLatestKnownDataFromLocalFile(LOCALIZATION_FILE_NAME);
        // When nothing is stored yet, an empty model is returned, so callers get empty string maps
        // instead of null.
        if (localization == null)
            return new LocalizationModel();
        else
            return localization;
    }

    @Override
    public void write(LocalizationModel data) {
        mDataStorage.storeLatestDataToLocalFile(data, LOCALIZATION_FILE_NAME);
    }
}
