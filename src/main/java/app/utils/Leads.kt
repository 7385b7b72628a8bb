/*
 * Shared lead state: the leads section's path and a process-wide new-lead flag.
 */
package app.utils

object LeadUrls {
    val leadPath = "/vendors/leads"
}

object LeadState {
    var hasNewLead = false
}
