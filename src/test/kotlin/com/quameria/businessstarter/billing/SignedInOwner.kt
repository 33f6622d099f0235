/*
 * Builds a store with one signed-in owner and one workspace, for billing tests to share. It starts
 * StandIn, registers a unique email in the first department's first district, logs in, then
 * creates a retail or chosen-sector workspace. The store is returned in that state, so current()
 * holds an account whose workspace is set.
 */
package com.quameria.businessstarter.billing

import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import kotlinx.coroutines.runBlocking

/** A new account, signed in against the stand-in, owning a new workspace. */
fun signedInOwner(sector: BusinessSector = BusinessSector.RETAIL): QuameRiaAccountStore = runBlocking {
    StandIn.start()
    val store = QuameRiaAccountStore(ApplicationProvider.getApplicationContext())
    val email = "dueno${System.nanoTime()}@example.com"
    // Uses the first department and its first district, so any geography data with at least one of
    // each will do.
    val department = store.geo().first()
    store.register(RegistrationInput("Ana", "", "López", "", email, "Clave#2024", department.code, department.districts.first().code))
    store.login(email, "Clave#2024")
    // The workspace is created last because it needs the logged-in session.
    store.createWorkspace(BusinessSetupInput("Tienda Ana", FormalStatus.INFORMAL, sector, BusinessProfileAnswers(), null))
    store
}
