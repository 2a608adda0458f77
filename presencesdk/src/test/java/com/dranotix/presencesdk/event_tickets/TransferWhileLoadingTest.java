package com.dranotix.presencesdk.event_tickets;

import static com.dranotix.presencesdk.event_tickets.FanOnTickets.find;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.transfer.TmxTransferDialogView;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Transfer tapped while the tickets screen still completes its loads: the cards show from the cache, the network
 * load and the price codes come after, and the sheet stays open on the pager shown, whose Transfer is on again. The
 * Transfer tip is still due (the first open, which fills the cache as a fresh install's prefetch would, is left before
 * it), so its time passes too.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferWhileLoadingTest {
    @Test
    public void transferSheetStaysOpenOnThePagerShownWhileLoadsComplete() {
        StandInServer server = StandInServer.start(8080);
        try {
            FanOnTickets fan = FanOnTickets.open("season@example.com", "team-pass-1", "Home Game 1");
            AppCompatActivity tickets;
            // A slow network: the server answers once the fan has tapped Transfer on the cached cards.
            synchronized (server) {
                tickets = Robolectric.buildActivity(TmxEventTicketsView.class, fan.tickets.getIntent()).setup().get();
                find(tickets.getWindow().getDecorView(), "Transfer").performClick();
            }
            FanOnTickets.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Fragment pager = tickets.getSupportFragmentManager().findFragmentByTag("TmxTicketsPagerView");
            assertTrue(pager.getChildFragmentManager().getFragments().stream()
                    .anyMatch(f -> f instanceof TmxTransferDialogView && ((TmxTransferDialogView) f).getDialog().isShowing()));
            assertTrue(find(tickets.getWindow().getDecorView(), "Transfer").isEnabled());
        } finally {
            server.stop();
        }
    }
}
