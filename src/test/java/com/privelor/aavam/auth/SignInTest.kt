package com.privelor.aavam.auth

import com.privelor.aavam.AppTest
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun launchShowsTheLoginScreen() {
        app.launch().waitFor("+91")
        app.waitFor("Phone number")
        app.waitFor("Continue")
    }

    @Test fun theRightCodeSignsANewUserInToTheConsentScreen() {
        val uid = signIn()
        app.waitFor("I understand — begin")
        check(server.store.get("users/$uid") != null)
    }
}
