/*
 * The content provider of authority <package>.serveur through which the helper's services worker
 * hands its IServeur binder to the app: the worker calls "remettre" with the binder in the extras
 * under Serveur.CLE_BINDER, and the binder goes to ServeurMaison.recu. It holds no data, so the
 * table methods answer nothing.
 */
package com.fenmenex.solostrada.serveur

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/**
 * Boîte aux lettres du serveur : reçoit le binder des services et le remet à [ServeurMaison].
 */
class FournisseurServeur : ContentProvider() {

    override fun onCreate() = true

    /** `remettre` : le binder des services, sous la clé [Serveur.CLE_BINDER] des extras. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method == Serveur.METHODE_REMISE) extras?.getBinder(Serveur.CLE_BINDER)?.let { ServeurMaison.recu(it) }
        return null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
