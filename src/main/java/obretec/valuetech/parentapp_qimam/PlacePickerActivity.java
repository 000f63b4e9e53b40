/*
 * Lets the user choose a point on a map and saves it as a "lat,lng" string through PrefManager.
 * Once the map is ready and fine location permission is held, a Google API client connects and
 * centres the camera on the last known location. Each time the camera comes to rest, its centre is
 * stored in mPosition, and the button saves that point and closes the activity. Nothing on the map
 * is enabled without fine location permission, yet Save still works.
 */
package obretec.valuetech.parentapp_qimam;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;

public class PlacePickerActivity extends FragmentActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener {

    private GoogleMap mMap;
    GoogleApiClient mGoogleApiClient;
    /**
     * Null until the camera first comes to rest after permission was granted.
     */
    LatLng mPosition;
    Location mLastLocation;
    Marker mCurrLocationMarker;
    TextView lblCurrentLocation;
    Button btnSetLocation;
    /**
     * Set from the device's last known location; Save takes the map's centre (mPosition) once the
     * camera has settled, or 0,0 if neither is known.
     */
    double lat, lng;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_picker);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // mMap stays null until onMapReady runs.
        mapFragment.getMapAsync(this);
        btnSetLocation = findViewById(R.id.btnSelectLocationInPlacePicker);
        context = getApplicationContext();
        btnSetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefManager prefManager = new PrefManager(context);
                if (mPosition != null) {
                    lat = mPosition.latitude;
                    lng = mPosition.longitude;
                }
                // The saved string joins the doubles with a comma, so 12.5 and -3.25 give
                // "12.5,-3.25".
                prefManager.saveCurrentLocation(lat + "," + lng);
                // Finishing returns control to the screen that opened this activity.
                finish();
            }
        });
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            //Location Permission already granted
            buildGoogleApiClient();
            // The blue-dot layer is enabled only on this branch, where fine location permission is
            // already granted.
            mMap.setMyLocationEnabled(true);
            mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int i) {
                }
            });
            // The map's camera callbacks are these anonymous listeners, not the activity's own
            // empty overrides below.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if (mMap != null) {
                        // Clearing removes every marker or shape on the map each time the camera
                        // stops.
                        mMap.clear();
                    }
                    // This is the point under the screen centre. It also fires after the animation
                    // in onConnected, so the device location becomes the default choice.
                    mPosition = mMap.getCameraPosition().target;
                    Log.e("centerLat", String.valueOf(mPosition));
                }
            });
        }
    }

    /**
     * Called only from onMapReady, so onConnected can rely on mMap being set.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Either fine or coarse permission passes this check. getLastLocation returns null when no
        // fix is cached, and the camera then stays where it is.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                if (mCurrLocationMarker != null) {
                    mCurrLocationMarker.remove();
                }
                lat = mLastLocation.getLatitude();
                lng = mLastLocation.getLongitude();
                LatLng latLng = new LatLng(lat, lng);
                // The instant move is followed by an animation to zoom 17 with a 30-degree tilt on
                // the same point.
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)      // Sets the center of the map to location user
                        .zoom(17)                   // Sets the zoom
                        .tilt(30)                // Sets the tilt of the camera to 30 degrees
                        .build();                   // Creates a CameraPosition from the builder
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Suspension and failure are ignored, so the camera is never moved and only a manual pan sets
     * the location.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * These LocationListener methods have no body, and no updates are requested here.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * The activity's own camera callbacks have no body. The map uses the anonymous listeners set
     * in onMapReady.
     */
    @Override
    public void onCameraMoveStarted(int i) {

    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraIdle() {

    }

}
