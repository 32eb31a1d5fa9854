/*
 * Checks app start-up. With no token configured, both sync queues still finish and report the
 * missing token. A network callback fired through the shadowed ConnectivityManager then makes the
 * document queue send to the stub.
 */
package ru.ellalin.tsd

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    @Test fun startDrainsBothQueuesAndSaysTheTokenIsMissing() {
        assertTrue(ctx is App)
        // Both queues are started by the application itself, so the test only waits for both
        // messages to appear.
        until { Sync.lastMessage.isNotEmpty() && TaskSync.lastMessage.isNotEmpty() }
        assertEquals("Не задан токен устройства (Настройки)", Sync.lastMessage)
        assertEquals("Не задан токен устройства (Настройки)", TaskSync.lastMessage)
    }

    @Test fun aNetworkComingUpSendsTheQueue() {
        val s = server()
        val repo = Repo(ctx)
        val id = repo.createDoc(Account.current(ctx), 1)
        repo.addItem(id, "4600000000012")
        // Clears the kick threshold left by the start-up passes, so the callback's kick is not
        // dropped by the 10-second limit.
        resetKicks()
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        until { !Sync.isRunning() && Sync.lastMessage.startsWith("Отправлено") }
        // The single document on the stub holds the one item added before the network came up.
        assertEquals(1, s.docs.values.single().items.size)
    }
}
