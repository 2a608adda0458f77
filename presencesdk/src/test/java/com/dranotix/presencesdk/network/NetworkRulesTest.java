package com.dranotix.presencesdk.network;

import static com.dranotix.presencesdk.HostAppExample.*;
import static org.junit.Assert.*;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.dranotix.presencesdk.TmxGlobalConstants;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The status ranges, and how a request's failures reach its listener. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /** What a request's listener heard: "code body", or "ok body". */
    static class Heard implements TmxNetworkRequestListener {
        /**
         * Holds only the last outcome: each callback overwrites it, and it stays null until one
         * arrives.
         */
        String what;
        @Override public void onResponse(String response) { what = "ok " + response; }
        @Override public void onError(int statusCode, String errorMessage) { what = statusCode + " " + errorMessage; }
    }

    static TmxNetworkRequest request(String path, Heard heard) {
        // The URL is the base plus the config path plus the given path, and both wrapping
        // listeners report into the same Heard.
        return new TmxNetworkRequest(RuntimeEnvironment.getApplication(), Request.Method.GET,
                TmxGlobalConstants.TMX_BASE_URL + TmxGlobalConstants.TMX_URL_CONFIG + path, null,
                new TmxNetworkResponseListener(heard), new TmxNetworkResponseErrorListener(heard));
    }

    @Test
    public void eachRangeHoldsItsHundredUpToButNotTheNext() {
        // Codes sit on each side of every hundred boundary, and the expected answer comes from
        // integer division. 199/100 = 1 expects only isInformation, and 200/100 = 2 only
        // isSuccess. 99 gives 0 and 600 gives 6, so neither may match any range.
        for (int code : new int[]{99, 100, 199, 200, 299, 300, 399, 400, 499, 500, 599, 600}) {
            int hundred = code / 100;
            // The code as a string is the assertion message, so a failure names the code.
            assertEquals(code + "", hundred == 1, NetworkCodes.isInformation(code));
            assertEquals(code + "", hundred == 2, NetworkCodes.isSuccess(code));
            assertEquals(code + "", hundred == 3, NetworkCodes.isRedirect(code));
            assertEquals(code + "", hundred == 4, NetworkCodes.isClientError(code));
            assertEquals(code + "", hundred == 5, NetworkCodes.isServerError(code));
        }
    }

    @Test
    public void anErrorStatusReachesTheListenerWithTheServersBody() {
        StandInServer server = StandInServer.start(8080);
        try {
            startHost(CONSUMER_KEY, new PrintingListener());
            Heard missing = new Heard(), unsigned = new Heard();
            // No endpoint serves this path, so the server answers 404 with a JSON body.
            TmxNetworkRequestQueue.getInstance(RuntimeEnvironment.getApplication()).addNewRequest(request("/no/such.json", missing));
            // Signed out: the 401 goes through the retry policy, which has no token to refresh, and on to the listener.
            TmxNetworkRequestQueue.getInstance(RuntimeEnvironment.getApplication()).addNewRequest(request("/member/account/details.json", unsigned));
            // Both requests run on the shared queue, and the wait ends only once both listeners
            // have heard something.
            assertTrue(waitFor(() -> missing.what != null && unsigned.what != null));
            // The listener gets the status and the server's body as the message, so it starts with
            // the code and the JSON.
            assertTrue(missing.what, missing.what.startsWith("404 {") && missing.what.contains("No endpoint GET"));
            assertTrue(unsigned.what, unsigned.what.startsWith("401 {") && unsigned.what.contains("No access token"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUnreadableBodyOrATimeoutReachesTheListenerWithoutAStatus() {
        Heard unreadable = new Heard(), late = new Heard();
        TmxNetworkRequest request = request("/events.json", unreadable);
        // The header names a charset that does not exist. Parsing this 200 response therefore
        // fails, and the result carries an error instead of a value.
        Response<String> parsed = request.parseNetworkResponse(new NetworkResponse(200, "{}".getBytes(StandardCharsets.UTF_8),
                Map.of("Content-Type", "application/json; charset=no-such-charset"), false));
        assertFalse(parsed.isSuccess());
        // deliverError hands the error to the error listener, which reports -1 and the error's
        // class name, as there is no status.
        request.deliverError(parsed.error);
        assertEquals("-1 com.android.volley.ParseError", unreadable.what);
        // A timeout reaches the listener as -2 with its class name.
        request("/events.json", late).deliverError(new TimeoutError());
        assertEquals("-2 com.android.volley.TimeoutError", late.what);
    }
}
