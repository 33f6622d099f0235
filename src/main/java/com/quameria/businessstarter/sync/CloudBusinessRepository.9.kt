package com.quameria.businessstarter.sync

import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.data.BusinessRepository
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.data.ItemInput
import com.quameria.businessstarter.data.RecipeComponentInput
import com.quameria.businessstarter.inventory.CatalogDraft
import com.quameria.businessstarter.inventory.CommercialDetails
import com.quameria.businessstarter.shared.FiscalProfile
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.UUID

// Business repository backed by the cloud; business setup is serialised by a mutex.
class CloudBusinessRepository(
    private val accountStore: AccountStore,
    database: BusinessStarterDatabase,
    private val transport: CloudTransport,
    private val json: JsonCodec,
    private val cursor: CursorStore,
) : BusinessRepository {
    @Volatile
    private var generation: Long = 0L
    private val mutex = Mutex()
    private val inventory = SharedInventoryCoordinator(accountStore, database, transport, json)

    private fun fiscal(p: FiscalProfile): JSONObject = payload(
        "legalName" to p.legalName,
        "nit" to p.nit,
        "nrc" to p.nrc,
        "economicActivityCode" to p.economicActivityCode,
        "economicActivityName" to p.economicActivityName,
        "fiscalAddress" to p.fiscalAddress,
        "department" to p.department,
        "municipality" to p.municipality,
        "email" to p.email,
        "phone" to p.phone,
    )

    override suspend fun createBusiness(input: BusinessSetupInput) {
        // Serialises concurrent setups so the identity read, bootstrap call and accept run as one
        // unit per repository.
        mutex.withLock {
            val (workspace, actor) = identity()
            // Snapshot taken before the request suspends, so accept receives the generation as it
            // stood when bootstrap began, not whatever it became while the call was in flight.
            val generation = generation
            val data = payload(
                "workspace_id" to workspace,
                "answers" to payload(
                    "preparesProducts" to input.answers.preparesProducts,
                    "resellsProducts" to input.answers.resellsProducts,
                    "givesCredit" to input.answers.givesCredit,
                    "buysOnCredit" to input.answers.buysOnCredit,
                    "hasEmployees" to input.answers.hasEmployees,
                    "takesOrders" to input.answers.takesOrders,
                    "tracksStock" to input.answers.tracksStock,
                ),
            )
            val response = api("POST", "bootstrap", data)
            accept(response, workspace, actor, generation)
        }
    }

    override suspend fun formalizeBusiness(profile: FiscalProfile) {
        // Runs outside the mutex, unlike createBusiness.
        command("business.formalize", payload("profile" to fiscal(profile)))
    }

    override suspend fun addItem(input: ItemInput) {
        // Plain items become catalog drafts with category "General"; the created id is discarded.
        createCatalog(
            CatalogDraft(
                input.name,
                input.type,
                input.unitName,
                input.salePriceCents,
                CommercialDetails(category = "General"),
            ),
        )
    }

    override suspend fun createCatalog(draft: CatalogDraft): String =
        inventoryWrite { workspace, actor -> inventory.create(workspace, actor, draft) }

    override suspend fun editCatalog(id: String, draft: CatalogDraft) {
        // Returns id only to satisfy the String result inventoryWrite expects; editCatalog itself
        // returns nothing.
        inventoryWrite { workspace, actor -> inventory.edit(workspace, actor, id, draft); id }
    }

    override suspend fun saveRecipe(
        productId: String,
        components: List<RecipeComponentInput>,
        expectedRevision: Long?,
    ) {
        val data = payload("id" to productId, "components" to components(components)).apply {
            expectedRevision?.let { put("expectedRevision", it) }
        }
        // Deterministic request id so the same recipe save is deduplicated
        val request = UUID.nameUUIDFromBytes(
            "${accountStore.current()?.id}|recipe|$data".toByteArray(),
        ).toString()
        // Because the request id hashes the JSON text, a null expectedRevision leaves the key out,
        // and a different revision gives a different id. With no current account, the id hashes
        // the literal "null".
        queuedCommand("recipe.save", data, request)
    }

}
