/*
 * Exercises the transport screens reached from MainMenu's tiles: driver profile, driver rating per
 * bus, transport requests with an area and a picked home point, the bus and home on the map with
 * the route stops, and the child's home location. The helpers read views, select spinner items and
 * then drain the main looper, wait for a map to be ready, grant a GPS fix at 24.7, 46.7 before
 * login, and drive the place picker. Each test changes the server's rows, acts on the screens, and
 * then checks the rows the server recorded and what the views show.
 */
package obretec.valuetech.parentapp_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;


/** Transport: driver profile, driver rating, transport request, bus on the map and home location. */
public class TransportTest extends AppTestBase {

    static String text(Fragment f, int id) {
        return text(f.getView(), id);
    }

    /**
     * A spinner reports its selection through a message posted to the main looper, so the looper
     * is idled to run the listener before the caller reads any views.
     */
    static void select(View root, int id, int position) {
        ((Spinner) root.findViewById(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getMapAsync answers through a callback. A one-element array carries the map out of the
     * lambda, since the lambda can only write into an effectively final reference, and the wait
     * ends once the callback has run.
     */
    static GoogleMap mapOf(FragmentActivity activity, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** Opens the place picker the activity started, waits for the device's fix, pans to the point and saves. */
    static void pickPlace(Activity from, double lat, double lng) {
        // The picker intent is also recorded among the plain started activities. It is removed
        // from there only when it is that same intent, so any other started activity stays queued
        // for the caller.
        Intent picker = shadowOf(from).getNextStartedActivityForResult().intent;
        Intent started = shadowOf(from).peekNextStartedActivity();
        if (started != null && started.filterEquals(picker))
            shadowOf(from).getNextStartedActivity();
        PlacePickerActivity place = follow(picker);
        GoogleMap map = mapOf(place, R.id.map);
        // 24.7 is the latitude of the fix that loginWithLocation sets. The camera is moved only
        // after the picker has centred on that fix.
        waitFor(() -> map.getCameraPosition().target.latitude == 24.7);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        click(place, R.id.btnSelectLocationInPlacePicker);
        assertTrue(place.isFinishing());
        // The caller only gets RESULT_CANCELED with no data, so the tests check the picked point
        // in the caller's views afterwards.
        shadowOf(from).receiveResult(picker, Activity.RESULT_CANCELED, null); // the picker sets no result
    }

    static MainMenu loginWithLocation() {
        // Fine location is granted and a GPS last-known fix is stamped with the current time. Both
        // are in place before login, so any screen opened later finds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(24.7);
        fix.setLongitude(46.7);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return loginAsFather();
    }

    @Test
    public void driverProfileOfTheChildOnABus() {
        MainMenu main = loginAsFather();
        DriverProfileFragment f = open(main, R.string.driver_profile, DriverProfileFragment.class);
        Spinner children = f.getView().findViewById(R.id.spnChildNameInDriverProfile);
        // The expected string joins the six labels in order: bus name, bus number, driver name,
        // driver mobile, transport contact name and transport mobile.
        assertEquals(2, children.getCount()); // the prompt and Adam, the one child in transport's department
        select(f.getView(), R.id.spnChildNameInDriverProfile, 1);
        waitFor(() -> f.getView().findViewById(R.id.llInDriverProfile).getVisibility() == View.VISIBLE);
        assertEquals("Bus 3|RUH 4821|Hassan Ali|0500000201|Nadia Karim|0500000301",
                String.join("|", text(f, R.id.lblBusNameInDriverProfile), text(f, R.id.lblBusNumberInDriverProfile),
                        text(f, R.id.lblDriverNameInDriverProfile), text(f, R.id.lblDriverMobileInDriverProfile),
                        text(f, R.id.lblTransportNameInDriverProfile), text(f, R.id.lblTransportMobileInDriverProfile)));
        android.widget.ImageView photo = f.getView().findViewById(R.id.imgDriverImageInDriverProfile);
        waitFor(() -> { // Picasso hands its loads back in batches 200 ms apart on the looper clock
            // Each check moves the looper clock on by 250 ms, more than one 200 ms batch, until
            // the image view holds Picasso's drawable.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            return photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
    }

    static RatingBar bar(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    static DriverRatingFragment openRating(MainMenu main) {
        DriverRatingFragment f = open(main, R.string.rate_driver, DriverRatingFragment.class);
        Spinner buses = f.getView().findViewById(R.id.spnChildNameInDriverRating);
        // Two entries mean the prompt plus the one bus, so this count shows that the bus list has
        // loaded.
        waitFor(() -> buses.getCount() == 2);
        assertEquals("Bus 3", buses.getItemAtPosition(1));
        select(f.getView(), R.id.spnChildNameInDriverRating, 1);
        waitFor(() -> f.getView().findViewById(R.id.llRatingDetailsInDriverRating).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the spinner's second report, after its layout,
        settle(); // loads the details again: that load must land before the bars are set, or it resets them
        assertEquals("Hassan Ali|RUH 4821", text(f, R.id.lblDriverNameInRating) + "|" + text(f, R.id.lblBusNumberInRating));
        return f;
    }

    @Test
    public void driverRatedAndTheRatingKept() {
        MainMenu main = loginAsFather();
        DriverRatingFragment f = openRating(main);
        // Another parent's review stands until then.
        assertEquals("3.0 5.0 4.0", bar(f, R.id.rbSpeepInRating).getRating() + " " + bar(f, R.id.rbTimeInRating).getRating()
                + " " + bar(f, R.id.rbRashDrivingInRating).getRating());
        bar(f, R.id.rbSpeepInRating).setRating(5);
        bar(f, R.id.rbTimeInRating).setRating(4);
        bar(f, R.id.rbRashDrivingInRating).setRating(2);
        click(main, R.id.btnSubmitInRating);
        waitFor(() -> shown(main) instanceof HomeFragment);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // Index 1 is the new review, after the one already in the fixture. Its fields are read as
        // driver, parent, speed, rash driving, time, so the bars set to 5, 4, 2 read back as 5.0
        // 2.0 4.0.
        Map<String, Object> review = server.rows("driver_reviews").get(1);
        assertEquals("7 1 5.0 2.0 4.0", String.join(" ", (String) review.get("driver_id"), (String) review.get("parent_id"),
                (String) review.get("speed"), (String) review.get("rash_driving"), (String) review.get("time_maintain")));

        f = openRating(main);
        // On reopening, the bars show the averages of both reviews: speed (3+5)/2 = 4.0, time
        // (5+4)/2 = 4.5, rash driving (4+2)/2 = 3.0.
        assertEquals("4.0 4.5 3.0", bar(f, R.id.rbSpeepInRating).getRating() + " " + bar(f, R.id.rbTimeInRating).getRating()
                + " " + bar(f, R.id.rbRashDrivingInRating).getRating());
    }

    @Test
    public void noBusAndNoNetworkAreNotShownAsAnswers() {
        MainMenu main = loginAsFather();
        DriverRatingFragment rating = openRating(main);
        bar(rating, R.id.rbSpeepInRating).setRating(1);
        // The submit gets no answer, so there is no success toast, the rating screen stays, and
        // only the fixture's one review exists.
        unreachable(() -> {
            click(main, R.id.btnSubmitInRating);
            settle();
        });
        assertFalse("Success".equals(ShadowToast.getTextOfLatestToast())); // not for a rating the server never got
        assertTrue(shown(main) instanceof DriverRatingFragment);
        assertEquals(1, server.rows("driver_reviews").size());

        click(main, R.id.imgBackInMainMenu);
        waitFor(() -> shown(main) instanceof HomeFragment && shown(main).isResumed());
        // Removing the route stops of student 1001 leaves that child on no bus, so the profile
        // shows the no-records view and hides the details.
        server.rows("route_stops").removeIf(r -> "1001".equals(r.get("student_id")));
        DriverProfileFragment f = open(main, R.string.driver_profile, DriverProfileFragment.class);
        select(f.getView(), R.id.spnChildNameInDriverProfile, 1);
        waitFor(() -> f.getView().findViewById(R.id.llNoRecordsInDriverProfile).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, f.getView().findViewById(R.id.llInDriverProfile).getVisibility());
    }

    @Test
    public void driverLookupsThatFailAfterALoadShowNoEarlierAnswer() {
        // Giving the second student to parent 1 as well makes the child spinner hold the prompt
        // and two children.
        server.rows("students").get(1).put("belongs_to", "1,2"); // Maya too, who rides no bus
        MainMenu main = loginAsFather();
        DriverProfileFragment f = open(main, R.string.driver_profile, DriverProfileFragment.class);
        select(f.getView(), R.id.spnChildNameInDriverProfile, 1); // Adam
        waitFor(() -> f.getView().findViewById(R.id.llInDriverProfile).getVisibility() == View.VISIBLE);
        // Details for the first child were shown before. A lookup that gets no answer for the next
        // child must switch to no records and hide the details, not leave the earlier answer on
        // screen.
        unreachable(() -> {
            select(f.getView(), R.id.spnChildNameInDriverProfile, 2); // Maya, and no answer
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            settle();
            assertEquals(View.VISIBLE, f.getView().findViewById(R.id.llNoRecordsInDriverProfile).getVisibility());
            assertEquals(View.GONE, f.getView().findViewById(R.id.llDriverDetailsInDriverProfile).getVisibility());
        });

        backHome(main);
        // the buses load, then the driver's details get no answer
        DriverRatingFragment r = open(main, R.string.rate_driver, DriverRatingFragment.class);
        waitFor(() -> ((Spinner) r.getView().findViewById(R.id.spnChildNameInDriverRating)).getCount() == 2);
        // With no answer for the driver's details, the rating view stays hidden even though the
        // bus list has loaded.
        unreachable(() -> {
            select(r.getView(), R.id.spnChildNameInDriverRating, 1);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            settle();
            assertEquals(View.GONE, r.getView().findViewById(R.id.llInDirverRating).getVisibility());
        });
    }

    @Test
    public void transportRequestRaisedWithAreaAndHomePoint() {
        MainMenu main = loginWithLocation();
        TransportRequest f = open(main, R.string.transport_request, TransportRequest.class);
        View v = f.getView();
        select(v, R.id.spnSelectRequestInTransportRequest, 1); // new
        select(v, R.id.spnChildInTransportRequest, 1); // Adam
        settle();
        // Three entries: the prompt and the two areas listed for the child's branch.
        assertEquals(3, ((Spinner) v.findViewById(R.id.spnAreaInTransportRequest)).getCount());
        select(v, R.id.spnAreaInTransportRequest, 2); // Al Malqa
        click(main, R.id.btnGetLocationTransportRequest);
        pickPlace(main, 24.7251, 46.6402);
        // The picked point fills the coordinates field as 'lat,lng'.
        assertEquals("24.7251,46.6402", text(f, R.id.edtCoordinatesInTransportRequest));
        select(v, R.id.spnJourneyInTransportRequest, 1); // one way
        select(v, R.id.spnTripInTransportRequest, 1); // pickup
        // Switching to both ways after the trip was chosen, then back to one way, must still send
        // journey 1 and trip 1.
        select(v, R.id.spnJourneyInTransportRequest, 2); // both ways, then back to one way
        select(v, R.id.spnJourneyInTransportRequest, 1);
        click(main, R.id.btnSubmitInTransportRequest);
        waitFor(() -> shown(main) instanceof HomeFragment);
        assertEquals("Request raised", ShadowToast.getTextOfLatestToast());
        Map<String, Object> r = server.rows("transport_requests").get(1);
        // Fields in order: user 1001, request 1 for new, area 6 for the second area entry, journey
        // 1, trip 1, then latitude and longitude.
        assertEquals("1001 1 6 1 1 24.7251 46.6402", String.join(" ", (String) r.get("user_id"), (String) r.get("request_for"),
                (String) r.get("area_id"), (String) r.get("journey_type"), (String) r.get("trip_type"),
                (String) r.get("latitude"), (String) r.get("longitude")));
    }

    @Test
    public void areasOfTheLastChildAreNotOfferedForABranchWithNone() {
        MainMenu main = loginAsFather();
        TransportRequest f = open(main, R.string.transport_request, TransportRequest.class);
        View v = f.getView();
        select(v, R.id.spnSelectRequestInTransportRequest, 1); // new
        select(v, R.id.spnChildInTransportRequest, 1); // Adam
        settle();
        Spinner areas = v.findViewById(R.id.spnAreaInTransportRequest);
        assertEquals(3, areas.getCount());
        // The areas are cleared before the next child is chosen. A single entry, the prompt alone,
        // shows the list was reloaded rather than kept from the first child.
        server.rows("areas").clear(); // the branch now lists no areas
        select(v, R.id.spnChildInTransportRequest, 2); // Maya
        settle();
        assertEquals(1, areas.getCount()); // only the prompt
    }

    /** The colour of the spinner's shown prompt, which must read as given. */
    static int refused(View v, int spinner, String prompt) {
        // getSelectedView is the view the spinner draws for its selected item, here the prompt.
        // Its text colour is what a refusal changes.
        TextView shown = (TextView) ((Spinner) v.findViewById(spinner)).getSelectedView();
        assertEquals(prompt, shown.getText().toString());
        return shown.getCurrentTextColor();
    }

    @Test
    public void transportRequestRefusesMissingChoicesAndARepeat() {
        MainMenu main = loginWithLocation();
        TransportRequest f = open(main, R.string.transport_request, TransportRequest.class);
        View v = f.getView();
        // Submit stays disabled until a journey is chosen.
        assertFalse(v.findViewById(R.id.btnSubmitInTransportRequest).isEnabled()); // no journey yet
        select(v, R.id.spnJourneyInTransportRequest, 2); // both ways
        click(main, R.id.btnSubmitInTransportRequest);
        // Each refused submit marks the first missing choice in red: the request first, then the
        // area.
        assertEquals(Color.RED, refused(v, R.id.spnSelectRequestInTransportRequest, "Select request"));
        select(v, R.id.spnSelectRequestInTransportRequest, 1); // new, with no child and so no areas yet
        click(main, R.id.btnSubmitInTransportRequest);
        assertEquals(Color.RED, refused(v, R.id.spnAreaInTransportRequest, "Select area"));
        select(v, R.id.spnChildInTransportRequest, 2); // Maya, whose request for a place is still open
        settle();
        select(v, R.id.spnAreaInTransportRequest, 1);
        click(main, R.id.btnSubmitInTransportRequest);
        // With all choices made but no point picked, the refusal is an error on the coordinates
        // field.
        assertEquals("Fields empty", ((TextView) v.findViewById(R.id.edtCoordinatesInTransportRequest)).getError().toString());
        click(main, R.id.btnGetLocationTransportRequest);
        pickPlace(main, 24.71, 46.66);

        // A send with no answer ends in the failure alert. The retry reaches the server, which
        // refuses it because this child's request is still open, so only the fixture's request
        // remains.
        unreachable(() -> {
            click(main, R.id.btnSubmitInTransportRequest);
            waitFor(() -> "Failed try again".equals(alertMessage()));
        });
        click(main, R.id.btnSubmitInTransportRequest);
        waitFor(() -> shown(main) instanceof HomeFragment);
        assertEquals("Already request raised", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.rows("transport_requests").size());
    }

    /**
     * The bus screen treats fixes without today's date as the bus not having started, so this
     * rewrites every fix's date to today.
     */
    static void todaysFixes() {
        for (Map<String, Object> fix : server.rows("bus_positions"))
            fix.put("date", LocalDate.now().toString());
    }

    @Test
    public void busAndHomeOnTheMapWithTheRouteStops() {
        todaysFixes();
        MainMenu main = loginAsFather();
        openTile(main, R.string.bus_on_map);
        BusOnMapsActivity bus = follow(nextStarted(main));
        GoogleMap map = mapOf(bus, R.id.busOnMap);
        // The child spinner stays hidden when there is one child on one route.
        assertEquals(View.GONE, bus.findViewById(R.id.spnChildNameInBusOnMap).getVisibility()); // one child, one route
        select(bus.getWindow().getDecorView(), R.id.spnTripTypeInBusOnMap, 1); // pickup
        settle();
        List<Marker> markers = map.getMarkers();
        // Two markers: the latest bus fix first, then the child's home.
        assertEquals(2, markers.size());
        assertEquals(new LatLng(24.7080, 46.6720).toString(), markers.get(0).getPosition().toString()); // the latest fix
        assertEquals(new LatLng(24.7136, 46.6753).toString(), markers.get(1).getPosition().toString()); // Adam's home
        LinearLayout stops = bus.findViewById(R.id.llSideScroll);
        assertEquals(4, stops.getChildCount()); // school, two stops, school
        // The first stop is numbered 1, while the child's home stop shows no number.
        assertEquals("1", ((TextView) stops.getChildAt(1).findViewById(R.id.tv_middle)).getText().toString());
        assertEquals("", ((TextView) stops.getChildAt(2).findViewById(R.id.tv_middle)).getText().toString()); // the home stop
    }

    @Test
    public void busOnMapTellsANotStartedBusAndAnEndedTrip() {
        MainMenu main = loginAsFather();
        openTile(main, R.string.bus_on_map);
        BusOnMapsActivity bus = follow(nextStarted(main));
        GoogleMap map = mapOf(bus, R.id.busOnMap);
        // Without today's fixes, the pickup trip reports the bus not started. With them, the drop
        // trip reports completion and the map shows no markers.
        select(bus.getWindow().getDecorView(), R.id.spnTripTypeInBusOnMap, 1); // no fix today
        settle();
        assertEquals("Bus not start", alertMessage());

        todaysFixes();
        select(bus.getWindow().getDecorView(), R.id.spnTripTypeInBusOnMap, 2); // the drop trip is over
        settle();
        assertEquals("Trip completed successfully", alertMessage());
        assertEquals(0, map.getMarkers().size());
    }

    @Test
    public void busOnMapAsksForTheChildWhenTheMiddleChildRidesAnotherRoute() {
        Map<String, Object> maya = server.rows("students").get(1);
        maya.put("belongs_to", "1,2");
        // The third child is copied from the second and inserted at index 2. The added stops put
        // student 1002 on route 41 and 1003 on route 31, so the child spinner appears with the
        // prompt plus three children.
        Map<String, Object> sami = new java.util.LinkedHashMap<>(maya);
        sami.put("student_id", "1003");
        sami.put("student_code", "STU1003");
        sami.put("name", "Sami Nasser");
        server.rows("students").add(2, sami);
        server.rows("route_stops").add(new java.util.HashMap<>(Map.of("routebus_ass_id", "41", "stop_order", "1", "student_id", "1002", "in_status", "0", "out_status", "0")));
        server.rows("route_stops").add(new java.util.HashMap<>(Map.of("routebus_ass_id", "31", "stop_order", "3", "student_id", "1003", "in_status", "0", "out_status", "0")));
        MainMenu main = loginAsFather();
        openTile(main, R.string.bus_on_map);
        BusOnMapsActivity bus = follow(nextStarted(main));
        // Adam and Sami ride route 31 in the morning, Maya route 41.
        assertEquals(View.VISIBLE, bus.findViewById(R.id.spnChildNameInBusOnMap).getVisibility());
        assertEquals(4, ((Spinner) bus.findViewById(R.id.spnChildNameInBusOnMap)).getCount());
    }

    @Test
    public void homeLocationPickedSentAndKept() {
        MainMenu main = loginWithLocation();
        openTile(main, R.string.home_location);
        UpdateLocationActivity home = follow(nextStarted(main));
        select(home.getWindow().getDecorView(), R.id.spnChildInUpdateLocation, 1); // Maya
        // Choosing the second child shows its stored coordinates before any pick.
        assertEquals("24.7136,46.6753", ((TextView) home.findViewById(R.id.lblCoordinatesInUpdateLocation)).getText().toString());
        click(home, R.id.btnGetLocationInUpdateLocation);
        pickPlace(home, 24.7301, 46.6502);
        click(home, R.id.btnSubmitInUpdateLocation);
        // Submitting returns to home. The server's student row and the local childs row must both
        // hold the picked point, the local one in the latitude and langitude columns.
        openHome(nextStarted(home));
        assertEquals("Updated successfully", ShadowToast.getTextOfLatestToast());
        Map<String, Object> maya = server.rows("students").get(1);
        assertEquals("24.7301,46.6502", maya.get("latitude") + "," + maya.get("longitude"));
        assertEquals(1, count("SELECT * FROM childs WHERE Stu_Id='1002' AND latitude='24.7301' AND langitude='46.6502'"));
    }
}
