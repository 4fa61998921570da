package at.teltetia.android.ui.activity;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.server.RequestUtils;
import at.teltetia.android.ui.base.BaseActivity;
import at.teltetia.android.ui.dialog.GrandLocationServicesAccessDialog;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;

/**
 * Finds the user's position and, on send, returns it to the chat with RESULT_OK: extra
 * "positionExtra" is a Bundle with the LatLng "userPosition" and the map preview url
 * "locationPreview". With location services off, it asks the user to switch them on.
 */
public class ShareUserLocationActivity extends BaseActivity implements OnDialogDismissListener {

    private LocationManager mLocationManager;
    private ImageView mPreviewImageView;
    private Button mSendButton;

    private LatLng mPosition;
    private String mPreviewUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_user_location);
        setupHomeButton();

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mPreviewImageView = (ImageView) findViewById(R.id.share_location_preview_image);
        mSendButton = (Button) findViewById(R.id.share_location_send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPosition();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the way back from the location settings.
        locateUser();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationManager.removeUpdates(mLocationListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
        finish();
    }

    @Override
    protected void onServiceBound() {
        // nothing to do here
    }

    @Override
    protected void handlePermissionResult(int requestCode, int result) {
        // the chat asks for the location permission before opening this screen
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
        if (!isConnected) {
            Toast.makeText(this, R.string.no_internet_connection_warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the last known position of GPS, else of the network; without one it waits for the
     * first fix of an enabled provider.
     */
    private void locateUser() {
        boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gpsEnabled && !networkEnabled) {
            if (getSupportFragmentManager().findFragmentByTag(GrandLocationServicesAccessDialog.DIALOG_TAG) == null) {
                new GrandLocationServicesAccessDialog().show(getSupportFragmentManager(), GrandLocationServicesAccessDialog.DIALOG_TAG);
            }
            return;
        }

        try {
            Location location = null;
            if (gpsEnabled) {
                location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null && networkEnabled) {
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (location != null) {
                showPosition(location);
            } else {
                mLocationManager.requestLocationUpdates(gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                        0, 0, mLocationListener);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_denied_location_permision, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The preview is the same static map the chat builds for location messages.
     */
    private void showPosition(Location location) {
        mPosition = new LatLng(location.getLatitude(), location.getLongitude());
        mPreviewUri = RequestUtils.host("http://maps.googleapis.com") + "/maps/api/staticmap?zoom=16&size=300x300&markers=color:red|"
                + mPosition.latitude + "," + mPosition.longitude;
        Glide.with(this).load(mPreviewUri).error(R.drawable.msg_location).into(mPreviewImageView);
        mSendButton.setEnabled(true);
    }

    private void sendPosition() {
        Bundle position = new Bundle();
        position.putParcelable("userPosition", mPosition);
        position.putString("locationPreview", mPreviewUri);

        Intent data = new Intent();
        data.putExtra(ChatActivity.USER_LOCATION_EXTRA, position);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Only the first fix is used. The other callbacks are abstract on older platforms.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLocationManager.removeUpdates(this);
            showPosition(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
}
