/*
 * Reports to JavaScript whether any network the system currently knows about is a VPN.
 * checkVpnStatus scans every network from ConnectivityManager and resolves its promise with a
 * boolean, rejecting only if an exception escapes.
 */
package com.lorvelix.utils.checkVpnStatus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CheckVpnStatusModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public CheckVpnStatusModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "CheckVpnStatusModule";
    }


    @ReactMethod
    public void checkVpnStatus(Promise promise) {
        try{
            ConnectivityManager cm = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = cm.getAllNetworks();
            boolean vpnDetected = false;

            for (Network network : networks) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                // A network counts as VPN if it carries the VPN transport or lacks the NOT_VPN
                // capability; networks whose capabilities come back null are skipped.
                if (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))) {
                    vpnDetected = true;
                    break;
                }
            }

            // With no networks at all the loop does nothing and false is resolved.
            promise.resolve(vpnDetected);
        }catch(Exception e){
            promise.reject("something went wrong", e);
        }
    }

}
