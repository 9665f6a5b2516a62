/*
 * Stand-in for androidx.core's Person (Google's repository only): the name and contact URI of a
 * message's sender.
 */
package androidx.core.app

/** Expéditeur d'un message : nom affiché et URI de contact éventuelle. */
class Person(val name: CharSequence?, val uri: String?)
