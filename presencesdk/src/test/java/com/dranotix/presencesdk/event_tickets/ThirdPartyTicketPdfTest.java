/*
 * Marks ticket HT4 of the fan account as a third-party resale with a COMPLETED order, then opens
 * Comedy Evening. It taps the PDF button and reads the bytes that the viewer started by the
 * chooser gets. Those bytes must start with the PDF header and match the file that the download
 * saved in the app's files directory.
 */
package com.dranotix.presencesdk.event_tickets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.dranotix.presencesdk.R;
import com.dranotix.stubserver.StandInServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A delivered third-party ticket: its PDF downloads and the viewer the chooser starts reads it through TmxProvider. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTicketPdfTest {
    private StandInServer mServer;

    @Before
    public void setUp() { mServer = StandInServer.start(8080); }

    @After
    public void tearDown() { mServer.stop(); }

    @Test
    public void viewerOpensTheDownloadedPdf() throws Exception {
        // findFirst().get() throws if no ticket HT4 exists, so the test fails before any screen
        // opens.
        JsonObject ticket = mServer.tickets("fan@example.com").stream().filter(t -> t.get("ticket_id").getAsString().equals("HT4")).findFirst().get();
        // A delivered third-party resale order shows its PDF button.
        ticket.addProperty("third_party_resale", true);
        ticket.addProperty("order_status", "COMPLETED");
        FanOnTickets fan = FanOnTickets.open("fan@example.com", "host-pass-1", "Comedy Evening");
        FanOnTickets.tap(fan.screen().findViewById(R.id.presence_sdk_btn_download_pdf));
        byte[] bytes = fan.pdfTheViewerReads();
        assertTrue(new String(bytes).startsWith("%PDF-"));
        // A byte-for-byte match shows that the viewer reads the very file saved as O-1002.pdf and
        // not another copy.
        assertArrayEquals(Files.readAllBytes(new File(fan.tickets.getFilesDir(), "O-1002.pdf").toPath()), bytes);
    }
}
