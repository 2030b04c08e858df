package com.talberix.vpn

/**
 * Outcome of provisioning a VPN config:
 *
 * - [Success]: the config was provisioned.
 * - [NotAuthorized]: the server rejected the device.
 * - [Failure]: any other problem, described by [Failure.message].
 */
sealed interface ProvisionResult {
    /**
     * Success and NotAuthorized carry no data, so each is one shared instance.
     */
    object Success : ProvisionResult
    object NotAuthorized : ProvisionResult
    data class Failure(val message: String) : ProvisionResult
}
