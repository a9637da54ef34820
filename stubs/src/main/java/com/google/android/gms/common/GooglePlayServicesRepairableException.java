// Stand-in for Google Play services (com.google.android.gms), which a device's Play services app provides.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
