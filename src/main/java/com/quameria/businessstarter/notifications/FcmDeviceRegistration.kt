package com.quameria.businessstarter.notifications

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.quameria.businessstarter.BusinessStarterApplication
import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.organization.MobileBranchSession
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Registers this device's messaging token for the signed-in account and workspace (and the
 * operational branch, which push events are filtered by), so the cloud can send it data messages.
 */
class FcmDeviceRegistration(
  context: Context,
  parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
  override suspend fun doWork(): Result {
    val container = (applicationContext as BusinessStarterApplication).container
    return if (register(applicationContext, container.accountStore)) Result.success() else Result.retry()
  }

  companion object {
    private const val PREFS = "quameria_fcm_registration_v1"

    /**
     * Sends the token unless this same token, actor, workspace and branch were already registered
     * and no new token is pending. With no account or workspace there is nothing to register.
     */
    internal suspend fun register(context: Context, store: AccountStore): Boolean {
      val account = store.current() ?: return true
      val workspace = account.workspace?.id ?: return true
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      return try {
        val token = Tasks.await(FirebaseMessaging.getInstance().token)
        val branch = MobileBranchSession.branchFor(account.id, workspace)
        val registered = "$token|${account.id}|$workspace|$branch"
        if (!prefs.getBoolean("registration_pending", false) && prefs.getString("registered", "") == registered) return true
        store.operationsRequest(
          "POST",
          "/v1/notifications/devices",
          JSONObject().put("token", token).put("platform", "android")
            .put("workspace_id", workspace).put("branch_id", branch),
        )
        prefs.edit().putString("registered", registered).putBoolean("registration_pending", false).apply()
        true
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        false
      }
    }

    fun requestNow(context: Context) {
      val task = OneTimeWorkRequestBuilder<FcmDeviceRegistration>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
      // REPLACE, so a new token or branch is sent even while an earlier attempt waits to retry.
      WorkManager.getInstance(context).enqueueUniqueWork("quameria-fcm-registration", ExistingWorkPolicy.REPLACE, task)
    }

    fun schedule(context: Context) {
      val task = PeriodicWorkRequestBuilder<FcmDeviceRegistration>(24, TimeUnit.HOURS)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
      WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "quameria-fcm-registration-daily",
        ExistingPeriodicWorkPolicy.KEEP,
        task,
      )
    }
  }
}
