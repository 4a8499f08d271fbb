/*
 * Declares a holder exposing one nullable value.
 */
package results

interface ResultHolder {
    val value: Any?
}
