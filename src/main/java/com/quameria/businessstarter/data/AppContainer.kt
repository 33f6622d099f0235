/*
 * Builds the app's shared stores and repository from the application context, and schedules cloud
 * sync and device registration once it is constructed. The repository layers cloud behavior over a
 * local SQLite repository and uses the account store.
 */
package com.quameria.businessstarter.data

import android.content.Context
import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.food.AndroidFoodPendingStore
import com.quameria.businessstarter.notifications.FcmDeviceRegistration
import com.quameria.businessstarter.sync.CloudBusinessRepository
import com.quameria.businessstarter.sync.CloudSyncWorker

class AppContainer(context: Context) {
    val foodPendingStore: AndroidFoodPendingStore =
        AndroidFoodPendingStore(context.applicationContext)
    /**
     * Must stay declared above repository, because property initializers run in order and
     * repository reads it both as an argument and for the workspace id.
     */
    val accountStore: AccountStore = QuameRiaAccountStore(context.applicationContext)
    val repository: BusinessRepository =
        CloudBusinessRepository(
            context.applicationContext,
            SqliteBusinessRepository(context.applicationContext),
            accountStore,
        ).apply {
            // Binds to the signed-in workspace, or to null when there is no current account,
            // before the repository is exposed.
            bindWorkspace(accountStore.current()?.workspace?.id)
        }

    init {
        CloudSyncWorker.schedule(context.applicationContext)
        FcmDeviceRegistration.schedule(context.applicationContext)
    }
}
