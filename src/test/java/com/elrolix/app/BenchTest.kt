/*
 * Starts MainActivity with a "bench" extra naming examples/bench/spec.json and checks the JSON
 * result file written beside that spec. It lists the folder first so only new "result-" files
 * count, then waits on the "tmbench" log tag. It reads the result, deletes it, and checks the ort,
 * tflite and llm sections case by case, by index.
 */
package com.elrolix.app

import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BenchTest {
    @Test
    fun theBenchExtraRunsEachCaseAndWritesTheResultBesideTheSpec() {
        val spec = File("examples/bench/spec.json").absoluteFile
        // The snapshot keeps a result file left from an earlier run out of results().
        val before = spec.parentFile.listFiles()!!.toSet()
        Host.start(Intent(Host.app, MainActivity::class.java).putExtra("bench", spec.path))
        fun results() = spec.parentFile.listFiles()!!.filter { it !in before && it.name.startsWith("result-") }
        // The runner logs DONE once the result file is written whole.
        assertTrue(Host.until(300) { ShadowLog.getLogsForTag("tmbench").any { it.msg == "DONE" } })
        // single() throws if no new result file appeared, or if more than one did.
        val file = results().single()
        // Deleting the result right after reading it keeps repeated runs from leaving files in the
        // examples folder.
        val out = JSONObject(file.readText()).also { file.delete() }
        fun case(section: String, i: Int) = out.getJSONArray(section).getJSONObject(i)
        assertEquals("cpu", case("ort", 0).getString("ep"))
        // The first ort case runs on the cpu provider and records three timings in runMs.
        assertEquals(3, case("ort", 0).getJSONArray("runMs").length())
        assertTrue(case("ort", 1).getString("error").contains("XNNPACK"))
        // The identity model's output is compared with the ONNX model's on the same image.
        assertTrue(case("tflite", 0).has("meanAbs"))
        assertTrue(case("tflite", 1).getString("error").contains("GPU"))
        assertEquals(32, case("llm", 0).getJSONArray("runs").getJSONObject(0).getInt("promptTokens"))
        assertTrue(case("llm", 1).getDouble("tgTokS") > 0)
        // A case that fails after its model loaded still unloads it.
        assertTrue(case("llm", 2).has("error"))
        // Zero layers from LlamaEngine is what shows here that no llm model stayed loaded after
        // the run.
        assertEquals(0, LlamaEngine.nLayers())
        assertEquals(2, case("llm", 3).getJSONArray("runs").length())
        assertTrue(case("llm", 4).getString("error").contains("GPU"))
        // Only cases 2 and 4 are expected to fail, so the other three must carry no error.
        for (i in listOf(0, 1, 3)) assertFalse(case("llm", i).has("error"))
    }
}
