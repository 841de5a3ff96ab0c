/*
 * Registers SeekerConnectModule and the button view manager with React Native, creating a new
 * instance of each whenever React asks the package for them.
 */
package com.talletec.seekerconnect.reactnative

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SeekerConnectPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(SeekerConnectModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(SeekerConnectButtonManager())
}
