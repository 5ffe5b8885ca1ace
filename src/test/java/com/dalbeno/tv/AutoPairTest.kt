/*
 * Tests automatic pairing: the app restarts as a TV while a peer main screen runs, stays unpaired
 * while its own queue plays, follows the peer once the queue is empty, and stops following after
 * the peer is shut down.
 */
package com.dalbeno.tv

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(PaxRunner::class)
class AutoPairTest {
    @Test fun idleTvPairsWithATouchScreenAndLeavesWhenItIsSilent() {
        MainScreen.start()
        val app = RuntimeEnvironment.getApplication() as KaraokeApp
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // This song is queued before the restart, so the TV comes up busy.
        Queue.yt("kTdNm4Ow1aA")
        app.onCreate()   // the app starts again, now as a TV
        Thread.sleep(12_000)   // the first pairing step (after 4 s) finds a song playing
        assertFalse(Follow.active)
        Queue.clear()
        waitUntil(40_000) { Follow.active }
        assertEquals(Net.PEER, Follow.host)
        MainScreen.stop()
        // Dropping the follow can take much longer than joining, hence 90 s here against 40 s
        // above.
        waitUntil(90_000) { !Follow.active }
        assertFalse(Follow.active)
    }
}
