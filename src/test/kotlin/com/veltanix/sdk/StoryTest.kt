/*
 * These tests drive the story engine end to end: each one builds a Story, runs it on the input
 * "exec" and checks the returned Result together with the StoryProgress events it emits. The
 * helpers share one pattern. ref makes a standalone OperationRef, ok makes one that always
 * succeeds, run blocks on story.run while collecting events, and progress keeps only the
 * ProgressUpdate fractions. Retry, repeat, nested, edited and merged groups are judged by the
 * order in which operations ran, the names their retry callbacks recorded and the fractions
 * reported. One test instead sends decorated operations through executeOperation on the product of
 * a Rig.
 */
package com.veltanix.sdk

import com.veltanix.sdk.example.ExampleProduct
import com.veltanix.sdk.product.common.Chunk
import com.veltanix.sdk.product.common.ChunkedBufferIterator
import com.veltanix.sdk.product.operations.ContextKey
import com.veltanix.sdk.product.operations.OperationError
import com.veltanix.sdk.product.operations.OperationRef
import com.veltanix.sdk.product.operations.OperationsContext
import com.veltanix.sdk.product.operations.RetryGroup
import com.veltanix.sdk.product.operations.Story
import com.veltanix.sdk.product.operations.StoryBuilder
import com.veltanix.sdk.product.operations.StoryProgress
import com.veltanix.sdk.product.operations.edit
import com.veltanix.sdk.product.operations.executeOperation
import com.veltanix.sdk.product.operations.merge
import com.veltanix.sdk.product.operations.storyBuilder
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.reflect.KClass
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class StoryTest {

    /**
     * The builder is thrown away, so the returned ref belongs to no story until a test puts it in
     * one.
     */
    private fun <E, O> ref(name: String, block: suspend (E, OperationsContext) -> Result<O>): OperationRef<E, O> =
        StoryBuilder<E, Unit>().operation(name, block)

    private fun ok(name: String) = ref<String, Unit>(name) { _, _ -> Result.success(Unit) }

    /**
     * events defaults to a fresh list so callers that ignore progress can omit it, and runBlocking
     * makes each test synchronous.
     */
    private fun <R> run(story: Story<String, R>, events: MutableList<StoryProgress> = mutableListOf()) =
        runBlocking { story.run("exec", { events += it }) }

    private fun List<StoryProgress>.progress() = filterIsInstance<StoryProgress.ProgressUpdate>().map { it.progress }

    @Test
    fun `story runs its operations in order and reports progress`() {
        val ran = mutableListOf<String>()
        val story = storyBuilder<String, Int>("ordered") {
            operation("a") { e, _ -> ran += "a $e"; Result.success(1) }
            operation("b") { _, _ -> ran += "b"; Result.success(2) }
            // getLastResultValue reads b's result 2, so c returns 3, which becomes the story's
            // result.
            operation("c") { _, ctx -> ran += "c"; Result.success(ctx.getLastResultValue<Int>() + 1) }
        }
        val events = mutableListOf<StoryProgress>()
        assertEquals(Result.success(3), run(story, events))
        assertEquals(listOf("a exec", "b", "c"), ran)
        assertEquals(StoryProgress.WillStart(3), events.first())
        assertIs<StoryProgress.DidEnd>(events.last())
        assertEquals(listOf("a", "b", "c"),
            events.filterIsInstance<StoryProgress.WillStartOperation>().map { it.operation.key.name })
        assertEquals(3, events.filterIsInstance<StoryProgress.DidEndOperation>().size)
        // Three operations give one update after each completes: 1/3, 2/3, then 1.
        assertEquals(listOf(1 / 3f, 2 / 3f, 1f), events.progress())
    }

    @Test
    fun `retry group retries accepted failures up to its count`() {
        fun retry(errors: MutableList<Throwable>, events: MutableList<StoryProgress> = mutableListOf()): Pair<Result<Unit>, List<String>> {
            val retried = mutableListOf<String>()
            val story = storyBuilder<String, Unit>("retry") {
                withRetry<Unit>("group", { it is IOException }, { retried += it }, maxRetryCount = 2) {
                    operation("a") { _, _ -> Result.success(Unit) }
                    operation("b") { _, _ -> errors.removeFirstOrNull()?.let { Result.failure(it) } ?: Result.success(Unit) }
                }
            }
            // The retry callback receives the story input, so each retry appends "exec".
            return run(story, events) to retried
        }

        val events = mutableListOf<StoryProgress>()
        val (passed, retried) = retry(mutableListOf(IOException(), IOException()), events)
        assertTrue(passed.isSuccess)
        assertEquals(listOf("exec", "exec"), retried)
        // The group holds two operations, so a reports 0.5, and each IOException from b drops
        // progress to 0 as the group restarts. The sequence is 0.5, 0 twice, then 0.5 and 1 on the
        // pass that succeeds.
        assertEquals(listOf(0.5f, 0f, 0.5f, 0f, 0.5f, 1f), events.progress())

        // Three failures against maxRetryCount 2 mean the first run and both retries all fail. The
        // error is NoMoreRetryLeft, with the last IOException as its cause.
        val exhausted = retry(MutableList(3) { IOException() }).first.exceptionOrNull()
        assertIs<OperationError.NoMoreRetryLeft>(exhausted)
        assertIs<IOException>(exhausted.cause)

        val refused = IllegalStateException("refused")
        // The filter rejects IllegalStateException, so the group stops at once, the same exception
        // object comes back and the callback never runs.
        val (stopped, noRetry) = retry(mutableListOf(refused))
        assertSame(refused, stopped.exceptionOrNull())
        assertEquals(emptyList(), noRetry)
    }

    @Test
    fun `repeat group visits each element once`() {
        fun visits(opensStory: Boolean): List<Int?> {
            val seen = mutableListOf<Int?>()
            val story = storyBuilder<String, Unit>("repeat") {
                // opensStory decides whether the repeat group is the story's first operation,
                // which checks that the group visits the same elements at index 0.
                if (!opensStory) operation("first") { _, _ -> Result.success(Unit) }
                // The test expects this iterator to yield three chunks with ids 1, 2 and 3. The
                // block gets a key under which the current element is readable from the context.
                withRepeat<Chunk, Unit>(ChunkedBufferIterator(ByteBuffer.allocate(3), 1), "chunks") { key ->
                    operation("visit") { _, ctx -> seen += ctx.getData(key)?.id; Result.success(Unit) }
                }
            }
            assertTrue(run(story).isSuccess)
            return seen
        }
        assertEquals(listOf(1, 2, 3), visits(opensStory = false))
        assertEquals(listOf(1, 2, 3), visits(opensStory = true))
    }

    @Test
    fun `nested and composed stories build and run`() {
        val events = mutableListOf<StoryProgress>()
        val nested = storyBuilder<String, String>("outer") {
            // The mapping turns "exec" into 4, which is the inner operations' input. The inner
            // result "length 4" becomes the last result that "last" extends.
            nestedStory<Int, String>("inner", { e -> e.length }) {
                operation("one") { _, _ -> Result.success("one") }
                operation("length") { n, _ -> Result.success("length $n") }
            }
            operation("last") { _, ctx -> Result.success(ctx.getLastResultValue<String>() + "!") }
        }
        assertEquals(Result.success("length 4!"), run(nested, events))
        // The two inner operations plus "last" count as three steps of outer progress.
        assertEquals(listOf(1 / 3f, 2 / 3f, 1f), events.progress())

        val composed = storyBuilder<String, Unit>("composed") {
            story<Unit>("part") {
                operation("x") { _, _ -> Result.success(Unit) }
                operation("y") { _, _ -> Result.success(Unit) }
            }
            wait(10.milliseconds, "pause")
        }
        // story() adds x and y straight into the parent's flat operation list, and wait adds one
        // operation named "pause".
        assertEquals(listOf("x", "y", "pause"), composed.operationRefs.map { it.key.name })
        assertTrue(run(composed).isSuccess)
    }

    @Test
    fun `failing stories end with their error`() {
        // A story with no operations fails with this message and runs nothing.
        assertEquals("No operations provided for story execution",
            run(storyBuilder<String, Unit>("empty") {}).exceptionOrNull()?.message)

        val thrown = run(storyBuilder<String, Unit>("throws") {
            operation<Unit>("boom") { _, _ -> throw IllegalStateException("boom") }
        }).exceptionOrNull()
        // A thrown exception, unlike a returned failure, is wrapped in ExecuteFailure, with the
        // original exception as its cause.
        assertIs<OperationError.ExecuteFailure>(thrown)
        assertEquals("boom", thrown.cause?.message)
    }

    @Test
    fun `decorators change how an operation runs in a story`() {
        // single wraps one operation in a one-step story built with the Story constructor.
        fun <O> single(op: OperationRef<String, O>): Result<O> = run(Story("single", listOf(op)))

        var ran = false
        // A gate returning false skips the body, so the result is Skipped and ran stays false.
        val gated = single(ref<String, Unit>("gated") { _, _ -> ran = true; Result.success(Unit) }.withGate { _, _ -> false })
        assertIs<OperationError.Skipped>(gated.exceptionOrNull())
        assertTrue(!ran)
        val gatedThenNext = ref<String, Unit>("gated") { _, _ -> Result.success(Unit) }.withGate { _, _ -> false }
            .afterSuccess { _, _, _, _ -> ran = true }
        // In a longer story a skipped step does not fail the story. The next step's Unit becomes
        // the result, and the skipped step's afterSuccess is not called.
        assertEquals(Result.success(Unit), run(Story("gate then next", listOf(gatedThenNext, ok("next")))))
        assertTrue(!ran)

        // verify rejects the value 1, turning a success into a failure whose message names the
        // operation.
        assertEquals("Verification failed for operation: checked",
            single(ref<String, Int>("checked") { _, _ -> Result.success(1) }.verify { it > 1 }).exceptionOrNull()?.message)

        val failing = { error: Throwable -> ref<String, String>("failing") { _, _ -> Result.failure(error) } }
        // successOrDefault swaps a failure for the default only when the predicate accepts the
        // error; any other error passes through.
        assertEquals(Result.success("default"),
            single(failing(IOException()).successOrDefault("default") { it is IOException }))
        assertIs<IllegalStateException>(
            single(failing(IllegalStateException()).successOrDefault("default") { it is IOException }).exceptionOrNull())
        assertEquals(Result.success("from io"),
            single(failing(IOException("io")).successOrDefaultWithBlock({ it is IOException }) { "from ${it.message}" }))
        assertIs<IllegalStateException>(single(failing(IllegalStateException())
            .successOrDefaultWithBlock({ it is IOException }) { "fallback" }).exceptionOrNull())

        val calls = mutableListOf<String>()
        val around = ref<String, String>("around") { _, _ -> calls += "op"; Result.success("value") }
            .before { _, _ -> calls += "before" }
            .after { _, _, attempt -> calls += "after ${attempt.result.getOrNull()}" }
            .afterSuccess { _, _, _, value -> calls += "success $value" }
        assertEquals(Result.success("value"), single(around))
        // The hooks run in this order: before, then the body, then after with the attempt's
        // result, then afterSuccess with the value.
        assertEquals(listOf("before", "op", "after value", "success value"), calls)

        val key = ContextKey<Unit>("other")
        // updateName and updateKey return refs carrying the new name or the given key object.
        assertEquals("renamed", ok("old").updateName("renamed").key.name)
        assertSame(key, ok("old").updateKey(key).key)
    }

    @Test
    fun `decorators that hook run take effect through executeOperation`() = runBlocking<Unit> {
        // Rig plugs the stub board in run-time mode by default, so isDfu is false below.
        val product = Rig().product
        val seen = mutableListOf<String>()
        val recovered = ref<ExampleProduct, String>("fails") { _, _ -> Result.failure(IOException()) }
            .successOrDefault("default") { it is IOException }
            .after { _, _, attempt -> seen += "after ${attempt.result.getOrNull()}" }
            .afterSuccess { _, _, _, value -> seen += "success $value" }
        assertEquals(Result.success("default"), product.executeOperation(recovered).await())
        // after already sees "default", so the recovery takes effect before the after hooks run.
        assertEquals(listOf("after default", "success default"), seen)

        val gated = ref<ExampleProduct, Unit>("dfu only") { _, _ -> seen += "ran"; Result.success(Unit) }
            .withGate { p, _ -> p.isDfu() }
            .afterSuccess { _, _, _, _ -> seen += "success" }
        // The gate fails, so neither "ran" nor "success" is recorded and the result is Skipped.
        assertIs<OperationError.Skipped>(product.executeOperation(gated).await().exceptionOrNull())
        assertEquals(Result.success("default"), product.executeOperation(recovered).await())
        // The second run of recovered adds two more entries, giving 4, which confirms the gated
        // body and its hook never ran.
        assertEquals(4, seen.size)
    }

    @Test
    fun `editing a story places operations and keeps groups in step`() {
        val story = storyBuilder<String, Unit>("edited") {
            operation("a") { _, _ -> Result.success(Unit) }
            withRetry<Unit>("group") {
                operation("b") { _, _ -> Result.success(Unit) }
                operation("c") { _, _ -> Result.success(Unit) }
            }
        }
        // Edits apply in order. add(5) lands after start, a, b, b2 and c, patching c renames it,
        // patching b2 replaces it with a new ref named b3, and withRetry adds a second group over
        // start and a.
        story.edit {
            insertAfter<Unit>("b") { operation("b2") { _, _ -> Result.success(Unit) } }
            insertBefore<Unit>("a", ok("start"))
            add(5, ok("end"))
            patch<Unit>("c") { it.updateName("c2") }
            patch<Unit>("b2") { ok("b3") }
            withRetry("around a", 1, filterOps { it.key.name in setOf("start", "a") })
        }
        assertEquals(listOf("start", "a", "b", "b3", "c2", "end"), story.operationRefs.map { it.key.name })
        // The existing group follows its members: b2 was inserted inside it after b, and the
        // patches replaced members in place. The new group comes second.
        assertEquals(listOf(listOf("b", "b3", "c2"), listOf("start", "a")),
            story.allGroups.map { group -> group.operationRefs.map { it.key.name } })
        assertTrue(run(story).isSuccess)
        // Naming an operation the story lacks throws IndexOutOfBoundsException.
        assertFailsWith<IndexOutOfBoundsException> { story.edit { insertAfter<Unit>("missing", ok("x")) } }
    }

    @Test
    fun `merged retry group retries when any member accepts the error`() {
        fun runMerged(errors: MutableList<Throwable>): Pair<Result<Unit>, List<String>> {
            val retried = mutableListOf<String>()
            val flaky = ref<String, Unit>("flaky") { _, _ -> errors.removeFirstOrNull()?.let { Result.failure(it) } ?: Result.success(Unit) }
            // Each group records its own name when it retries and accepts only one exception
            // class.
            fun group(name: String, max: Int, accepts: KClass<out Throwable>) =
                RetryGroup(listOf<OperationRef<String, *>>(flaky), ContextKey(name), max, { retried += name }, { accepts.isInstance(it) })
            // merge folds the two groups into one group over the same operation.
            val merged = listOf(group("io", 1, IOException::class), group("state", 3, IllegalStateException::class)).merge()
            return run(Story<String, Unit>("merged", listOf(flaky), listOf(merged))) to retried
        }

        val (passed, retried) = runMerged(mutableListOf(IOException(), IllegalStateException(), IOException()))
        assertTrue(passed.isSuccess)
        // Every retry calls both callbacks, io then state, whichever member accepted the error.
        assertEquals(List(3) { listOf("io", "state") }.flatten(), retried)
        // Three mixed errors still succeed, yet four IOExceptions exhaust the merged group,
        // although io alone allows one retry.
        assertIs<OperationError.NoMoreRetryLeft>(runMerged(MutableList(4) { IOException() }).first.exceptionOrNull())
        // No member accepts IllegalArgumentException, so the story fails without a retry.
        assertIs<IllegalArgumentException>(runMerged(mutableListOf(IllegalArgumentException())).first.exceptionOrNull())
    }
}
