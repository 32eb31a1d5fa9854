package ru.ellalin.tsd

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Процесс живёт дольше любой Activity: отсюда следим за сетью и досыпаем очередь при
 * появлении интернета, а также разбираем очередь при каждом старте приложения.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()

        // A registration failure is swallowed so the app still starts; only the startup kicks
        // below then run.
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // This fires each time a default network comes up, retrying both queues.
                override fun onAvailable(network: Network) {
                    Sync.kick(applicationContext)
                    TaskSync.kick(applicationContext)   // задания живут отдельной очередью заданий
                }
            })
        } catch (_: Exception) {}

        // Both queues are drained on every process start, even with no network change.
        Sync.kick(this)
        TaskSync.kick(this)
    }
}
