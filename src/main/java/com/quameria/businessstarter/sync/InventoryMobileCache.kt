/*
 * Keeps an offline SQLite cache of inventory data for each workspace and actor. It holds four
 * tables: server JSON snapshots, a per-workspace counter that assigns local mobile codes, an
 * identity table linking local item ids to server ids, codes and aliases, and an outbox of pending
 * operations. put/get/all store the raw JSON, while code, acceptCode and bind maintain identities.
 * enqueue, update and retry drive the outbox. snapshot merges cached rows, pending create/bundle
 * jobs and ledger pages over a base AppSnapshot. snapshot calls code and acceptCode, so building a
 * snapshot can write identity and sequence rows.
 */
package com.quameria.businessstarter.sync

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.InventoryMovementRecord
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.inventory.CatalogCodec
import com.quameria.businessstarter.inventory.CommercialDetails
import com.quameria.businessstarter.inventory.Gtin
import com.quameria.businessstarter.inventory.InventoryAccess
import com.quameria.businessstarter.inventory.InventoryDecimal
import com.quameria.businessstarter.inventory.InventoryMath
import com.quameria.businessstarter.inventory.InventoryNotice
import com.quameria.businessstarter.shared.ItemType
import org.json.JSONArray
import org.json.JSONObject

class InventoryMobileCache(private val db: SQLiteDatabase) {
    /**
     * Every instance runs this schema setup on construction; the IF NOT EXISTS clauses make
     * repeating it harmless.
     */
    init {
        // Because the primary key spans workspace, actor, kind and entity, storing the same key
        // again replaces the earlier JSON rather than adding a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS inv_mobile_cache(workspace TEXT NOT NULL,actor TEXT NOT NULL,kind TEXT NOT NULL,entity TEXT NOT NULL,json TEXT NOT NULL,updated INTEGER NOT NULL,PRIMARY KEY(workspace,actor,kind,entity))")
        db.execSQL("CREATE TABLE IF NOT EXISTS inv_mobile_sequence(workspace TEXT PRIMARY KEY,value INTEGER NOT NULL)")
        // UNIQUE(workspace,code) forbids two items in a workspace from sharing a code, so
        // acceptCode must move a colliding holder before it assigns a code.
        db.execSQL("CREATE TABLE IF NOT EXISTS inv_mobile_identity(workspace TEXT NOT NULL,item TEXT NOT NULL,canonical TEXT NOT NULL DEFAULT '',code TEXT NOT NULL,aliases TEXT NOT NULL DEFAULT '[]',PRIMARY KEY(workspace,item),UNIQUE(workspace,code))")
        db.execSQL("CREATE TABLE IF NOT EXISTS inv_mobile_outbox(id TEXT PRIMARY KEY,workspace TEXT NOT NULL,actor TEXT NOT NULL,item TEXT NOT NULL,kind TEXT NOT NULL,payload TEXT NOT NULL,wire TEXT NOT NULL DEFAULT '',stage INTEGER NOT NULL DEFAULT 0,state TEXT NOT NULL DEFAULT 'PENDING',created INTEGER NOT NULL,attempt INTEGER NOT NULL DEFAULT 0,next_attempt INTEGER NOT NULL DEFAULT 0,error TEXT NOT NULL DEFAULT '',result TEXT NOT NULL DEFAULT '{}')")
        val identityColumns = db.rawQuery("PRAGMA table_info(inv_mobile_identity)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        if ("confirmed" !in identityColumns) db.execSQL("ALTER TABLE inv_mobile_identity ADD COLUMN confirmed INTEGER NOT NULL DEFAULT 0")
        db.execSQL("CREATE INDEX IF NOT EXISTS inv_mobile_queue ON inv_mobile_outbox(workspace,actor,state,created)")
    }

    fun put(w:String,a:String,kind:String,id:String,value:JSONObject) {
        // Only "row" objects and the "totals" of "detail" objects are checked for balances; any
        // other kind is stored unvalidated.
        val quantities = if (kind == "row") value else if (kind == "detail") value.optJSONObject("totals") else null
        quantities?.let {
            for (field in listOf("on_hand", "reserved", "blocked", "available", "in_transit")) {
                if (it.has(field) && !it.isNull(field)) {
                    // Each present, non-null balance must parse as micro units; a failure throws
                    // before the insert, so the previously cached JSON stays in place.
                    runCatching { InventoryDecimal.micro(it.getString(field)) }.onFailure { throw IllegalArgumentException(
                        "Este saldo tiene una precisión o rango no admitido en móvil (máximo 3 decimales). Consúltalo en Quillmere Online; no se sustituyó el saldo local.")
                    }
                }
            }
        }
        // CONFLICT_REPLACE overwrites the row for the same key and stamps it with the current
        // time.
        db.insertWithOnConflict("inv_mobile_cache",null,ContentValues().apply{put("workspace",w);put("actor",a);put("kind",kind);put("entity",id);put("json",value.toString());put("updated",System.currentTimeMillis())},SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns null when nothing is cached; singleton kinds such as "context" and "taxonomy" are
     * read through the default entity argument.
     */
    fun get(w:String,a:String,kind:String,id:String="") = db.rawQuery("SELECT json FROM inv_mobile_cache WHERE workspace=? AND actor=? AND kind=? AND entity=?", arrayOf(w,a,kind,id)).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }
    fun all(w:String,a:String,kind:String) = db.rawQuery("SELECT json FROM inv_mobile_cache WHERE workspace=? AND actor=? AND kind=?", arrayOf(w,a,kind)).use { c -> buildList { while (c.moveToNext()) add(JSONObject(c.getString(0))) } }

    /**
     * Returns the code already stored for the item, matched by either its local or canonical id;
     * otherwise it allocates the workspace's next sequence value. For example, a stored value of
     * 41 yields next 42 and code mobileCode(42).
     */
    fun code(w:String,id:String): String {
        // The transaction ties the sequence bump to the identity insert: if insertOrThrow fails,
        // for example on a duplicate code, the new counter value is rolled back with it.
        db.beginTransaction()
        try {
            // The transaction is marked successful before the early return, so the finally block
            // commits the read-only path.
            db.rawQuery("SELECT code FROM inv_mobile_identity WHERE workspace=? AND (item=? OR canonical=?)", arrayOf(w,id,id)).use { if (it.moveToFirst()) { db.setTransactionSuccessful(); return it.getString(0) } }
            val current = db.rawQuery("SELECT value FROM inv_mobile_sequence WHERE workspace=?", arrayOf(w)).use { if (it.moveToFirst()) it.getLong(0) else 0L }
            // addExact throws instead of wrapping when the counter is at Long.MAX_VALUE.
            val next = Math.addExact(current, 1L)
            val mobileCode = InventoryDecimal.mobileCode(next)
            db.insertWithOnConflict("inv_mobile_sequence",null,ContentValues().apply{put("workspace",w);put("value",next)},SQLiteDatabase.CONFLICT_REPLACE)
            db.insertOrThrow("inv_mobile_identity",null,ContentValues().apply{put("workspace",w);put("item",id);put("code",mobileCode)})
            db.setTransactionSuccessful(); return mobileCode
        } finally { db.endTransaction() }
    }

    /**
     * Yields false when the item has no identity row.
     */
    fun confirmed(w:String,id:String) = db.rawQuery("SELECT confirmed FROM inv_mobile_identity WHERE workspace=? AND (item=? OR canonical=?)", arrayOf(w,id,id)).use { it.moveToFirst() && it.getInt(0) == 1 }

    /**
     * Aliases are stored as a JSON array of strings; an unknown item gives an empty list.
     */
    fun aliases(w:String,id:String) = db.rawQuery("SELECT aliases FROM inv_mobile_identity WHERE workspace=? AND (item=? OR canonical=?)", arrayOf(w,id,id)).use { if (!it.moveToFirst()) emptyList() else JSONArray(it.getString(0)).let { array -> (0 until array.length()).map(array::getString) } }

    // Adopts the server's code; an unconfirmed local item already holding it moves to the next sequence value.
    fun acceptCode(w:String,id:String,remote:String): String {
        // Accepts only an all-digit string that parses to a positive Long; "0" and strings too
        // long for a Long fail this check.
        require(remote.all { it in '0'..'9' } && (remote.toLongOrNull() ?: 0L) > 0L) { "Correlativo remoto inválido." }
        val remoteSequence = remote.toLong()
        val mobileCode = InventoryDecimal.mobileCode(remoteSequence)
        // Makes sure the item has an identity row before the lookup below, which may allocate a
        // local code.
        code(w, id)
        db.beginTransaction()
        try {
            val current = db.rawQuery("SELECT item,code,aliases FROM inv_mobile_identity WHERE workspace=? AND (item=? OR canonical=?)", arrayOf(w, id, id)).use {
                check(it.moveToFirst()); Triple(it.getString(0), it.getString(1), it.getString(2))
            }
            // Finds a different item that already holds the remote code.
            val collision = db.rawQuery("SELECT item,confirmed,aliases FROM inv_mobile_identity WHERE workspace=? AND code=? AND item<>?", arrayOf(w, mobileCode, current.first)).use {
                if (it.moveToFirst()) Triple(it.getString(0), it.getInt(1), it.getString(2)) else null
            }
            var sequence = db.rawQuery("SELECT value FROM inv_mobile_sequence WHERE workspace=?", arrayOf(w)).use {
                // The counter is raised to at least the remote value so later local codes do not
                // reuse it. For example, a local counter of 10 and remote "15" gives 15.
                if (it.moveToFirst()) maxOf(it.getLong(0), remoteSequence) else remoteSequence
            }
            if (collision != null) {
                // A collision with a confirmed code throws, and the transaction rolls back every
                // change.
                check(collision.second == 0) { "La API devolvió un correlativo confirmado duplicado." }
                // The unconfirmed holder gets the next value (16 in the example) and keeps the
                // remote code as an alias.
                sequence = Math.addExact(sequence, 1L)
                db.update("inv_mobile_identity", ContentValues().apply {
                    put("code", InventoryDecimal.mobileCode(sequence))
                    put("aliases", JSONArray(collision.third).put(mobileCode).toString())
                }, "workspace=? AND item=?", arrayOf(w, collision.first))
            }
            db.update("inv_mobile_sequence", ContentValues().apply { put("value", sequence) }, "workspace=?", arrayOf(w))
            db.update("inv_mobile_identity", ContentValues().apply {
                put("code", mobileCode)
                put("confirmed", 1)
                // The item's previous code is appended to its aliases unless it already equals the
                // remote code, so searches by the old code still find it.
                put("aliases", if (current.second == mobileCode) current.third else JSONArray(current.third).put(current.second).toString())
            }, "workspace=? AND item=?", arrayOf(w, current.first))
            db.setTransactionSuccessful(); return mobileCode
        } finally { db.endTransaction() }
    }

    /**
     * Creates the identity row first if needed, so the update always has a row to set the remote
     * id on; lookups by that remote id then reach the same row.
     */
    fun bind(w:String,localId:String,remoteId:String) { code(w,localId); db.update("inv_mobile_identity", ContentValues().apply{put("canonical",remoteId)}, "workspace=? AND item=?", arrayOf(w,localId)) }
    /**
     * Looks up by local id only and returns the input id when there is no row or the canonical id
     * is blank.
     */
    fun canonical(w:String,id:String) = db.rawQuery("SELECT canonical FROM inv_mobile_identity WHERE workspace=? AND item=?", arrayOf(w,id)).use { if (it.moveToFirst()) it.getString(0).ifBlank { id } else id }

    fun enqueue(w:String,a:String,id:String,item:String,kind:String,payload:JSONObject) {
        // Enqueueing is idempotent per id. A repeat with the same workspace, actor, kind and
        // payload string is ignored, and any difference throws. The item column is not compared,
        // and payloads are compared by their serialized text, so key order matters.
        job(id)?.let { check(it.getString("workspace") == w && it.getString("actor") == a && it.getString("kind") == kind && it.getString("payload") == payload.toString()) { "No se puede reutilizar una solicitud con otros datos." }; return }
        // The new job takes the column defaults: state PENDING, attempt 0, next_attempt 0 and
        // empty error.
        db.insertOrThrow("inv_mobile_outbox", null, ContentValues().apply { put("id",id);put("workspace",w);put("actor",a);put("item",item);put("kind",kind);put("payload",payload.toString());put("created",System.currentTimeMillis()) })
    }

    /**
     * Jobs come back in insertion (rowid) order; integer columns become Long values and every
     * other column is read as a string.
     */
    fun jobs(w:String,a:String) = db.rawQuery("SELECT * FROM inv_mobile_outbox WHERE workspace=? AND actor=? ORDER BY rowid", arrayOf(w,a)).use { c -> buildList { while (c.moveToNext()) add(JSONObject().also { for (i in c.columnNames.indices) it.put(c.columnNames[i], when(c.getType(i)){Cursor.FIELD_TYPE_INTEGER->c.getLong(i);else->c.getString(i)}) }) } }
    fun job(id:String) = db.rawQuery("SELECT * FROM inv_mobile_outbox WHERE id=?", arrayOf(id)).use { if (!it.moveToFirst()) null else JSONObject().also { o -> for (i in it.columnNames.indices) o.put(it.columnNames[i], when(it.getType(i)){Cursor.FIELD_TYPE_INTEGER->it.getLong(i);else->it.getString(i)}) } }
    /**
     * Accepts only String, Int or Long values; anything else throws before the update runs.
     */
    fun update(id:String,vararg fields:Pair<String,Any>) { db.update("inv_mobile_outbox", ContentValues().apply { fields.forEach { (column,value) -> when(value){is String->put(column,value);is Int->put(column,value);is Long->put(column,value);else->error("Unsupported queue field")} } }, "id=?", arrayOf(id)) }

    /**
     * Every job not yet SYNCED becomes a notice with a Spanish label per kind and its item
     * resolved to the canonical id. A blank error gets a default pending message.
     */
    fun notices(w:String,a:String): List<InventoryNotice> = jobs(w,a).filterNot{it.getString("state")=="SYNCED"}.map{InventoryNotice(it.getString("id"),canonical(w,it.getString("item")),it.getString("state"),when(it.getString("kind")){"transform"->"Producción / bandeo";"adjust"->"Ajuste de existencia";"deactivate"->"Desactivar artículo";"photo"->"Foto pendiente";"edit"->"Editar artículo";"create"->"Crear artículo";else->"Operación de inventario"},it.optString("error").ifBlank{"La operación aún no está confirmada por el servidor."})}

    /**
     * A missing job is a silent no-op, and a job from another workspace or actor throws. Only
     * FAILED_RETRYABLE and REVIEW jobs return to PENDING with an immediate next_attempt; the
     * attempt count is left unchanged.
     */
    fun retry(w:String,a:String,id:String) { val job=job(id)?:return; check(job.getString("workspace")==w&&job.getString("actor")==a); check(job.getString("state") in setOf("FAILED_RETRYABLE","REVIEW")){"Reabre el formulario para corregir un conflicto; no se sustituye su versión a ciegas."}; update(id,"state" to "PENDING","next_attempt" to 0L) }

    fun access(w:String,a:String): InventoryAccess {
        // Without a cached context, a default InventoryAccess asking the user to connect is
        // returned.
        val context = get(w, a, "context") ?: return InventoryAccess(message="Conecta para validar permisos de Inventarios.")
        val permissions = context.optJSONObject("permissions") ?: JSONObject()
        // Only non-virtual warehouses count, and a missing "active" field is treated as active.
        val warehouses = objects(context.optJSONArray("warehouses") ?: JSONArray()).filter { it.optInt("is_virtual") == 0 && it.optInt("active", 1) == 1 }
        // The main warehouse is the first of kind MAIN, or else the first usable warehouse.
        val main = warehouses.firstOrNull { it.optString("kind") == "MAIN" } ?: warehouses.firstOrNull()
        // The raw-material warehouse falls back to the main one, and missing ids become empty
        // strings.
        return InventoryAccess(true, permissions.optBoolean("write"), permissions.optBoolean("view_cost"), permissions.optBoolean("transform"), permissions.optBoolean("configure"), context.optJSONObject("plan")?.optString("code") ?: "", main?.optString("id") ?: "", warehouses.firstOrNull{it.optString("kind")=="RAW"}?.optString("id") ?: main?.optString("id") ?: "")
    }

    fun snapshot(w:String,a:String,base:AppSnapshot): AppSnapshot {
        val access = access(w,a)
        val taxonomy = InventoryTaxonomyCodec.decode(get(w,a,"taxonomy") ?: JSONObject())
        // Base items are the starting point; cached server rows override them by id.
        val byId = base.items.associateBy(ItemRecord::id).toMutableMap()
        all(w,a,"row").forEach { row ->
            val id=row.getString("id"); val old=byId[id]
            // The detail is used only when its item version is at least the row's version, which
            // stops an older detail from masking a newer row.
            val detail=get(w,a,"detail",id)?.takeIf{(it.optJSONObject("item")?.optLong("version",-1L)?:-1L)>=row.optLong("version",0L)}
            val item=detail?.optJSONObject("item")?:row; val totals=detail?.optJSONObject("totals")?:row; val local=get(w,a,"local_details",id)?:JSONObject()
            val old0=old?.details?:CommercialDetails(); val values=item.optJSONObject("variant_values")
            val brandCatalogId=item.optString("brand_id",old0.brandId)
            val remoteMobileCode=item.optString("mobile_code", row.optString("mobile_code"))
            // A valid numeric server code is adopted, which writes identity rows. An item with a
            // valid GTIN barcode gets no mobile code, and any other item is given a local code.
            val mobileCode = when {
                remoteMobileCode.isNotBlank() && remoteMobileCode.all { it in '0'..'9' } && (remoteMobileCode.toLongOrNull() ?: 0L) > 0L -> acceptCode(w,id,remoteMobileCode)
                Gtin.isValid(item.optString("barcode", old0.barcode)) -> ""
                else -> code(w,id)
            }
            // Server fields override the previous details. The code is provisional until
            // confirmed, and any detail alert marks the item as managed from the web. minimumMicro
            // prefers the server value, then local_details, then the old value.
            val details=old0.copy(isBundle=item.optInt("is_bundle",if(old0.isBundle)1 else 0)==1,sku=item.optString("sku",row.optString("sku",old0.sku)),structuredSku=item.optString("structured_sku",item.optString("sku",row.optString("sku"))),legacySkuAlias=old0.legacySkuAlias.ifBlank{old0.sku},mobileCode=mobileCode,codeProvisional=mobileCode.isNotBlank()&&!confirmed(w,id),classificationId=item.optString("classification_id",old0.classificationId),family=item.optString("family",old0.family),group=item.optString("group",old0.group),category=item.optString("category",old0.category),subcategory=item.optString("subtype",old0.subcategory),brandId=brandCatalogId,brand=taxonomy.brands.firstOrNull{it.first.id==brandCatalogId}?.first?.label?:old0.brand,modelId=item.optString("model_id",old0.modelId),variantValues=values?.keys()?.asSequence()?.associateWith(values::optString)?:old0.variantValues,baseItemId=item.optString("parent_id",old0.baseItemId),description=item.optString("description",old0.description),barcode=item.optString("barcode",old0.barcode),minimumMicro=if(item.has("minimum_micro"))item.optLong("minimum_micro") else if(local.has("minimumMicro"))local.optLong("minimumMicro") else old0.minimumMicro,costMethod=item.optString("cost_method",row.optString("cost_method",old0.costMethod)),expiryRequired=item.optInt("expiry_required",row.optInt("expiry_required",if(old0.expiryRequired)1 else 0))==1,tracking=item.optString("tracking",row.optString("tracking","NONE")),managedFromWeb=(detail?.optJSONArray("alerts")?.length()?:0)>0,webStockState=detail?.optJSONArray("alerts")?.optJSONObject(0)?.optString("severity")?:"",serverVersion=item.optLong("version",row.optLong("version",old0.serverVersion)),syncState="SYNCED",searchAliases=aliases(w,id),photoPath=local.optString("photoPath",old0.photoPath),attributes=if(detail?.has("attributes")==true)detail.getJSONArray("attributes").let(::objects).associate{it.optString("attribute_code") to it.optString("value")} else old0.attributes,minimumConfirmed=item.has("minimum_micro"))
            // An unknown or missing type falls back to MERCHANDISE.
            val type=runCatching{ItemType.valueOf(item.optString("type",old?.type?.name?:"MERCHANDISE"))}.getOrDefault(ItemType.MERCHANDISE)
            // Cost and stock value are zero without view-cost permission. Stock value falls back
            // to the old record and, for items seen for the first time, to InventoryMath.amount of
            // cost and on-hand. In-transit adds the server figure to the previous record's value.
            byId[id]=ItemRecord(id,w,item.optString("name",old?.name?:""),type,item.optString("unit_name",old?.unitName?:"unidad"),runCatching{InventoryDecimal.cents(item.optString("sale_price",row.optString("sale_price",InventoryDecimal.money(old?.salePriceCents?:0L))))}.getOrDefault(0L),if(access.viewCost) if(row.has("cost")) runCatching{InventoryDecimal.cents(row.optString("cost","0"))}.getOrDefault(0L) else old?.purchaseCostCents?:0L else 0L,if(totals.has("on_hand")) runCatching{InventoryDecimal.micro(totals.getString("on_hand"))}.getOrDefault(old?.stockMicro?:0L) else old?.stockMicro?:0L,type !in setOf(ItemType.SERVICE,ItemType.PREPARED),row.optInt("active",item.optInt("active",1))==1,details,if(!access.viewCost)0L else if(totals.has("value")) runCatching{InventoryDecimal.cents(totals.getString("value"))}.getOrDefault(0L) else old?.stockValueCents?:InventoryMath.amount(if(access.viewCost) if(row.has("cost")) runCatching{InventoryDecimal.cents(row.optString("cost","0"))}.getOrDefault(0L) else old?.purchaseCostCents?:0L else 0L,if(totals.has("on_hand")) runCatching{InventoryDecimal.micro(totals.getString("on_hand"))}.getOrDefault(old?.stockMicro?:0L) else old?.stockMicro?:0L),if(totals.has("reserved")) runCatching{InventoryDecimal.micro(totals.getString("reserved"))}.getOrDefault(old?.reservedMicro?:0L) else old?.reservedMicro?:0L,(old?.transitMicro?:0L)+(if(totals.has("in_transit")) runCatching{InventoryDecimal.micro(totals.getString("in_transit"))}.getOrDefault(0L) else 0L),if(totals.has("blocked")) runCatching{InventoryDecimal.micro(totals.getString("blocked"))}.getOrDefault(0L) else 0L)
        }
        val pending=jobs(w,a).filterNot{it.getString("state")=="SYNCED"}
        // Pending create and bundle jobs whose canonical id has no server row yet become
        // provisional items built from the job payload.
        pending.filter{it.getString("kind") in setOf("create","bundle")}.forEach{job->val id=canonical(w,job.getString("item")); if(id !in byId){val p=JSONObject(job.getString("payload")); val details=CatalogCodec.decode(p.optString("local_details","{}"),"",p.optString("barcode"),job.getString("kind")=="bundle").copy(mobileCode=p.optString("mobile_code"),syncState=job.getString("state"),codeProvisional=true);byId[id]=ItemRecord(id,w,p.optString("name"),runCatching{ItemType.valueOf(p.optString("type"))}.getOrDefault(ItemType.MERCHANDISE),p.optString("unit","unidad"),InventoryDecimal.cents(p.optString("sale_price","0")),0L,0L,p.optString("type") !in setOf("PREPARED","SERVICE"),details=details)}}
        // Each item takes the state of its first pending non-photo job, and a blank code is filled
        // unless the barcode is a valid GTIN. Cost fields are zeroed without view-cost permission,
        // and inactive items are dropped.
        val items=byId.values.map{item->val state=pending.firstOrNull{canonical(w,it.getString("item"))==item.id&&it.getString("kind")!="photo"}; item.copy(details=item.details.copy(syncState=state?.getString("state")?:item.details.syncState,mobileCode=item.details.mobileCode.ifBlank{if (Gtin.isValid(item.details.barcode)) "" else code(w,item.id)},codeProvisional=item.details.codeProvisional||(item.details.mobileCode.isBlank()&&!Gtin.isValid(item.details.barcode)))).let{if(access.viewCost) it else it.copy(purchaseCostCents=0L,stockValueCents=0L)}}.filter{it.active}
        // Ledger rows from all cached pages are flattened and deduplicated by id; effective_at
        // falls back to created_at.
        val remoteMovements=all(w,a,"ledger").flatMap{page->objects(page.optJSONArray("rows")?: JSONArray())}.distinctBy{it.optString("id")}.map{InventoryMovementRecord(it.getString("id"),it.getString("item_id"),it.optString("item_name"),InventoryDecimal.micro(it.optString("quantity","0")),it.optString("movement_type"),it.optString("reference_id"),it.optString("reference_type"),it.optString("reference_number"),null,it.optLong("effective_at",it.optLong("created_at")),if(access.viewCost&&it.has("value")) InventoryDecimal.cents(it.getString("value")) else null,InventoryDecimal.micro(it.optString("after_quantity","0")),if(access.viewCost&&it.has("after_value")) InventoryDecimal.cents(it.getString("after_value")) else null)}
        // Remote movements come first, so distinctBy keeps the remote copy of a duplicated id; the
        // result is sorted newest first.
        val movements=(remoteMovements+base.inventoryMovements).distinctBy{it.id}.sortedByDescending{it.createdAt}
            .map{if(access.viewCost) it else it.copy(valueCents=null,balanceValueCents=null)}
        // For each item with cached ledger pages, the highest cached page is compared with the
        // page count. For example, cached_page 2 of pages 3 gives a next page of 3, and a final
        // page gives no entry.
        val nextPages=all(w,a,"ledger").filter{it.has("cached_item_id")}.groupBy{it.getString("cached_item_id")}.mapNotNull{(id,pages)->pages.maxByOrNull{p->p.optInt("cached_page",1)}!!.let{p->val page=p.optInt("cached_page",1); if(page<p.optInt("pages",1)) id to page+1 else null}}.toMap()
        return base.copy(items=items,inventoryMovements=movements,inventoryAccess=access,inventoryNotices=notices(w,a),inventoryTaxonomy=taxonomy,inventoryLedgerNextPage=nextPages)
    }
}
