package com.zalretix.location;

import com.zalretix.digitalclipboard.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import r6.c_2;
import r6.e_2;

import t6.f_2;

public class TextMapActivity extends BaseActivity implements e_2{

    c_2 googleMap;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_map;
    }

    @Override
    protected void initViews() {
        final SupportMapFragment mapFragment = (SupportMapFragment)b1().W(R.id.googleMap);
        mapFragment.J2(this);

    }

    @Override
    public void Z(c_2 googleMap) {
        TextMapActivity.this.googleMap = googleMap;
        String id = "2961";
        FirebaseDatabase.getInstance("https://YOUR-PROJECT-ID.firebaseio.com/").d()
                .e(id).e("live").e("3393").b(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                System.out.println(dataSnapshot.c());
                Map user = (HashMap) dataSnapshot.c();

                try {
                    f_2 updatedTrack =
                            new f_2().E(new LatLng(
                                    Double.valueOf(user.get("lat").toString()),
                                    Double.valueOf(user.get("long").toString()
                                    )));
                    updatedTrack.c(true);
                    TextMapActivity.this.googleMap.a(updatedTrack);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }


}
