/*
 * Upgrades the inventory schema in place on a single SQLiteDatabase. It adds item columns,
 * backfills each existing item's sku and stock_value_cents, and only then creates the unique
 * indexes and triggers that would otherwise reject that backfill. It then extends movement
 * history, creates the operation, incoming-stock, request and reservation tables, and seeds
 * reservations from open sales. The statements must run in this order, because later ones depend
 * on columns, tables and rows made by earlier ones.
 */
package com.quameria.businessstarter.inventory

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

object InventoryMigration {
    fun upgrade(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE items ADD COLUMN sku TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE items ADD COLUMN barcode TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE items ADD COLUMN details_json TEXT NOT NULL DEFAULT '{}'")
        db.execSQL("ALTER TABLE items ADD COLUMN is_bundle INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE items ADD COLUMN stock_value_cents INTEGER NOT NULL DEFAULT 0")
        db.rawQuery("SELECT id,stock_micro,purchase_cost_cents FROM items", null).use { c ->
            while (c.moveToNext()) {
                // A negative stock or cost throws IllegalStateException and stops the upgrade
                // before the unique indexes and triggers below exist.
                check(c.getLong(1) >= 0L && c.getLong(2) >= 0L) { "Hay existencias o costos negativos. Revisá los datos antes de migrar." }
                db.update("items", ContentValues().apply {
                    // Gives every existing row a distinct SKU from its id, so the unique index
                    // below does not hit duplicates of the '' default; for example, id "a1-b2"
                    // becomes "LEG-A1B2".
                    put("sku", "LEG-" + c.getString(0).replace("-", "").uppercase())
                    put("stock_value_cents", InventoryMath.amount(c.getLong(2), c.getLong(1)))
                }, "id=?", arrayOf(c.getString(0)))
            }
        }
        // Uniqueness is per organization and case-insensitive, so "leg-a1b2" and "LEG-A1B2" clash
        // within one organization.
        db.execSQL("CREATE UNIQUE INDEX inventory_sku_unique ON items(organization_id,sku COLLATE NOCASE)")
        // The partial WHERE lets any number of items keep the empty default barcode.
        db.execSQL("CREATE UNIQUE INDEX inventory_barcode_unique ON items(organization_id,barcode COLLATE NOCASE) WHERE barcode<>''")
        // Created after the sku backfill, because the backfill itself changes sku and this trigger
        // would abort it.
        db.execSQL("CREATE TRIGGER inventory_identity_lock BEFORE UPDATE OF sku,type,unit_name,is_bundle ON items WHEN NEW.sku<>OLD.sku OR NEW.type<>OLD.type OR NEW.unit_name<>OLD.unit_name OR NEW.is_bundle<>OLD.is_bundle BEGIN SELECT RAISE(ABORT,'SKU, unidad base y modo de inventario son inmutables'); END")
        db.execSQL("CREATE TRIGGER inventory_nonnegative BEFORE UPDATE OF stock_micro,stock_value_cents ON items WHEN NEW.stock_micro<0 OR NEW.stock_value_cents<0 BEGIN SELECT RAISE(ABORT,'Inventario negativo no permitido'); END")

        // Left nullable with no default, so movements that already exist get NULL in the three new
        // columns.
        db.execSQL("ALTER TABLE inventory_movements ADD COLUMN value_cents INTEGER")
        db.execSQL("ALTER TABLE inventory_movements ADD COLUMN balance_micro INTEGER")
        db.execSQL("ALTER TABLE inventory_movements ADD COLUMN balance_value_cents INTEGER")
        db.execSQL("CREATE INDEX inventory_item_history ON inventory_movements(organization_id,item_id,created_at)")
        db.execSQL("CREATE TABLE inventory_operations(id TEXT PRIMARY KEY,organization_id TEXT NOT NULL,item_id TEXT NOT NULL,kind TEXT NOT NULL,quantity_micro INTEGER NOT NULL,planned_micro INTEGER NOT NULL,total_cost_cents INTEGER NOT NULL,extra_cost_cents INTEGER NOT NULL,reference TEXT NOT NULL,notes TEXT NOT NULL,created_at INTEGER NOT NULL,FOREIGN KEY(item_id) REFERENCES items(id))")
        db.execSQL("CREATE TABLE inventory_operation_lines(id TEXT PRIMARY KEY,organization_id TEXT NOT NULL,operation_id TEXT NOT NULL,item_id TEXT NOT NULL,sku_snapshot TEXT NOT NULL,name_snapshot TEXT NOT NULL,quantity_micro INTEGER NOT NULL,cost_cents INTEGER NOT NULL,allocated_price_cents INTEGER NOT NULL,FOREIGN KEY(operation_id) REFERENCES inventory_operations(id),FOREIGN KEY(item_id) REFERENCES items(id))")
        db.execSQL("CREATE TABLE incoming_stock(id TEXT PRIMARY KEY,organization_id TEXT NOT NULL,item_id TEXT NOT NULL,quantity_micro INTEGER NOT NULL,received_micro INTEGER NOT NULL DEFAULT 0,supplier TEXT NOT NULL,reference TEXT NOT NULL,cancelled INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL,FOREIGN KEY(item_id) REFERENCES items(id))")
        db.execSQL("CREATE TABLE inventory_requests(organization_id TEXT NOT NULL,request_id TEXT NOT NULL,fingerprint TEXT NOT NULL,PRIMARY KEY(organization_id,request_id))")
        db.execSQL("CREATE TABLE sale_stock_requirements(id TEXT PRIMARY KEY,organization_id TEXT NOT NULL,sale_id TEXT NOT NULL,sale_line_id TEXT NOT NULL,item_id TEXT NOT NULL,quantity_micro INTEGER NOT NULL,FOREIGN KEY(sale_id) REFERENCES sales(id),FOREIGN KEY(sale_line_id) REFERENCES sale_lines(id),FOREIGN KEY(item_id) REFERENCES items(id))")
        db.execSQL("CREATE INDEX reservations_lookup ON sale_stock_requirements(organization_id,item_id,sale_id)")

        // Reserves stock for open sales (PENDING, PREPARING, READY), one row per sale line of a
        // stock-tracked item, with a random 32-hex-character id.
        db.execSQL("INSERT INTO sale_stock_requirements SELECT lower(hex(randomblob(16))),sl.organization_id,sl.sale_id,sl.id,sl.item_id,sl.quantity_micro FROM sale_lines sl JOIN sales s ON s.id=sl.sale_id JOIN items i ON i.id=sl.item_id WHERE s.status IN ('PENDING','PREPARING','READY') AND i.track_stock=1")
        // Prepared and service lines reserve each recipe component instead, rounding up: 333 per
        // unit × 1001 gives (333333+999)/1000 = 334.
        db.execSQL("INSERT INTO sale_stock_requirements SELECT lower(hex(randomblob(16))),sl.organization_id,sl.sale_id,sl.id,rc.component_item_id,(rc.quantity_micro_per_unit*sl.quantity_micro+999)/1000 FROM sale_lines sl JOIN sales s ON s.id=sl.sale_id JOIN items i ON i.id=sl.item_id JOIN recipe_components rc ON rc.product_item_id=i.id AND rc.organization_id=i.organization_id WHERE s.status IN ('PENDING','PREPARING','READY') AND i.type IN ('PREPARED','SERVICE')")
        // OR IGNORE skips any row that conflicts with an existing key, so organizations that
        // already hold PRODUCTION cause no error.
        db.execSQL("INSERT OR IGNORE INTO capabilities(organization_id,capability) SELECT id,'PRODUCTION' FROM organizations WHERE sector='FOOD_AND_BEVERAGE'")
    }
}
