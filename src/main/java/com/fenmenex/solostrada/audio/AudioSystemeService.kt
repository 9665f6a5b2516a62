/*
 * The audio binder that the helper's services worker hands out through IServeur.audio. No caller
 * invokes a method on it yet, so it is a plain Binder kept alive in the worker, under the shell
 * identity, with the context it was made with.
 */
package com.fenmenex.solostrada.audio

import android.content.Context
import android.os.Binder

/**
 * Le service audio du serveur : un binder sans méthode, tenu par l'ouvrier.
 */
class AudioSystemeService(private val ctx: Context) : Binder()
