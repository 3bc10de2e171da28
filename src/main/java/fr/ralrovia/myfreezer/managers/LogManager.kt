/*
 * Provides a static debug-log call that takes a message and an optional tag.
 */
package fr.ralrovia.myfreezer.managers

class LogManager
{

    companion object {
        fun logDebug(log: String, tag: String = "AD_DLOG")
        {
        }
    }
}
