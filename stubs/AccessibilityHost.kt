// Stand-in for Android's accessibility manager and fingerprint sensor, which Robolectric lacks:
// it binds the enabled service of the app's manifest and hands it swipes and key events.
package bou.amine.apps.mediafingerprint

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import android.view.KeyEvent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

class AccessibilityHost(var sensorPresent: Boolean = true) {
    var keyEventHandled: Boolean? = null
    private val context = RuntimeEnvironment.getApplication()
    private val found = context.packageManager
        .queryIntentServices(Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
        .first { it.serviceInfo.permission == Manifest.permission.BIND_ACCESSIBILITY_SERVICE }
    private val info = AccessibilityServiceInfo(found, context)
    private val intent = Intent(AccessibilityService.SERVICE_INTERFACE).setClassName(context, found.serviceInfo.name)
    @Suppress("UNCHECKED_CAST")
    private val controller = Robolectric.buildService(
        Class.forName(found.serviceInfo.name) as Class<AccessibilityService>, intent).create()
    private val client = IAccessibilityServiceClient.Stub.asInterface(controller.get().onBind(intent))

    private val connection = Proxy.newProxyInstance(IAccessibilityServiceConnection::class.java.classLoader,
        arrayOf(IAccessibilityServiceConnection::class.java)) { _, method, args ->
        when (method.name) {
            "isFingerprintGestureDetectionAvailable" -> sensorPresent &&
                info.capabilities and AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FINGERPRINT_GESTURES != 0 &&
                info.flags and AccessibilityServiceInfo.FLAG_REQUEST_FINGERPRINT_GESTURES != 0
            "setOnKeyEventResult" -> { keyEventHandled = args[0] as Boolean; null }
            else -> if (method.returnType.isPrimitive && method.returnType != Void.TYPE)
                // Every other connection call does nothing here and gives zero, false or null,
                // whereas Android's own connection carries out the request, such as listing
                // windows or dispatching a gesture.
                java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(method.returnType, 1), 0) else null
        }
    } as IAccessibilityServiceConnection

    init { send { client.init(connection, 1, Binder()) } }

    fun swipe(gesture: Int) = send { client.onFingerprintGesture(gesture) }
    fun availabilityChanged(available: Boolean) = send { client.onFingerprintCapturingGesturesChanged(available) }
    fun key(event: KeyEvent) = send { client.onKeyEvent(event, 1) }
    fun unbind() = send { controller.unbind() }

    private fun send(call: () -> Unit) {
        call()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
