package nl.brivilio.fleetselect;

import static nl.brivilio.fleetselect.StubServerRule.answerPermission;
import static nl.brivilio.fleetselect.StubServerRule.dialogSaying;
import static nl.brivilio.fleetselect.StubServerRule.findText;
import static nl.brivilio.fleetselect.StubServerRule.headers;
import static nl.brivilio.fleetselect.StubServerRule.openFromHome;
import static nl.brivilio.fleetselect.StubServerRule.press;
import static nl.brivilio.fleetselect.StubServerRule.returnResult;
import static nl.brivilio.fleetselect.StubServerRule.startHome;
import static nl.brivilio.fleetselect.StubServerRule.started;
import static nl.brivilio.fleetselect.StubServerRule.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.orhanobut.hawk.Hawk;

/** The jobs of issue 15: agenda, registration, physical auctions, settings and the web page. */
@RunWith(RobolectricTestRunner.class)
public class AgendaJobsTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    static AgendaActivity openAgenda(MainActivity main, int rows) throws InterruptedException {
        AgendaActivity agenda = openFromHome(main, 14, AgendaActivity.class).get();
        StubServerRule.waitFor(() -> headers(agenda.findViewById(R.id.agendaList)).size() == rows);
        return agenda;
    }

    static AlertRowLayout row(Activity agenda, String id) {
        for (AlertRowLayout row : headers(agenda.findViewById(R.id.agendaList))) {
            if (row.veilingId.equals(id)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void theAgendaGroupsByDayFiltersPhysicalAuctionsAndOpensEachAuctionsParts() throws Exception {
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(new Date());
        stub.server.getState().auction("102").fields.put("date", today + " 10:00");
        Set<String> full = new HashSet<>();
        full.add("103");
        stub.server.getState().registrations.put("dealer2", full);
        MainActivity main = startHome("dealer1", "welkom1");
        AgendaActivity agenda = openAgenda(main, 3);
        View list = agenda.findViewById(R.id.agendaList);
        assertEquals(1, Collections.frequency(texts(list), "Vandaag"));
        assertEquals(0, Collections.frequency(texts(list), "Morgen"));
        // An auction id the loaded agenda lacks has no auction info.
        assertNull(FleetApi.getVeilingInfo(agenda, "999"));

        agenda.findViewById(R.id.agendaFooterFilter).performClick();
        assertEquals(2, headers(list).size());
        assertNull(row(agenda, "101"));
        agenda.findViewById(R.id.agendaFooterFilter).performClick();
        assertEquals(3, headers(list).size());

        // The reminder: the permission is asked first, then it is stored; off needs no asking.
        TextView bell = (TextView) row(agenda, "103").getChildAt(row(agenda, "103").getChildCount() - 2);
        bell.performClick();
        answerPermission(agenda, true);
        String start = stub.server.getState().auction("103").get("date");
        assertTrue(agenda.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE).getString("103", "")
                .startsWith("De veiling Weekveiling Zwolle begint om " + start.substring(11) + " uur.;"));
        assertEquals(FleetApi.getPrimaryColor(), bell.getCurrentTextColor());
        bell.performClick();
        assertEquals("0", agenda.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE).getString("103", ""));
        assertEquals(Color.parseColor("#444444"), bell.getCurrentTextColor());

        findText(row(agenda, "103"), "Aanmelden").performClick();
        dialogSaying(agenda, "Het maximum aantal bezoekers voor de fysieke veilingen van de dag van uw keuze is bereikt. U kunt het om 09.00 uur op de dag van de veiling nogmaals proberen; wie weet hebben mensen zich afgemeld. Uiteraard kunt u altijd online meebieden.");
        assertNull(shadowOf(agenda).peekNextStartedActivity());

        findText(row(agenda, "101"), "Podium").performClick();
        assertEquals("101", started(agenda, StageActivity.class).getStringExtra("slotId"));
        row(agenda, "101").getChildAt(0).performClick();
        assertEquals("101", started(agenda, SearchResultsActivity.class).getStringExtra("slotId"));

        View detail = agenda.findViewById(R.id.agendaDetail);
        row(agenda, "101").getChildAt(row(agenda, "101").getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(findText(detail, "Dagveiling Utrecht"));
        assertNotNull(findText(detail, "Geopend"));
        findText(detail, "Sluiten").performClick();
        ShadowLooper.idleMainLooper();
        assertNull(findText(detail, "Dagveiling Utrecht"));
        agenda.findViewById(R.id.agendaFooterIcon).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(findText(detail, "Legenda"));
    }

    @Test
    public void anAgendaReplyWhilePausedSetsNoRefreshTimerAndTheResumeDoes() throws Exception {
        MainActivity main = startHome("dealer1", "welkom1");
        ActivityController<AgendaActivity> agenda;
        synchronized (stub.server.getState()) {
            // The agenda's request waits for the server until the screen has paused.
            agenda = openFromHome(main, 14, AgendaActivity.class).pause();
            stub.server.getState().auction("103").fields.put("name", "Weekveiling Deventer");
        }
        StubServerRule.waitFor(() -> "Weekveiling Deventer".equals(FleetApi.getVeilingInfo(agenda.get(), "103").get("name")));
        assertNull(ReflectionHelpers.getField(agenda.get(), "refreshTimer"));

        agenda.resume();
        StubServerRule.waitFor(() -> ReflectionHelpers.getField(agenda.get(), "refreshTimer") != null);
    }

    @Test
    public void invalidCredentialsOnTheAgendaLogOutAndGoHome() throws Exception {
        MainActivity main = startHome("dealer1", "welkom1");
        Hawk.put("password", "verlopen");
        AgendaActivity agenda = openFromHome(main, 14, AgendaActivity.class).get();
        press(dialogSaying(agenda, "Uw inloggegevens zijn niet meer geldig. U wordt nu uitgelogd en kunt daarna opnieuw inloggen."), AlertDialog.BUTTON_POSITIVE);
        assertFalse(FleetApi.isLoggedIn(agenda));
        assertTrue(agenda.isFinishing());
        assertEquals(ResultCodes.RESULT_CLOSE, shadowOf(agenda).getResultCode());
    }

    @Test
    public void aDealerRegistersFromTheAgendaIsShownTheQrCodeAndUnregisters() throws Exception {
        MainActivity main = startHome("dealer1", "welkom1");
        AgendaActivity agenda = openAgenda(main, 3);
        String day = row(agenda, "102").veilingInfo.get("day");

        findText(row(agenda, "102"), "Aanmelden").performClick();
        Intent request = started(agenda, RegistrationActivity.class);
        assertEquals("102", request.getStringExtra("slotID"));
        RegistrationActivity register = Robolectric.buildActivity(RegistrationActivity.class, request).setup().get();
        assertEquals(View.VISIBLE, register.findViewById(R.id.registerLayout).getVisibility());
        assertEquals("dealer1", ((TextView) register.findViewById(R.id.usernameInput)).getText().toString());
        assertEquals("Na aanmelding ontvangt u een e-mail met uw QR-code voor " + day + ".", ((TextView) register.findViewById(R.id.whatHappensInfoTextView)).getText().toString());
        ((TextView) register.findViewById(R.id.emailAddressInput)).setText("inkoop@dealer.example");
        register.findViewById(R.id.acceptRulesCheckbox).performClick();
        register.findViewById(R.id.registerButton).performClick();
        press(dialogSaying(register, "U bent aangemeld voor de fysieke veiling van " + day + ". Uw QR-code is verstuurd naar inkoop@dealer.example."), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        returnResult(agenda, request, register);
        assertNotNull(findText(row(agenda, "102"), "Aangemeld"));

        findText(row(agenda, "102"), "Aangemeld").performClick();
        request = started(agenda, RegistrationActivity.class);
        RegistrationActivity registered = Robolectric.buildActivity(RegistrationActivity.class, request).setup().get();
        assertEquals(View.VISIBLE, registered.findViewById(R.id.registeredLayout).getVisibility());
        assertEquals(View.GONE, registered.findViewById(R.id.registerLayout).getVisibility());
        assertNotNull(((android.widget.ImageView) registered.findViewById(R.id.qrCodeImageView)).getDrawable());
        registered.findViewById(R.id.gotoPhysicalAuctionButton).performClick();
        press(dialogSaying(registered, "Wilt u zeker dat u zich wilt afmelden? U meldt zich af voor alle veilingen op " + day + "."), AlertDialog.BUTTON_POSITIVE);
        press(dialogSaying(registered, "U bent afgemeld voor de fysieke veiling van " + day + "."), AlertDialog.BUTTON_POSITIVE);
        returnResult(agenda, request, registered);
        assertNotNull(findText(row(agenda, "102"), "Aanmelden"));
        assertTrue(stub.server.getState().registrations.get("dealer1").isEmpty());
    }

    @Test
    public void physicalAuctionInfoFollowsTheConfigAndReadMoreOpensThePhysicalAgenda() throws Exception {
        stub.setConfig("physicalAuctionsEnabled", "false");
        MainActivity main = startHome("dealer1", "welkom1");
        VisitPhysicalAuctionsActivity off = openFromHome(main, 17, VisitPhysicalAuctionsActivity.class).get();
        assertEquals(View.GONE, off.findViewById(R.id.settings_layout).getVisibility());
        String page = shadowOf((WebView) off.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Er zijn op dit moment geen fysieke veilingen gepland."));
        assertFalse(page.contains("[BODY]"));
        AgendaActivity agenda = openAgenda(main, 3);
        assertEquals(View.GONE, agenda.findViewById(R.id.agendaFooter).getVisibility());

        stub.setConfig("physicalAuctionsEnabled", "true");
        main = startHome("dealer1", "welkom1");
        VisitPhysicalAuctionsActivity on = openFromHome(main, 17, VisitPhysicalAuctionsActivity.class).get();
        assertEquals(View.GONE, on.findViewById(R.id.web_layout).getVisibility());
        assertEquals("Bezoek een veiling ter plaatse. Meld u vooraf aan; het aantal bezoekers per dag is beperkt.", ((TextView) on.findViewById(R.id.settings_text_bid_bundles)).getText().toString());
        assertEquals("Neem uw QR-code en een geldig legitimatiebewijs mee. Volg de aanwijzingen van het personeel.", ((TextView) on.findViewById(R.id.seemore3)).getText().toString());
        on.findViewById(R.id.read_more).performClick();
        assertTrue(on.isFinishing());
        main.onActivityResult(302, shadowOf(on).getResultCode(), shadowOf(on).getResultIntent());
        Intent physical = started(main, AgendaActivity.class);
        assertTrue(physical.getBooleanExtra("filterOnPhysicalAuctionsActive", false));
        AgendaActivity filtered = Robolectric.buildActivity(AgendaActivity.class, physical).setup().get();
        StubServerRule.waitFor(() -> headers(filtered.findViewById(R.id.agendaList)).size() == 2);
        assertNull(row(filtered, "101"));
    }
}
