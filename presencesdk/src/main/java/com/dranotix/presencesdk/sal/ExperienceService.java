/*
 * Wraps calls to the Experience SDK for one member: the email and account id given become a
 * UserInfo sent with every event info request. getEventInfos works on a new thread and reports to
 * the listener, if one is set, while isEligible, launchExperienceActivity and logout pass straight
 * through to a date check or to the SDK.
 */
package com.dranotix.presencesdk.sal;

import android.app.Activity;
import androidx.annotation.NonNull;

import com.experience.android.ExperienceSDK;
import com.experience.android.api.ExpApiClient;
import com.experience.android.exception.ExperienceException;
import com.experience.android.model.TicketSystem;
import com.experience.android.model.UserInfo;
import com.experience.android.model.api.EventInfoResponse;
import com.experience.android.requests.WebViewRequest;
import com.dranotix.presencesdk.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExperienceService
{
    private final static String TAG = ExperienceService.class.getSimpleName();
    private ExperienceSDK experienceSDK;
    private ExperienceServiceListener listener;
    private UserInfo userInfo;

    private ExperienceService()
    {

        // enforce constructor parameters.
    }

    public ExperienceService(ExperienceSDK experienceSDK, String email, String accountId)
    {
        this.experienceSDK = experienceSDK;
        userInfo = new UserInfo();
        userInfo.setEmail(email);
        userInfo.setUserAccountId(accountId);
    }

    public void setListener(ExperienceServiceListener listener)
    {
        this.listener = listener;
    }

    public void getEventInfos(@NonNull final List<String> eventCodes,
                              @NonNull final TicketSystem ticketSystem) {
        // Each call starts its own thread, so both listener methods run off the main thread, and
        // the results of overlapping calls may arrive in any order.
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The client comes from the SDK's static accessor, not from the SDK instance
                    // given to the constructor; a null client is reported as an error.
                    ExpApiClient client = ExperienceSDK.getExpApiClient();
                    if (client != null)
                    {
                        List<EventInfoResponse> sponsoredEventsResponses = client.getEventInfos(eventCodes, ticketSystem, userInfo);
                        // The listener is read when the answer arrives, so one set after the call
                        // still hears it; with none set, the result is dropped.
                        if (listener != null) {
                            listener.onEventInfosResult(sponsoredEventsResponses);
                        }
                    }
                    else
                    {
                        Log.e(TAG, "Experience API client is not configured");
                        if (listener != null) {
                            listener.onExperienceError("Experience API client is not configured");
                        }
                    }
                }
                catch (ExperienceException ex)
                {
                    if (listener != null) {
                        listener.onExperienceError(ex.getMessage());
                    }
                }
            }
        };
        t.start();
    }

    public static boolean isEligible(@NonNull Date startDate, @NonNull Date endDate)
    {
        // Despite the annotations, a null date gives false. Both bounds are exclusive: with start
        // 10:00 and end 12:00, a check at 11:00 is eligible but one at exactly 12:00 is not.
        if (startDate == null || endDate == null) {
            return false;
        }
        Calendar c = Calendar.getInstance(Locale.US);
        Date now = c.getTime();
        return (now.after(startDate) && now.before(endDate));
    }

    public void launchExperienceActivity(@NonNull Activity callerActivity,
                                         @NonNull final ExperienceSDK experienceSDK,
                                         UserInfo userInfo, @NonNull final WebViewRequest webViewRequest)
    {
        // The userInfo passed in here goes to the SDK, not the one this instance built.
        experienceSDK.launchExperienceActivity(callerActivity,  userInfo, webViewRequest);
    }

    public static void logout()
    {
        ExperienceSDK.logout();
    }


    public interface ExperienceServiceListener
    {
        void onEventInfosResult(List<EventInfoResponse> eventInfos);

        void onExperienceError(String message);
    }
}
