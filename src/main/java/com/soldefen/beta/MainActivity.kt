package com.soldefen.beta

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The app's own plugins are registered before the bridge is created.
        registerPlugin(BackgroundGeofencingPlugin::class.java)
        registerPlugin(RouteTrackingPlugin::class.java)
        registerPlugin(SecureSessionPlugin::class.java)
        registerPlugin(VideoDisplayPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
