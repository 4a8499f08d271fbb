/*
 * Declares an empty callback marker interface inside a registry class.
 */
package callbacks

class CallbackRegistry {
    interface Callback
}
