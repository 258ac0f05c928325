package com.privelor.aavam

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import com.privelor.aavam.server.BackendClient
import com.privelor.aavam.server.BackendServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.random.Random

/** Base of the tests that run jobs from MainActivity against the in-process back end; the other user is played through it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var app: AppDriver
    val server: BackendServer get() = AppDriver.server!!

    @Before fun startApp() {
        // The library's shared AndroidViewModel factory would keep the first test's Application for every later test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        AppDriver.server
        FirebaseAuth.getInstance().signOut()
        app = AppDriver(rule)
    }

    @After fun closeApp() = app.close()

    fun newPhone() = "9" + (1..9).joinToString("") { Random.nextInt(10).toString() }

    /** Signs in through the login and code screens with the code the server "sent"; returns the uid. */
    fun signIn(phone: String = newPhone()): String {
        if (!app.shows("Continue")) app.launch()
        app.type("Phone number", phone).click("Continue").waitFor("Verify your number.")
        app.type("focused", server.lastCode("+91$phone")!!)
        return app.waitUntil("sign-in") { FirebaseAuth.getInstance().currentUser?.uid }
    }

    /** Runs [block] while the back end can't be reached (the phone's next connection goes to a closed loopback port). */
    fun offline(block: () -> Unit) {
        val live = BackendClient.address
        BackendClient.address = InetAddress.getLoopbackAddress().hostAddress + ":" + ServerSocket(0).use { it.localPort }
        try { block() } finally { BackendClient.address = live }
    }

    /** Calls a callable as [uid], as that user's phone would. */
    fun call(uid: String, name: String, data: Any? = null): Any? = server.callables.call(name, uid, data)
}
