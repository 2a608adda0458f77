/*
 * Fetches event information from the Experience SDK's API client on a new background thread and
 * reports either the list or an error message to a listener. The listener is held weakly, so once
 * it has been collected its callbacks are skipped. The UserInfo given at construction is sent with
 * every request. Each getEventInfos call starts its own thread, and the callbacks run on that
 * thread, not on the caller's.
 */
package com.dranotix.presencesdk.util;

import androidx.annotation.NonNull;

import com.experience.android.ExperienceSDK;
import com.experience.android.api.ExpApiClient;
import com.experience.android.exception.ExperienceException;
import com.experience.android.model.TicketSystem;
import com.experience.android.model.UserInfo;
import com.experience.android.model.api.EventInfoResponse;

import java.lang.ref.WeakReference;
import java.util.List;

public class ExperienceService {

    private static final String TAG = ExperienceService.class.getSimpleName();


    public interface ExperienceServiceListener {
        void onExperienceError(String errorMessage);
        void onEventInfosResult(List<EventInfoResponse> eventInfoResponse);
    }

    /**
     * Held weakly, so a pending request does not keep the listener reachable.
     */
    private WeakReference<ExperienceServiceListener> listener;
    private UserInfo userInfo;

    public ExperienceService(ExperienceServiceListener listener, UserInfo userInfo){
        this.listener = new WeakReference<>(listener);
        this.userInfo = userInfo;
    }

    public void getEventInfos(@NonNull final List<String> eventIds, @NonNull final TicketSystem ticketSystem){

        new Thread(){
            @Override
            public void run() {

                try {

                    ExpApiClient client = ExperienceSDK.getExpApiClient();

                    // When no client is available, no request is made and the listener gets an
                    // error message instead.
                    if(client == null){
                        Log.e(TAG, "Experience API client is not configured");
                        ExperienceServiceListener currentListener = listener.get();
                        if(currentListener != null){
                            currentListener.onExperienceError("Experience API client is not configured");
                        }
                        return;
                    }

                    List<EventInfoResponse> strings = client.getEventInfos(eventIds, ticketSystem, userInfo);

                    ExperienceServiceListener currentListener = listener.get();
                    if(currentListener != null){
                        currentListener.onEventInfosResult(strings);
                    }

                }catch (ExperienceException e){
                    ExperienceServiceListener currentListener = listener.get();
                    if (currentListener != null){
                        currentListener.onExperienceError(e.getMessage());
                    }
                }

            }
        }.start();


    }

}
