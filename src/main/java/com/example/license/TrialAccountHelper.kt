package com.example.license

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Keeps the trial's first-launch time as user data of an account of the app's own type, so the
 * trial start outlives a wipe of player_prefs. The account is created at the first call.
 */
object TrialAccountHelper {
    private const val ACCOUNT_TYPE = "com.example.trial"
    private const val ACCOUNT_NAME = "trial"
    private const val KEY_FIRST_LAUNCH = "first_launch_time"

    fun getOrCreateFirstLaunchTime(context: Context): Long {
        val manager = AccountManager.get(context)
        manager.getAccountsByType(ACCOUNT_TYPE).firstOrNull()
            ?.let { manager.getUserData(it, KEY_FIRST_LAUNCH)?.toLongOrNull() }
            ?.let { return it }
        val now = System.currentTimeMillis()
        val account = Account(ACCOUNT_NAME, ACCOUNT_TYPE)
        manager.addAccountExplicitly(account, null, null)
        manager.setUserData(account, KEY_FIRST_LAUNCH, now.toString())
        return now
    }
}

/**
 * Android lets an app add accounts only of a type it authenticates (res/xml/trial_authenticator).
 * The trial account has no credentials, so every request answers with nothing.
 */
class TrialAuthenticatorService : Service() {
    private val authenticator by lazy { TrialAuthenticator(this) }

    override fun onBind(intent: Intent?): IBinder = authenticator.iBinder

    private class TrialAuthenticator(context: Context) : AbstractAccountAuthenticator(context) {
        override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null
        override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?, requiredFeatures: Array<out String>?, options: Bundle?): Bundle? = null
        override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null
        override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null
        override fun getAuthTokenLabel(authTokenType: String?): String? = null
        override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null
        override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle? = null
    }
}
