// Stand-in for Firebase Authentication: a sign-in service that keeps e-mail/password accounts in memory for the
// process and answers with play-services Tasks (listeners run on the main thread, as the Tasks library posts them).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    private val accounts = HashMap<String, Pair<String, FirebaseUser>>()

    /** The user of the last successful sign-in or sign-up, until [signOut]. */
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email]
        if (account == null || account.first != password)
            return Tasks.forException(Exception("There is no user record for $email with this password."))
        return signedIn(account.second)
    }

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (accounts.containsKey(email))
            return Tasks.forException(Exception("The email address $email is already in use by another account."))
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email)
        accounts[email] = Pair(password, user)
        return signedIn(user)
    }

    fun signOut() {
        currentUser = null
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}
