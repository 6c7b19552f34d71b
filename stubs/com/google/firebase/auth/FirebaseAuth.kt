// STAND-IN for Firebase Authentication (the Android SDK is not served by any registry here). A
// plain sign-in service in one process, with only the members this app calls: email/password
// accounts and anonymous (guest) users kept in memory, the current user, and ID tokens that the
// backend stand-in maps back to their user with [FirebaseAuth.userForToken].
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseAuth private constructor() {
    private class Account(val password: String, val user: FirebaseUser)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, FirebaseUser>()

    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (!EMAIL.matches(email)) return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        val key = email.lowercase()
        val account = Account(password, FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email, false))
        if (accounts.putIfAbsent(key, account) != null) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        }
        return signedIn(account.user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (!EMAIL.matches(email)) return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        val account = accounts[email.lowercase()]
            ?: return fail("ERROR_USER_NOT_FOUND", "There is no user record for this email.")
        if (account.password != password) return fail("ERROR_WRONG_PASSWORD", "The password is invalid for this account.")
        return signedIn(account.user)
    }

    fun signInAnonymously(): Task<AuthResult> =
        signedIn(FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), null, true))

    fun signOut() {
        currentUser = null
    }

    /** The user a token was issued to, or null for an unknown token. Used by the backend stand-in. */
    fun userForToken(token: String): FirebaseUser? = tokens[token]

    internal fun issueToken(user: FirebaseUser): String = UUID.randomUUID().toString().also { tokens[it] = user }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    private fun fail(code: String, message: String): Task<AuthResult> = Tasks.forException(FirebaseAuthException(code, message))

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic fun getInstance(): FirebaseAuth = shared
    }
}

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String?,
    val isAnonymous: Boolean,
) {
    private val token by lazy { auth.issueToken(this) }

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(token))
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
