/*
 * Presents a Firebase email/password dialog that either signs out a user who is already connected
 * or, in a mode switched by a link, signs in or creates an account. The init block inflates the
 * layout, then initSections fills the texts for the chosen state and initListener wires the clicks
 * and text watchers; a first-run tutorial is posted afterwards. The validation button copies the
 * fields into mail and password, checks them, then routes to sign-out, sign-in or a guarded
 * account creation. The outcome reaches the ConnectionListener or the inline error label, and
 * creation is limited through a count and a timestamp kept in PreferencesManager.
 */
package fr.ralrovia.myfreezer.ui.dialogs

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

import fr.ralrovia.myfreezer.MainActivity
import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.managers.DataManager
import fr.ralrovia.myfreezer.managers.DateManager
import fr.ralrovia.myfreezer.managers.LogManager
import fr.ralrovia.myfreezer.managers.PreferencesManager
import fr.ralrovia.myfreezer.managers.ProcessManager
import fr.ralrovia.myfreezer.ui.managers.DialogManager
import fr.ralrovia.myfreezer.ui.managers.DisplayerManager
import fr.ralrovia.myfreezer.ui.managers.ThemeManager

/**
 * MyFreezer
 */
class CloudConnectionDialog(context: Context, private val listener: ConnectionListener, private val isAlreadyConnected: Boolean, private val activity: FragmentActivity) :
    AlertDialog(context) {
    //Views
    private val dialogView: View

    //data
    private var isValidationOk = false
    /**
     * Last values read from the fields by manageValidation or the forgotten-password link;
     * manageConnection and manageAccountCreation unwrap them with !!, so they must run only after
     * manageValidation has set both.
     */
    private var mail: String? = null
    private var password: String? = null
    /**
     * True means sign-in mode and false means account-creation mode; flipped by the switch link
     * and read by manageSwitchChanges and manageValidation.
     */
    private var isConnection = true
    /**
     * Used both for the length check in manageValidation and for the hint shown in creation mode,
     * so changing it updates both.
     */
    private val PASSWORD_MIN_SIZE = 6

    /**
     * Callbacks to the owner of the dialog; the dialog itself does not dismiss on success or
     * sign-out.
     */
    interface ConnectionListener {
        /**
         * isAccountCreation is true when called from manageAccountCreation and false when called
         * from manageConnection; user is Firebase.auth.currentUser taken after the task succeeds.
         */
        fun onConnected(isAccountCreation: Boolean, user: FirebaseUser)
        /**
         * Called right after Firebase.auth.signOut() from manageValidation.
         */
        fun onDisconnection()
    }

    /**
     * Stores the flag that gates the validation button and restyles that button as enabled or
     * disabled to match.
     */
    private fun manageValidationState(isValidationOk: Boolean) {
        this.isValidationOk = isValidationOk
        if (isValidationOk) {
            ThemeManager.applyButtonStyle(dialogView.findViewById(R.id.button_validation), null, false, true)
        } else {
            ThemeManager.applyDisableButtonStyle(dialogView.findViewById(R.id.button_validation), true, null, false, true)
        }
        // Bold is applied after the ThemeManager call in both branches.
        dialogView.findViewById<Button>(R.id.button_validation).typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Sets up the ad banner and the texts for the current state; it runs from init before
     * initListener.
     */
    private fun initSections() {
        //AdMob
        val adRequest = AdRequest.Builder().build()
        // The ad listener is attached after loadAd and only logs each ad event.
        dialogView.findViewById<AdView>(R.id.adView_banner).loadAd(adRequest)
        dialogView.findViewById<AdView>(R.id.adView_banner).adListener = object : AdListener() {
            override fun onAdLoaded() {
                LogManager.logDebug("adView_banner - onAdLoaded")
            }

            override fun onAdOpened() {
                LogManager.logDebug("adView_banner - onAdOpened")
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                LogManager.logDebug("adView_banner - onAdFailedToLoad : ${adError.message} ${adError.cause}")
            }

            override fun onAdClosed() {
                LogManager.logDebug("adView_banner - onAdClosed")
            }
        }

        // In the connected state the form container is hidden and the button becomes a sign-out
        // action; manageValidation checks the same flag to decide what the button does.
        if (isAlreadyConnected) {
            dialogView.findViewById<TextView>(R.id.textView_title).text = context.getString(R.string.cloud_you_are_connected_with, Firebase.auth.currentUser?.email)
            dialogView.findViewById<LinearLayout>(R.id.container_addition).visibility = View.GONE
            dialogView.findViewById<Button>(R.id.button_validation).text = context.getString(R.string.cloud_disconnection)
        } else {
            // Resets the fields and labels for the initial mode, sign-in, since isConnection
            // starts true.
            manageSwitchChanges()
            dialogView.findViewById<TextView>(R.id.textView_passwordForgotten).text = context.getText(R.string.cloud_password_forgotten)
            dialogView.findViewById<TextView>(R.id.textView_passwordForgotten).paint.isUnderlineText = true
            dialogView.findViewById<TextInputLayout>(R.id.til_mail).hint = context.getText(R.string.cloud_email)
        }

        // Called in both branches, so the button starts in its enabled style and isValidationOk is
        // true.
        manageValidationState(true)
    }

    /**
     * Logs an analytics event, then shows the help text; both callbacks are empty, so closing it
     * has no further effect.
     */
    private fun showCloudTutoDialog() {
        FirebaseAnalytics.getInstance(context).logEvent(ProcessManager.FirebaseEvents.showCloudHelp.name, null)

        val dialog = DialogManager.getTextDialog(
            context,
            context.getString(R.string.cloud_tuto_title),
            context.getString(R.string.cloud_tuto_content_1),
            object : DialogManager.QuestionDialogListener {
                override fun onAccept() {

                }

                override fun onRefuse() {

                }
            },
            "",
            "Ok"
        )
        dialog.show()
    }

    /**
     * Clears both fields and any inline error, then relabels the title, button and password hint
     * for the current isConnection value. The switch link shows the other mode's name, so pressing
     * it describes where it leads.
     */
    private fun manageSwitchChanges() {
        dialogView.findViewById<EditText>(R.id.editText_password).clearFocus()
        dialogView.findViewById<EditText>(R.id.editText_mail).clearFocus()
        dialogView.findViewById<TextView>(R.id.textView_error).visibility = View.GONE
        dialogView.findViewById<EditText>(R.id.editText_mail).text.clear()
        dialogView.findViewById<EditText>(R.id.editText_password).text.clear()

        dialogView.findViewById<TextView>(R.id.textView_title).text = if (isConnection) context.getText(R.string.cloud_connection) else context.getText(R.string.cloud_account_creation)
        dialogView.findViewById<TextView>(R.id.textView_switch).text = if (!isConnection) context.getText(R.string.cloud_connection) else context.getText(R.string.cloud_account_creation)
        dialogView.findViewById<Button>(R.id.button_validation).text = if (isConnection) context.getText(R.string.cloud_connection) else context.getText(R.string.cloud_account_creation)
        // In creation mode the hint gets the minimum appended, for example "(6 chars min)" with
        // PASSWORD_MIN_SIZE at 6.
        dialogView.findViewById<TextInputLayout>(R.id.til_password).hint =
            if (isConnection) context.getText(R.string.cloud_password)
                .toString() else context.getText(R.string.cloud_password).toString() + " " + "(" + PASSWORD_MIN_SIZE + " chars min)"

        dialogView.findViewById<TextView>(R.id.textView_switch).paint.isUnderlineText = true
        // The forgotten-password link stays hidden until showPasswordConnectionError reveals it
        // after a wrong password.
        dialogView.findViewById<TextView>(R.id.textView_passwordForgotten).visibility = View.GONE
    }

    private fun initListener() {
        dialogView.findViewById<ImageView>(R.id.imageView_close).setOnClickListener {
            dismiss()

            FirebaseAnalytics.getInstance(context).logEvent(ProcessManager.FirebaseEvents.dialogClosedByIcon.name, null)

        }
        // Reads the mail field at click time; an invalid address only flags the field and sends
        // nothing.
        dialogView.findViewById<TextView>(R.id.textView_passwordForgotten).setOnClickListener {
            mail = dialogView.findViewById<EditText>(R.id.editText_mail).text.toString()

            if (!DataManager.isEmailValid(mail)) showInvalidEmailInfo() else mail?.let { email ->
                Firebase.auth.sendPasswordResetEmail(email)
                val dialog = DialogManager.getTextDialog(context, context.getString(R.string.cloud_email_sent), context.getString(R.string.cloud_email_sent_to_veify_spams, mail), null, null, "Ok")
                dialog.show()
                DisplayerManager.closeKeyboard(dialogView)
            }
        }

        // Toggling the mode also wipes both fields and hides any error, through
        // manageSwitchChanges.
        dialogView.findViewById<TextView>(R.id.textView_switch).setOnClickListener {
            isConnection = !isConnection
            manageSwitchChanges()

        }

        dialogView.findViewById<ImageView>(R.id.imageView_help).setOnClickListener {
            showCloudTutoDialog()
        }

        // When isValidationOk is false the click opens the tutorial instead of validating.
        dialogView.findViewById<Button>(R.id.button_validation).setOnClickListener {
            if (!isValidationOk) showCloudTutoDialog() else {
                manageValidation()
            }
        }

        val textWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Each edit in either field calls verifyValidation, which sets isValidationOk to true.
            override fun afterTextChanged(s: Editable?) {
                verifyValidation()
            }

        }
        dialogView.findViewById<EditText>(R.id.editText_password).addTextChangedListener(textWatcher)
        dialogView.findViewById<EditText>(R.id.editText_mail).addTextChangedListener(textWatcher)
    }

    /**
     * Entry point of the validation button once isValidationOk is true.
     */
    private fun manageValidation() {
        if (isAlreadyConnected) {
            Firebase.auth.signOut()
            listener.onDisconnection()
        } else {
            mail = dialogView.findViewById<EditText>(R.id.editText_mail).text.toString()
            password = dialogView.findViewById<EditText>(R.id.editText_password).text.toString()

            if (!DataManager.isEmailValid(mail)) showInvalidEmailInfo() else if ((password?.length ?: 0) < PASSWORD_MIN_SIZE) showInvalidPasswordInfo() else {

                if (!isConnection) {
                    //Account creation
                    if (PreferencesManager.getCloudAccountCreationNb(context) >= PreferencesManager.CLOUD_ACCOUNT_CREATION_LIMIT) {
                        // The stored creation count has reached the limit, so creation is refused
                        // before the time check runs.
                        val dialog = DialogManager.getTextDialog(
                            context, context.getString(R.string.cloud_creation_error_title), context.getString(R.string.cloud_creation_error_max_number), null, null, "Ok"
                        )
                        dialog.show()
                    } else {
                        val lastCreationTime = PreferencesManager.getLastCloudAccountCreationTime(context)
                        // Milliseconds elapsed since the stored time of the last successful
                        // creation, which manageAccountCreation records.
                        val diff = System.currentTimeMillis() - lastCreationTime

                        // A second account needs a full day after the previous one.
                        if (diff < DateManager.DAY_IN_MILLIS)
                        {
                            val dialog = DialogManager.getTextDialog(
                                context,
                                context.getString(R.string.cloud_creation_error_title),
                                context.getString(R.string.cloud_creation_error_last_time),
                                null,
                                null,
                                "Ok"
                            )
                            dialog.show()
                        } else verifyAccountCreationDataDialog(mail ?: "", password ?: "")
                    }
                } else {
                    //Connection
                    DisplayerManager.showProgressDialog()
                    // The progress dialog shown just before is hidden in manageConnection's
                    // completion callback, whether sign-in succeeds or fails.
                    manageConnection()
                }
            }
        }
    }

    /**
     * Shows the entered mail and password for confirmation. Refusing does nothing, so the user can
     * edit the fields and press the button again. Accepting calls manageAccountCreation, which
     * reads the mail and password fields, not these parameters.
     */
    private fun verifyAccountCreationDataDialog(mail: String, password: String) {
        val dialog = DialogManager.getTextDialog(
            context, context.getString(R.string.cloud_creation_verification_title), context.getString(R.string.cloud_creation_verification_content, mail, password), object :
                DialogManager.QuestionDialogListener {
                override fun onAccept() {
                    manageAccountCreation()
                }

                override fun onRefuse() {

                }

            }, context.getString(R.string.modify), context.getString(R.string.continue_)
        )
        dialog.show()
    }

    private fun manageConnection() {
        // The completion listener is bound to activity, so Tasks delivers the result in step with
        // that activity's lifecycle.
        Firebase.auth.signInWithEmailAndPassword(mail!!, password!!).addOnCompleteListener(activity) { task ->
            DisplayerManager.hideProgressDialog()
            if (task.isSuccessful) {
                // Sign in success, update UI with the signed-in user's information
                LogManager.logDebug("signInWithEmail:success")
                val firebaseUser = Firebase.auth.currentUser
                // If currentUser is null after success, no callback is made.
                firebaseUser?.let { listener.onConnected(false, it) }
            } else {
                // A wrong password shows its error and reveals the reset link; an unknown user and
                // all other failures each show their own message.
                if (task.exception is FirebaseAuthInvalidCredentialsException) {
                    showPasswordConnectionError()
                } else if (task.exception is FirebaseAuthInvalidUserException) {
                    showIdentifierUnknownError()
                } else {
                    showConnectionError()
                }
                // If sign in fails, display a message to the user.
                LogManager.logDebug("signInWithEmail:failure " + task.exception)
            }
        }
    }

    /**
     * Shows the progress dialog here, since this path starts from the confirmation dialog rather
     * than from manageValidation.
     */
    private fun manageAccountCreation() {
        DisplayerManager.showProgressDialog()
        Firebase.auth.createUserWithEmailAndPassword(mail!!, password!!).addOnCompleteListener(activity) { task ->
            DisplayerManager.hideProgressDialog()
            if (task.isSuccessful) {
                // The timestamp and count are updated only when creation succeeds, so failed
                // attempts do not use up the daily slot or the limit.
                PreferencesManager.setLastCloudAccountCreationTime(context, System.currentTimeMillis())
                PreferencesManager.setIncrementToCloudAccountCreationNb(context)

                // Sign in success, update UI with the signed-in user's information
                LogManager.logDebug("createUserWithEmail:success")
                val firebaseUser = Firebase.auth.currentUser
                firebaseUser?.let { listener.onConnected(true, it) }
            } else {
                // Collision and weak-password failures show their own message; any other creation
                // failure shows the connection error.
                if (task.exception is FirebaseAuthUserCollisionException) {
                    showEmailAlreadyUsedError()
                } else if (task.exception is FirebaseAuthWeakPasswordException) {
                    // The reason from Firebase becomes the inline error text, or an empty string
                    // when absent.
                    showPasswordWeakError((task.exception as FirebaseAuthWeakPasswordException).reason ?: "")
                } else {
                    showConnectionError()
                }
                // If sign in fails, display a message to the user.
                LogManager.logDebug("createUserWithEmail:failure " + task.exception)
            }
        }
    }

    /**
     * The error label stays visible until manageSwitchChanges hides it.
     */
    private fun showError(msg: String) {
        dialogView.findViewById<TextView>(R.id.textView_error).text = msg
        dialogView.findViewById<TextView>(R.id.textView_error).visibility = View.VISIBLE
    }

    init {
        // The context must be a MainActivity, or this cast throws a ClassCastException; the layout
        // is inflated with no parent.
        dialogView = (context as MainActivity).layoutInflater.inflate(R.layout.dialog_connection, null)
        setView(dialogView)
        // initSections must run first because it fills the texts and validation state that the
        // listeners rely on.
        initSections()
        initListener()

        // Posting defers the tutorial until the dialog view handles its message queue. The flag is
        // saved after showing it, so the tutorial appears only once per stored preference.
        dialogView.post {
            if (!PreferencesManager.isCloudInfoDialogAlreadyShown(context)) {
                showCloudTutoDialog()
                PreferencesManager.setCloudInfoDialogValue(context, true)
            }
        }
    }

    /**
     * A null message becomes an empty string.
     */
    private fun showPasswordWeakError(msg: String?) {
        showError(msg ?: "")
    }

    private fun showEmailAlreadyUsedError() {
        showError(context.getString(R.string.cloud_connection_email_already_used))
    }

    private fun showConnectionError() {
        showError(context.getString(R.string.cloud_connection_error))
    }

    private fun showPasswordConnectionError() {
        showError(context.getString(R.string.cloud_connection_password_error))
        // Revealing the link here is the only place it becomes visible after manageSwitchChanges
        // hides it.
        dialogView.findViewById<TextView>(R.id.textView_passwordForgotten).visibility = View.VISIBLE
    }

    private fun showIdentifierUnknownError() {
        showError(context.getString(R.string.cloud_connection_id_error))
    }

    /**
     * Marks the field with an error and moves focus to it.
     */
    private fun showInvalidEmailInfo() {
        dialogView.findViewById<EditText>(R.id.editText_mail).error = context.getString(R.string.cloud_set_correct_email)
        dialogView.findViewById<EditText>(R.id.editText_mail).requestFocus()
    }

    private fun showInvalidPasswordInfo() {
        dialogView.findViewById<EditText>(R.id.editText_password).error = context.getString(R.string.cloud_set_correct_password)
        dialogView.findViewById<EditText>(R.id.editText_password).requestFocus()
    }

    /**
     * Sets the flag without inspecting the field contents.
     */
    private fun verifyValidation() {
        isValidationOk = true
    }
}
