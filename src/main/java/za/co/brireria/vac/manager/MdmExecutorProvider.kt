/*
 * Binds lazily to an external service that exposes IMdmExecutor and hands callers the connected
 * binder proxy. getInstance serializes callers with a mutex and starts a bind when no executor is
 * cached. It then suspends on the state flow until the connection callback publishes one. The
 * disconnect, binding-death and null-binding callbacks clear the cached executor, so the next call
 * binds again.
 */
package za.co.brireria.vac.manager

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.instacom.agent.IMdmExecutor
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import za.co.brireria.vac.Config
import kotlin.time.Duration.Companion.seconds

@Singleton
class MdmExecutorProvider @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * Null means not yet connected or connection lost; only the connection callbacks write it.
     */
    private val mdmExecutorInstance = MutableStateFlow<IMdmExecutor?>(null)
    /**
     * Stops concurrent callers from each starting a bind while one connection is still pending.
     */
    private val mutex = Mutex()

    suspend fun getInstance(): IMdmExecutor = mutex.withLock {
        // The three-second limit covers both starting the bind and waiting for the callback; if
        // nothing arrives, withTimeout throws to the caller.
        withTimeout(3.seconds) {
            if (mdmExecutorInstance.value == null) {
                bindExecutorService()
            }
            // Wait until the service connection delivers an executor
            return@withTimeout mdmExecutorInstance.first { it != null }
                ?: error("MdmExecutor instance is null")
        }
    }

    private fun bindExecutorService() {
        Log.d(Config.TAG, "bindExecutorService")
        val pack: Package? = IMdmExecutor::class.java.getPackage()
        val intent = Intent("MdmExecutor")
        // The interface class's Java package name is used as the target app package for the bind.
        intent.setPackage(pack?.name)
        val serviceConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName?, iBinder: IBinder?) {
                Log.d(Config.TAG, "Connected to Instacom MDM agent")
                val mdmExecutor: IMdmExecutor = IMdmExecutor.Stub.asInterface(iBinder)
                mdmExecutorInstance.update { mdmExecutor }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Clearing here keeps getInstance from returning a proxy whose connection is gone.
                mdmExecutorInstance.update { null }
            }

            override fun onBindingDied(name: ComponentName?) {
                mdmExecutorInstance.update { null }
            }

            override fun onNullBinding(name: ComponentName?) {
                mdmExecutorInstance.update { null }
            }
        }
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(
            intent,
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }
}
