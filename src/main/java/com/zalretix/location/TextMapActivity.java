/*
 * Shows a map and, once it is ready, listens to one fixed Realtime Database path, child "2961"
 * then "live" then "3393". Each value change with "lat" and "long" entries adds a marker at that
 * position. The listener is kept in a field so that onDestroy can detach it.
 */
package com.zalretix.location;

import com.zalretix.digitalclipboard.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class TextMapActivity extends BaseActivity implements OnMapReadyCallback{

    GoogleMap googleMap;
    private DatabaseReference liveRef;
    private ValueEventListener liveListener;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_map;
    }

    @Override
    protected void initViews() {
        final SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.googleMap);
        // Calls onMapReady on this activity once the map in the fragment with id googleMap is
        // available.
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        TextMapActivity.this.googleMap = googleMap;
        String id = "2961";
        liveRef = FirebaseDatabase.getInstance("https://YOUR-PROJECT-ID.firebaseio.com/").getReference()
                .child(id).child("live").child("3393");
        // The listener is assigned inside the call so that onDestroy can remove the same instance.
        liveRef.addValueEventListener(liveListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                System.out.println(dataSnapshot.getValue());
                // The value is expected to be a map. Missing keys or non-numeric values throw
                // inside the try, are printed, and no marker is added.
                Map user = (HashMap) dataSnapshot.getValue();

                try {
                    MarkerOptions updatedTrack =
                            new MarkerOptions().position(new LatLng(
                                    Double.valueOf(user.get("lat").toString()),
                                    Double.valueOf(user.get("long").toString()
                                    )));
                    updatedTrack.visible(true);
                    // Each change adds another marker; earlier markers stay on the map.
                    TextMapActivity.this.googleMap.addMarker(updatedTrack);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        // onMapReady may not have run before the activity is destroyed, in which case there is
        // nothing to remove.
        if (liveRef != null && liveListener != null) {
            liveRef.removeEventListener(liveListener);
        }
        super.onDestroy();
    }


}
