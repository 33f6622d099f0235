/*
 * Runs in the background through WorkManager to synchronize the cloud repository and then turn
 * fetched data into device notifications. doWork synchronizes first and asks for a retry if that
 * fails, and only then calls processBusinessEvents. That method raises inventory alerts from the
 * repository snapshot, then order alerts from context responses for the selected point and other
 * listed points. The current account and workspace are re-read from the account store before each
 * step, so a sign-out or workspace switch mid-run stops further alerts for the old pair. The
 * companion enqueues a one-off request and a 15-minute periodic request, both needing a network
 * connection.
 */
package com.quameria.businessstarter.sync

import android.content.Context
import androidx.core.app.NotificationManagerCompat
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
import com.quameria.businessstarter.BusinessStarterApplication
import com.quameria.businessstarter.data.AppContainer
import com.quameria.businessstarter.notifications.BusinessDeviceAlerts
import com.quameria.businessstarter.organization.MobileBranchSession
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class CloudSyncWorker(
  context: Context,
  parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
  override suspend fun doWork(): Result {
    val container = (applicationContext as BusinessStarterApplication).container
    // With no signed-in account or no workspace there is nothing to sync, so the run ends as a
    // success rather than being retried.
    val account = container.accountStore.current() ?: return Result.success()
    val workspace = account.workspace ?: return Result.success()
    val repository = container.repository
    // A repository that is not a CloudBusinessRepository, or a synchronize that returns false,
    // leaves ok false and leads to a retry under the 30-second exponential backoff set by the
    // request builders.
    val ok =
      repository is CloudBusinessRepository &&
        repository.synchronize()

    if (!ok) {
      return Result.retry()
    }

    // The account may have changed while synchronize was suspended, so alerts are skipped for an
    // account that is no longer current.
    if (container.accountStore.current()?.id != account.id) {
      return Result.success()
    }
    if (container.accountStore.current()?.workspace?.id != workspace.id) {
      return Result.success()
    }

    // TimeoutCancellationException is a subtype of CancellationException, so it must be caught
    // first. A 40-second timeout is swallowed and still reports success, while any other
    // cancellation is rethrown so the worker stops cooperatively.
    try {
      processBusinessEvents(container, account.id, workspace.id)
    } catch (_: TimeoutCancellationException) {
    } catch (error: CancellationException) {
      throw error
    } catch (_: Throwable) {
    }

    return Result.success()
  }

  private suspend fun processBusinessEvents(
    container: AppContainer,
    accountId: String,
    workspaceId: String,
  ) {
    val notificationContext = applicationContext

    // If the user has turned notifications off, none of the loading or network requests below are
    // made.
    if (!NotificationManagerCompat.from(notificationContext).areNotificationsEnabled()) {
      return
    }
    val account = container.accountStore.current() ?: return
    if (account.id != accountId) {
      return
    }
    if (account.workspace?.id != workspaceId) {
      return
    }

    val snapshot = container.repository.loadSnapshot()
    // Inventory alerts are only shown while the same account and workspace are still active.
    if (container.accountStore.current()?.id == accountId &&
      container.accountStore.current()?.workspace?.id == workspaceId
    ) {
      BusinessDeviceAlerts.seedInventory(
        notificationContext,
        accountId,
        workspaceId,
        snapshot.inventoryNotices,
      )

      snapshot.inventoryNotices.forEach { notice ->
        if (container.accountStore.current()?.id != accountId) {
          return@forEach
        }
        if (container.accountStore.current()?.workspace?.id != workspaceId) {
          return@forEach
        }

        BusinessDeviceAlerts.inventory(
          notificationContext,
          accountId,
          workspaceId,
          notice,
        )
      }
    }

    val branchId = MobileBranchSession.branchFor(accountId, workspaceId)
    // For example, workspace "w 1" with a blank branch gives "workspace_id=w+1", and with branch
    // "b2" gives "workspace_id=w+1&branchId=b2".
    val scope =
      "workspace_id=${encodeParam(workspaceId)}" +
        if (branchId.isBlank()) "" else "&branchId=${encodeParam(branchId)}"
    val api = container.accountStore

    val context = withTimeout(40_000L) {
      api.operationsRequest(
        "GET",
        "/v1/vender/context?$scope&pagedCatalog=true&orderOffset=0&quoteOffset=0",
        null,
      )
    }

    // A response for a different workspace is ignored, so neither its alerts nor its points are
    // used.
    if (context.optString("workspace_id") != workspaceId) {
      return
    }

    val points = mutableListOf<String>()
    val selectedPointId = context.optString("selectedPointId")
    // Blank values and the literal text "null" are both rejected as a selected point.
    if (selectedPointId.isNotBlank() && selectedPointId != "null") {
      points.add(selectedPointId)
    }

    val contextPoints = context.optJSONArray("points")
    if (contextPoints != null) {
      // Only the first 12 entries are read, and duplicates of ids already collected are dropped.
      // For example, selected "p1" with points [p1, p2] gives [p1, p2].
      val pointLimit = contextPoints.length().coerceAtMost(12)
      for (position in 0 until pointLimit) {
        val pointId = contextPoints.optJSONObject(position)?.optString("id").orEmpty()
        if (pointId.isNotBlank() && !points.contains(pointId)) {
          points.add(pointId)
        }
      }
    }

    // The selected point plus 12 listed points can reach 13 ids, so this caps the list at 12.
    val limited = points.take(12)

    deliver(workspaceId, container, accountId, notificationContext, context)

    // The selected point was already covered by the initial request.
    limited
      .filter { it != selectedPointId }
      .forEach { pointId ->
        if (container.accountStore.current()?.id != accountId) {
          // This return leaves processBusinessEvents entirely, not just the current point.
          return
        }
        if (container.accountStore.current()?.workspace?.id != workspaceId) {
          return
        }

        // A failed or timed-out request for one point skips only that point, and the loop
        // continues.
        val pointContext =
          runCatching {
            withTimeout(40_000L) {
              api.operationsRequest(
                "GET",
                "/v1/vender/context?$scope&pointId=${encodeParam(pointId)}&pagedCatalog=true&orderOffset=0&quoteOffset=0",
                null,
              )
            }
          }.getOrNull() ?: return@forEach

        deliver(workspaceId, container, accountId, notificationContext, pointContext)
      }
  }

  /**
   * Uses form encoding, so spaces become "+".
   */
  private fun encodeParam(value: String): String =
    URLEncoder.encode(value, "UTF-8")

  /**
   * Posts an order notification for each object in the context's alerts array. It skips entries
   * that are not objects and stops as soon as the account or workspace is no longer current.
   */
  private fun deliver(
    workspaceId: String,
    container: AppContainer,
    accountId: String,
    notificationContext: Context,
    context: JSONObject,
  ) {
    if (context.optString("workspace_id") != workspaceId) {
      return
    }

    val alerts = context.optJSONArray("alerts") ?: return

    for (index in 0 until alerts.length()) {
      val alert = alerts.optJSONObject(index) ?: continue

      if (container.accountStore.current()?.id != accountId) {
        return
      }
      if (container.accountStore.current()?.workspace?.id != workspaceId) {
        return
      }

      BusinessDeviceAlerts.order(
        notificationContext,
        accountId,
        workspaceId,
        alert,
      )
    }
  }

  companion object {
    /**
     * KEEP ignores this request while work with the same name is still pending or running.
     */
    fun requestNow(context: Context) {
      val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
      val task = OneTimeWorkRequestBuilder<CloudSyncWorker>()
        .setConstraints(constraints)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
      WorkManager.getInstance(context).enqueueUniqueWork(
        "quameria-mobile-inventory-sync",
        ExistingWorkPolicy.KEEP,
        task,
      )
    }

    /**
     * KEEP leaves an existing periodic schedule untouched, so calling this repeatedly does not
     * reset the 15-minute interval.
     */
    fun schedule(context: Context) {
      val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
      val task = PeriodicWorkRequestBuilder<CloudSyncWorker>(15, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
      WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "business-starter-cloud-pulse",
        ExistingPeriodicWorkPolicy.KEEP,
        task,
      )
    }
  }
}
