// Stand-in for BidMachine's error type (ad SDK, not served).
package io.bidmachine.utils

/**
 * Carries only a message, without the error code of the real type.
 */
class BMError(val message: String)
