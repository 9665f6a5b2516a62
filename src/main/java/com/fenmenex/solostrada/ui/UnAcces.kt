package com.fenmenex.solostrada.ui

/** Un accès : son nom, le détail écrit dessous, s'il est accordé, et le geste au clic. */
internal class UnAcces(val nom: String, val detail: String, val ok: Boolean, val surClic: (() -> Unit)?)
