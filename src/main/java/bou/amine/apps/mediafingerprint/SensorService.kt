/*
 * Turns fingerprint-sensor swipes into media-control key presses while this accessibility service
 * is connected. When the system connects the service on API 26 or later, onServiceConnected gets
 * the fingerprint gesture controller, reports whether detection is available and registers a
 * callback. Each recognised swipe becomes a press-and-release pair of media key events, sent as
 * ACTION_MEDIA_BUTTON broadcasts. onUnbind removes that callback under the same version check, so
 * the two lateinit fields are only read on versions where they were assigned. The other overrides
 * only log.
 */
package bou.amine.apps.mediafingerprint

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.FingerprintGestureController
import android.content.Intent
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast

class SensorService : AccessibilityService() {
    val tag: String = "javaClass"
    /**
     * Assigned only in onServiceConnected and only on API 26 or later; reading it before then
     * throws UninitializedPropertyAccessException, and the same holds for callback below.
     */
    private lateinit var gestureController: FingerprintGestureController
    private lateinit var callback : FingerprintGestureController.FingerprintGestureCallback

    override fun onInterrupt() {
        Log.d(tag, "onInterrupt" )
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        Log.d(tag, "onAccessibilityEvent" )
    }

    override fun onKeyEvent(event: KeyEvent?): Boolean {
        Log.d(tag, "onKeyEvent ${event?.keyCode}" )
        // Returning the base result, which is false, leaves the key event unconsumed so it still
        // reaches other handlers.
        return super.onKeyEvent(event)
    }

    override fun onGesture(gestureId: Int): Boolean {
        Log.d(tag, "onGesture $gestureId" )
        return super.onGesture(gestureId)
    }

    override fun onDestroy() {
        Log.d(tag, "onDestroy" )
        super.onDestroy()
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.d(tag, "onServiceConnected" )
        // Fingerprint gestures exist only from Android O (API 26); on older versions nothing is
        // registered and both lateinit fields stay unset.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            gestureController = fingerprintGestureController
            // Availability can be false at connect time; later changes arrive through
            // onGestureDetectionAvailabilityChanged on the callback below.
            Toast.makeText(applicationContext, "Is available: ${gestureController.isGestureDetectionAvailable}", Toast.LENGTH_LONG).show()
            Log.e(tag, "Is available: ${gestureController.isGestureDetectionAvailable}" )

            callback = object : FingerprintGestureController.FingerprintGestureCallback() {
                override fun onGestureDetectionAvailabilityChanged(available: Boolean) {
                    super.onGestureDetectionAvailabilityChanged(available)
                    Toast.makeText(applicationContext, "Gesture available change to: $available", Toast.LENGTH_SHORT).show()
                    Log.d(tag, "onGestureDetectionAvailabilityChanged $available" )
                }

                override fun onGestureDetected(gesture: Int) {
                    super.onGestureDetected(gesture)
                    // One timestamp serves as both down time and event time for both events of a
                    // pair, so the release reads as the end of the same press.
                    val eventtime = SystemClock.uptimeMillis()
                    Toast.makeText(applicationContext,"Gesture: ${gesture}", Toast.LENGTH_SHORT).show()

                    // Each branch sends ACTION_DOWN and then ACTION_UP with one key code, so the
                    // press is completed and no key is left held down. Mapping: right goes to
                    // next, left to previous, up to pause and down to play. Any other gesture
                    // value only shows the toast and writes the log.
                    if (gesture == FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_RIGHT){
                        var downEvent = KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0)
                        var intent = Intent(Intent.ACTION_MEDIA_BUTTON, null)
                        intent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent)
                        // A null permission means receivers need no permission to get this
                        // broadcast; being ordered, it is delivered to receivers one at a time in
                        // priority order.
                        sendOrderedBroadcast(intent, null)
                        downEvent = KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0)
                        intent = Intent(Intent.ACTION_MEDIA_BUTTON, null)
                        intent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent)
                        sendOrderedBroadcast(intent, null)
                    }

                    if (gesture == FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_LEFT){
                        var downEvent = KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0)
                        var intent = Intent(Intent.ACTION_MEDIA_BUTTON, null)
                        intent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent)
                        sendOrderedBroadcast(intent, null)
                        downEvent = KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0)
                        intent = Intent(Intent.ACTION_MEDIA_BUTTON, null)
                        intent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent)
                        sendOrderedBroadcast(intent, null)
                    }

                    if (gesture == FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_UP){
                        var downEvent = KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0)
                        var intent = Intent(Intent.ACTION_MEDIA_BUTTON, null)
                        intent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent)
                        sendOrderedBroadcast(intent, null)
                        downEvent = KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0)
                        intent = Intent(Intent.ACTION_MEDIA_BUTTON, null)
                        intent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent)
                        sendOrderedBroadcast(intent, null)
                    }

                    if (gesture == FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN){
                        var downEvent = KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0)
                        var intent = Intent(Intent.ACTION_MEDIA_BUTTON, null)
                        intent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent)
                        sendOrderedBroadcast(intent, null)
                        downEvent = KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0)
                        intent = Intent(Intent.ACTION_MEDIA_BUTTON, null)
                        intent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent)
                        sendOrderedBroadcast(intent, null)
                    }
                    Log.d(tag, "onGestureDetected $gesture" )
                }
            }
            // The no-argument Handler binds to the looper of the calling thread, here the
            // service's main thread, so both callbacks and their toasts run there.
            gestureController.registerFingerprintGestureCallback(callback, Handler())
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d(tag, "onUnbind " )
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Uses the same version check as the registration, so callback is only unregistered on
            // versions where onServiceConnected could have created it.
            gestureController.unregisterFingerprintGestureCallback(callback)
        }
        return super.onUnbind(intent)
    }

}
