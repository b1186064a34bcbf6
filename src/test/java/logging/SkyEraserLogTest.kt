package logging

import app.log.LogRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import user.Author

@RunWith(RobolectricTestRunner::class)
class SkyEraserLogTest {
    @Test
    fun formatsLinesThroughLog() {
        SkyEraserLog.logDebug("Sky", "done %d of %s", 3, "5")
        SkyEraserLog.logWarning(null, "bad")
        SkyEraserLog.enabled = false
        SkyEraserLog.logDebug("Sky", "hidden")
        SkyEraserLog.enabled = true
        val lines = ShadowLog.getLogsForTag("AuthorLandscape.SkyEraser").map { it.msg }
        assertEquals(listOf("[Sky]: done 3 of 5", "[AuthorLandscape.SkyEraser]: [null]: bad"), lines)
    }

    @Test
    fun logRecordHashesTitleAuthorMessage() {
        val a = LogRecord().apply { title = "t"; message = "m"; level = 1 }
        val b = LogRecord().apply { title = "t"; message = "m"; level = 3 }
        assertEquals(a.hashCode(), b.hashCode())
        b.author = Author("other")
        assertNotEquals(a.hashCode(), b.hashCode())
        assertFalse(a.isActive)
        a.addItem(b)
        a.addItem(LogRecord())
        assertEquals(2, a.items.size)
    }
}
