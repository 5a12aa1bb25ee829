/*
 * Stand-in for Google Play services 4.x (not served here): receives location fixes.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
