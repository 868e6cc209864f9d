/*
 * Checks that ResourceIds.ColorIds.a serves the exact constant the test expects.
 */
package app.resources

import org.junit.Assert.assertEquals
import org.junit.Test

class ResourceIdsTest {

    @Test
    fun servesItsConstants() {
        assertEquals(2131099648, ResourceIds.ColorIds.a)
    }
}
