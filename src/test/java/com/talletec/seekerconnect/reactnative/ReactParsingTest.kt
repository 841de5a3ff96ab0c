/*
 * Tests parseConfig and parseSendOptions directly on JavaOnlyMap input, with no host: defaults
 * fill missing keys, the double timeout is truncated, configs lacking an identity or its name are
 * refused, and absent send options stay null.
 */
package com.talletec.seekerconnect.reactnative

import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ReactParsingTest {
    /**
     * The icon is an explicit null, which parses to a null icon.
     */
    private val identity = JavaOnlyMap.of("name", "dApp", "uri", "https://d.app", "icon", null)

    @Test
    fun configFallsBackToDefaultsAndDropsTheTimeoutsFraction() {
        val defaults = parseConfig(JavaOnlyMap.of("identity", identity))
        assertNull(defaults.identity.icon)
        assertEquals("solana:mainnet", defaults.chain)
        assertEquals("https://connect.example", defaults.firstConnectWalletBaseUri)
        assertEquals(30_000L, defaults.associationTimeoutMs)
        // JS numbers arrive as doubles.
        val given = parseConfig(JavaOnlyMap.of("identity", identity, "chain", "solana:devnet", "associationTimeoutMs", 1500.9))
        assertEquals("solana:devnet", given.chain)
        // 1500.9 becomes 1500: the fraction is dropped, not rounded.
        assertEquals(1500L, given.associationTimeoutMs)
    }

    @Test
    fun configWithoutIdentityOrItsNameIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { parseConfig(JavaOnlyMap()) }
        assertThrows(IllegalArgumentException::class.java) {
            // An explicit null name is refused just as a missing identity is.
            parseConfig(JavaOnlyMap.of("identity", JavaOnlyMap.of("name", null, "uri", "https://d.app")))
        }
    }

    @Test
    fun sendOptionsLeaveAbsentKeysNull() {
        assertNull(parseSendOptions(null))
        // The double 3.0 becomes the Int 3.
        val options = parseSendOptions(JavaOnlyMap.of("maxRetries", 3.0, "skipPreflight", false))!!
        assertEquals(3, options.maxRetries)
        assertEquals(false, options.skipPreflight)
        // Keys left out stay null instead of taking defaults.
        assertNull(options.commitment)
        assertNull(options.minContextSlot)
    }
}
