/*
 * Drives the app's accessibility service through AccessibilityHost under Robolectric, then checks
 * the toasts it shows and the media-button broadcasts it sends. Each test builds a fresh host,
 * which binds and connects the service and so shows the availability toast. The sent helper wraps
 * an action and returns only the key events broadcast during it.
 */
package bou.amine.apps.mediafingerprint

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SensorServiceTest {
    /**
     * The shadow application's broadcast list only grows, so dropping its first `before` entries
     * leaves just what the action sent; the `!!` fails the test on a media-button intent without a
     * key event.
     */
    private fun sent(action: () -> Unit): List<KeyEvent> {
        val broadcasts = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        val before = broadcasts.size
        action()
        return broadcasts.drop(before).filter { it.action == Intent.ACTION_MEDIA_BUTTON }
            .map { it.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)!! }
    }

    @Test fun connectShowsAvailability() {
        AccessibilityHost()
        assertEquals("Is available: true", ShadowToast.getTextOfLatestToast())
        AccessibilityHost(sensorPresent = false)
        assertEquals("Is available: false", ShadowToast.getTextOfLatestToast())
    }

    @Test fun swipesSendMediaKeys() {
        val host = AccessibilityHost()
        mapOf(1 to KeyEvent.KEYCODE_MEDIA_NEXT, 2 to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            4 to KeyEvent.KEYCODE_MEDIA_PAUSE, 8 to KeyEvent.KEYCODE_MEDIA_PLAY).forEach { (gesture, key) ->
            val events = sent { host.swipe(gesture) }
            assertEquals(listOf(KeyEvent.ACTION_DOWN to key, KeyEvent.ACTION_UP to key), events.map { it.action to it.keyCode })
            // A press and its release must share one downTime and one eventTime, so their four
            // timestamps collapse to a single distinct value.
            assertEquals(1, events.flatMap { listOf(it.downTime, it.eventTime) }.distinct().size)
            assertEquals("Gesture: $gesture", ShadowToast.getTextOfLatestToast())
        }
        // Gesture 16 has no mapping, so it must broadcast nothing.
        assertEquals(emptyList<KeyEvent>(), sent { host.swipe(16) })
    }

    @Test fun availabilityChangeIsShown() {
        AccessibilityHost().availabilityChanged(false)
        assertEquals("Gesture available change to: false", ShadowToast.getTextOfLatestToast())
    }

    @Test fun unbindStopsSwipes() {
        val host = AccessibilityHost()
        host.unbind()
        assertEquals(emptyList<KeyEvent>(), sent { host.swipe(1) })
    }

    @Test fun keyEventIsLeftUnconsumed() {
        val host = AccessibilityHost()
        host.key(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(false, host.keyEventHandled)
    }
}
