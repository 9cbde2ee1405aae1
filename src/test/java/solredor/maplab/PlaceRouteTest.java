/*
 * Robolectric tests of the places dialog: showing the address at the map centre, going to a typed
 * place, routing to it with GPX export and spoken steps, failed lookups, and speech input to the
 * query field. PlaceBook stands in for Geocoder in every test, and its static answer is reset
 * before each test. places opens the dialog from the main screen, and type fills in the query and
 * presses a button; both run the main looper afterwards so that posted callbacks have run before
 * the assertions.
 */
package solredor.maplab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import solredor.stubs.DirectionsServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceRouteTest.PlaceBook.class)
public class PlaceRouteTest {
    /**
     * The host's geocoder: ShadowGeocoder keeps its answers per instance, and the app makes a new
     * Geocoder for each search, so this one answers from a shared place book (one place: Soest).
     */
    @Implements(Geocoder.class)
    public static class PlaceBook {
        static Address here; // the reverse geocoder's answer; null: it fails

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener l) {
            // A null answer makes the reverse lookup report an error and never return an address.
            if (here == null)
                l.onError("offline");
            else
                l.onGeocode(Collections.singletonList(here));
        }

        @Implementation
        protected void getFromLocationName(String name, int max, double a, double b, double c, double d,
                                           Geocoder.GeocodeListener l) {
            // Any other name, including the empty string, gets an empty list; the bounding box
            // arguments are ignored.
            List<Address> found = new ArrayList<>();
            if (name.equals("Soest"))
                found.add(address("Markt 1, Soest", null, 51.5711, 8.1057));
            l.onGeocode(found);
        }
    }

    static Address address(String line, String sub, double lat, double lng) {
        Address a = new Address(Locale.GERMANY);
        a.setAddressLine(0, line);
        a.setSubLocality(sub);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    @Before
    public void reverseAnswer() {
        // The answer for the reverse lookup of the map centre, as a street line with a
        // sub-locality.
        PlaceBook.here = address("Hauptstr. 5, Arnsberg", "Neheim", 51.48854, 8.046798);
    }

    @Test
    public void placesShowsTheCentresAddressAndGoToMovesTheMapToTheTypedPlace() {
        MainActivity a = MainScreen.start().get();
        Dialog d = places(a);
        // The dialog joins the address line and the sub-locality with " - ".
        assertEquals("Hauptstr. 5, Arnsberg - Neheim",
                ((TextView) d.findViewById(R.id.addressTextView)).getText().toString());

        type(d, "Soest", R.id.buttonGoto);
        LatLng t = a.mMap.getCameraPosition().target;
        assertEquals(51.5711, t.latitude, 1e-4);
        assertEquals(8.1057, t.longitude, 1e-4);
        // Going to a place closes the dialog.
        assertFalse(d.isShowing());
    }

    @Test
    public void routeIsDrawnAnnouncedAndSavedAsGpxToTheChosenDocument() throws Exception {
        // The stub directions service has to be listening before the route is asked for; finally
        // stops it even when an assertion fails.
        HttpServer server = DirectionsServer.start(new InetSocketAddress("127.0.0.2", 443),
                new File("target/stub-tls.p12"), "changeit".toCharArray());
        try {
            ActivityController<MainActivity> c = MainScreen.start();
            MainActivity a = c.get();
            LatLng from = a.mMap.getCameraPosition().target;
            Dialog d = places(a);
            d.findViewById(R.id.modeWalking).performClick();
            d.findViewById(R.id.trackSaveCheckBox).performClick();
            type(d, "Soest", R.id.buttonRoute);

            Intent chooser = null;
            // Waits up to 200 rounds of 20 ms for the document chooser, draining other
            // started-for-result intents.
            for (int i = 0; i < 200 && chooser == null; i++) {
                MainScreen.idle();
                for (ShadowActivity.IntentForResult n; chooser == null
                        && (n = shadowOf(a).getNextStartedActivityForResult()) != null; )
                    if (Intent.ACTION_CREATE_DOCUMENT.equals(n.intent.getAction()))
                        chooser = n.intent;
                Thread.sleep(20);
            }
            assertNotNull("document chooser", chooser);
            // The suggested file name joins the typed place and the travel mode.
            assertEquals("Soest_walking.gpx", chooser.getStringExtra(Intent.EXTRA_TITLE));

            assertEquals(1, a.polyOverlay.size());
            List<LatLng> line = a.polyOverlay.get(0).getPoints();
            // The stub route is one straight step from the map centre to the place, so the line
            // has two points and there is one step marker.
            assertEquals(2, line.size());
            assertEquals(from.latitude, line.get(0).latitude, 1e-5);
            assertEquals(from.longitude, line.get(0).longitude, 1e-5);
            assertEquals(51.5711, line.get(1).latitude, 1e-5);
            assertEquals(8.1057, line.get(1).longitude, 1e-5);
            assertEquals(1, a.markerOverlay.size());
            String step = a.markerOverlay.get(0).getTitle();
            assertEquals("Head to 51.5711,8.1057", step);
            LatLngBounds seen = a.mMap.getProjection().getVisibleRegion().latLngBounds;
            // After routing, the camera shows both ends of the route.
            assertTrue(seen.contains(from) && seen.contains(line.get(1)));

            Uri doc = Uri.parse("content://documents/route.gpx");
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            shadowOf(a.getContentResolver()).registerOutputStream(doc, written);
            // The chosen document comes back as the chooser's result; pause and resume make the
            // activity handle it, and idle runs the write.
            shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(doc));
            c.pause().resume();
            MainScreen.idle();
            String gpx = written.toString("UTF-8");
            assertTrue(gpx, gpx.contains("<trkpt lat=\"51.5711\" lon=\"8.1057\" />"));
            assertTrue(gpx, gpx.contains("<name>" + step + "</name>"));

            // the step starts at the centre = the position: the announcements speak it
            String spoken = null;
            // Polls for up to 150 rounds of 20 ms until the text-to-speech engine has spoken the
            // step.
            for (int i = 0; i < 150 && !step.equals(spoken); i++) {
                MainScreen.idle();
                spoken = shadowOf(a.tts).getLastSpokenText();
                Thread.sleep(20);
            }
            assertEquals(step, spoken);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedLookupsEmptyAndUnknownPlacesAndNoAnswerAreReported() throws Exception {
        PlaceBook.here = null;
        MainActivity a = MainScreen.start().get();
        Dialog d = places(a);
        // With the reverse lookup failing, the address stays empty and the no_network toast is
        // shown.
        assertEquals("", ((TextView) d.findViewById(R.id.addressTextView)).getText().toString());
        assertEquals(a.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());

        // The empty query is reported before any lookup; each lookup below needs a new dialog from
        // places.
        type(d, "", R.id.buttonGoto);
        assertEquals(a.getString(R.string.id_isempty), ShadowToast.getTextOfLatestToast());
        type(places(a), "Atlantis", R.id.buttonGoto);
        assertEquals(a.getString(R.string.id_notfound), ShadowToast.getTextOfLatestToast());
        type(places(a), "Atlantis", R.id.buttonRoute);
        assertEquals(a.getString(R.string.id_notfound), ShadowToast.getTextOfLatestToast());

        // no directions service listening: no answer
        type(places(a), "Soest", R.id.buttonRoute);
        String notFound = a.getString(R.string.not_found);
        // Polls for up to 250 rounds of 20 ms, since the failed request finishes off the main
        // thread.
        for (int i = 0; i < 250 && !notFound.equals(ShadowToast.getTextOfLatestToast()); i++) {
            MainScreen.idle();
            Thread.sleep(20);
        }
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
        // A failed route draws no line and no markers.
        assertTrue(a.polyOverlay.isEmpty() && a.markerOverlay.isEmpty());
    }

    @Test
    public void theQueryFieldTakesSpeechFromOneRecognizerAtATimeWhichTheDialogReleases() {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "host.speech";
        service.serviceInfo.name = "host.speech.Recognizer";
        // Registering a recognition service lets the app find a speech recognizer on the host.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        MainActivity a = MainScreen.start().get();
        Dialog d = places(a);
        EditText query = d.findViewById(R.id.routeView);
        query.performClick();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        query.performClick();
        // A second tap on the field destroys the recognizer from the first tap before it starts a
        // new one.
        assertTrue("the first tap's listening ends", shadowOf(first).isDestroyed());
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("Soest")));
        // Results from the latest recognizer replace the field's text.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        assertEquals("Soest", query.getText().toString());

        ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        MainScreen.idle();
        // Closing the dialog with its positive button destroys the latest recognizer.
        assertTrue("released with the dialog", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    private static Dialog places(MainActivity a) {
        a.findViewById(R.id.ic_menu_myplaces).performClick();
        MainScreen.idle();
        // Found by the tag the dialog fragment is shown under; the prefetch dialog in MapJobsTest
        // is looked up with the same tag.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("Location Marker Info Window");
        assertTrue(f.getDialog().isShowing());
        return f.getDialog();
    }

    private static void type(Dialog d, String place, int button) {
        ((EditText) d.findViewById(R.id.routeView)).setText(place);
        d.findViewById(button).performClick();
        MainScreen.idle();
    }
}
