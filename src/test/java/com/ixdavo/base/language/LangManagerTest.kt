/*
 * Checks LangManager's custom language packs. The first test writes an ini pack and a list entry,
 * loads the pack for app_name, and reads the replaced text through the singleton. The second
 * builds a new manager through the private constructor for each step, standing for a fresh app
 * start. It checks that saving and removing keep what the list file already holds. Both tests use
 * temporary list files and delete what they created in finally blocks.
 */
package com.ixdavo.base.language

import com.ixdavo.panel.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.io.File

/** J2: a custom language pack in the list is read and its texts replace the packaged ones. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LangManagerTest {

    @Test
    fun customLanguageFileReplacesStrings() {
        val context = RuntimeEnvironment.getApplication()
        val langDir = File("/ixdavo/data/lang")
        // Collects langDir and each of its ancestors that does not exist yet, deepest first. The
        // cleanup therefore deletes only directories this test made, and each one is already empty
        // when its turn comes.
        val made = generateSequence(langDir) { it.parentFile }.filter { !it.exists() }.toList()
        val list = File.createTempFile("lang_list", ".xml")
        val pack = File(langDir, "leaf_test_fr.ini")
        try {
            langDir.mkdirs()
            pack.writeText("; French\nPanel = Tableau\n")
            val obj = LangObj().apply { id = "1"; fileName = pack.name; name = "Français"; lang = "fr_FR" }
            val manager = LangManager.getInstance()
            // The list path and the 5 used here are passed again to loadCustomLang, so the load
            // finds the entry saved here.
            manager.saveLcdLang(obj, 5, list.path)

            // Only the app_name field is offered for replacement, and the second array is empty.
            manager.loadCustomLang(context, arrayOf(R.string::class.java.getField("app_name")), arrayOf(), list.path, 5, 0)
            assertEquals("Tableau", manager.getString(context.resources, R.string.app_name))
            assertEquals(pack.name, manager.getSelectedFileName())
        } finally {
            // The reset runs even when an assertion fails, so the singleton's replaced texts do
            // not carry over into other tests.
            LangManager.getInstance().resetToDefaultLang()
            list.delete()
            pack.delete()
            made.forEach { it.delete() }
        }
    }

    @Test
    fun savingOrRemovingAfterARestartKeepsTheSavedLanguages() {
        // Each manager is a new start of the app, which has not read the list file yet.
        fun started() = LangManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        fun lang(id: String) = LangObj().apply { this.id = id; fileName = "$id.ini"; name = id; lang = "fr_FR" }
        val list = File.createTempFile("lang_list", ".xml")
        try {
            started().saveLcdLang(lang("a"), 5, list.path)
            started().saveLcdLang(lang("b"), 5, list.path)
            // Both ids come back, although each save came from a fresh manager. Saving therefore
            // adds to the file on disk rather than replacing it with a one-entry list.
            assertEquals(listOf("a", "b"), started().loadLangList(list.path, 5).map { it.id })
            started().removeLcdLang(lang("b"), 5, list.path)
            // Removing b from yet another fresh manager leaves a, so removal also starts from the
            // stored list.
            assertEquals(listOf("a"), started().loadLangList(list.path, 5).map { it.id })
        } finally {
            list.delete()
        }
    }
}
