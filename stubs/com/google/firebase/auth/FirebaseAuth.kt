// Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that is not
// rebuilt: it keeps, for the process's lifetime, the e-mail/password accounts created through it
// and signs in only those, with their password. Its Tasks complete on a worker thread.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID
import java.util.concurrent.Executors

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String, val reason: String?) :
    FirebaseAuthInvalidCredentialsException(errorCode, message)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = HashMap<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = run {
        val key = email.trim().lowercase()
        // An empty e-mail fails the Task here, whereas Firebase Authentication throws
        // IllegalArgumentException from the call itself for an empty e-mail or password.
        if (!EMAIL.matches(key))
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        if (accounts.containsKey(key))
            throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        if (password.length < MIN_PASSWORD_LENGTH)
            throw FirebaseAuthWeakPasswordException(
                "ERROR_WEAK_PASSWORD", "The given password is invalid.",
                "Password should be at least $MIN_PASSWORD_LENGTH characters"
            )
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", ""), key)
        accounts[key] = Account(user, password)
        signIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = run {
        val account = findAccount(email)
        if (account.password != password)
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid.")
        signIn(account.user)
    }

    /** No mail leaves this stand-in; an unknown address fails as the service would. */
    fun sendPasswordResetEmail(email: String): Task<Void> = run {
        findAccount(email)
        null
    }

    fun signOut() {
        currentUser = null
    }

    private fun findAccount(email: String): Account = accounts[email.trim().lowercase()]
        ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")

    private fun signIn(user: FirebaseUser): AuthResult {
        currentUser = user
        return AuthResult(user)
    }

    private fun <T> run(work: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        worker.execute {
            try {
                source.setResult(synchronized(accounts) { work() })
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    companion object {
        private const val MIN_PASSWORD_LENGTH = 6
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val shared by lazy { FirebaseAuth() }
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "firebase-auth").apply { isDaemon = true } }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
