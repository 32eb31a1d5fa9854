/*
 * Drives the about screen against the server stub. A published build is offered and downloaded.
 * While installs from this source are not allowed, the user is sent to the system unknown-sources
 * screen. After that the file is handed to the installer as a content URI whose bytes must equal
 * the published ones. A second test covers a server with nothing published and then a stopped
 * server.
 */
package ru.ellalin.tsd

import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest : AppTest() {

    @Test fun aNewerVersionIsDownloadedAndHandedToTheInstaller() {
        // 300 000 bytes patterned by index mod 251, so a truncated or reordered download fails the
        // byte comparison; this length is what the screen reports as "0.3 МБ".
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        server().publish(2, "1.1", "Исправления", apk)
        val a = launch(AboutActivity::class.java)
        assertTrue(a.texts().contains("Версия 1.0 (сборка 1)"))
        a.click("Проверить обновления")
        until { a.texts().contains("Доступна версия 1.1 (0.3 МБ)") }
        assertTrue(a.texts().contains("Что нового:\nИсправления"))

        // установка из этого источника ещё не разрешена: открывается системный экран
        a.click("Скачать и установить")
        // The settings screen is started from background work, so the test waits until an intent
        // appears instead of reading it right away.
        until { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        assertTrue(a.texts().contains("Разрешите установку"))

        // Only after installs are allowed does the next tap start the installer itself.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        a.click("Установить")
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        // The content URI must resolve through the app's own content resolver to exactly the
        // downloaded bytes.
        assertArrayEquals(apk, ctx.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test fun nothingPublishedOrNoServerIsSaid() {
        val s = server()
        val a = launch(AboutActivity::class.java)
        a.click("Проверить обновления")
        until { a.texts().contains("На сервере пока нет опубликованной версии") }
        // Stopping the stub turns the second check into a connection failure instead of an "empty
        // server" answer.
        s.stop()
        a.click("Проверить обновления")
        until { a.texts().contains("Не удалось проверить: нет связи с сервером") }
    }
}
