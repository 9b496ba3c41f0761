package com.ixdavo.screens

import com.ixdavo.v700.ConfigLoader
import com.ixdavo.v700.sys
import org.junit.rules.ExternalResource
import java.io.File

/** The folders the program writes under /ixdavo (made and removed if missing) and sys.xml as it was. */
class ScreenRule : ExternalResource() {
    private val made = ArrayDeque<File>()
    private var kept: ByteArray? = null

    override fun before() {
        for (dir in listOf("/ixdavo/cfg", "/ixdavo/data")) {
            var f: File? = File(dir)
            while (f != null && !f.exists()) { made.addFirst(f); f = f.parentFile }
            File(dir).mkdirs()
        }
        kept = File(sys.url).takeIf { it.exists() }?.readBytes()
        ConfigLoader.initialize() // the settings as the start loads them; the tests set theirs after
    }

    override fun after() {
        kept?.let { File(sys.url).writeBytes(it) }
        made.forEach { it.deleteRecursively() }
    }
}
