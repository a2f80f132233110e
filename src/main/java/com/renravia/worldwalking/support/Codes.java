package com.renravia.worldwalking.support;

/**
 * Fixed settings. The backend and Fitbit addresses point at the backend replacement (stubs/server)
 * on this machine.
 */
public class Codes {

    public static final boolean DEV_MODE = false;

    public static final String SERVER = "http://127.0.0.1:8089/";
    public static final String API_PATH = SERVER + "api/";

    public static final String FITBIT_AUTH_URL = SERVER + "fitbit/authorize?client_id=worldwalking&response_type=code&redirect_uri=worldwalking://fitbit";
    public static final String FITBIT_TOKEN_URL = SERVER + "fitbit/token";
    public static final String FITBIT_CLIENT_ID = "worldwalking";
    public static final String FITBIT_CLIENT_SECRET = "worldwalking-secret";

    /** Footsteps in a metre, the factor ActivityTrack uses too. */
    public static final double METRES_TO_FOOTSTEPS = 1.4581511;
}
