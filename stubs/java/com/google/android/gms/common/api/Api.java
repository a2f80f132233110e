// Stand-in for Google Play services location (needs the Play services host): names an API a client connects to.
package com.google.android.gms.common.api;

public final class Api {
}
