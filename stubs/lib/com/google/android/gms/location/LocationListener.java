// Stand-in for Google Play services' location LocationListener (host not present): the listener interface only.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
