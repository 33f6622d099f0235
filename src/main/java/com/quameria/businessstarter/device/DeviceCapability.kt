/*
 * Device features tracked for permissions, each with a Spanish display title.
 */
package com.quameria.businessstarter.device

internal enum class DeviceCapability(val title: String) {
    CAMERA("Cámara"),
    CONTACTS("Contactos"),
    PHOTOS("Fotos"),
    DOCUMENTS("Documentos"),
    NOTIFICATIONS("Notificaciones"),
}
