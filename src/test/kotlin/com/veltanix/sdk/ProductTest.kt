/*
 * Checks the product layer on the stub USB engine. The registry is followed as boards are plugged
 * and unplugged, including a product kept through a short unplug while it has a job running. A
 * product built without a registry is checked for its mount and unmount cycle, reopening and what
 * its modules see. The product's queue is checked to run one job at a time in submission order,
 * keep going after a failing job, record operation attempts in a context, and refuse work once the
 * registry has stopped.
 */
package com.veltanix.sdk

import com.veltanix.sdk.example.ExampleProduct
import com.veltanix.sdk.product.ProductRegistry
import com.veltanix.sdk.product.UsbProductInfo
import com.veltanix.sdk.product.UsbProductModuleInterface
import com.veltanix.sdk.product.operations.OperationsContext
import com.veltanix.sdk.product.operations.executeOperation
import com.veltanix.sdk.stubs.StubDfuBoard
import com.veltanix.sdk.stubs.StubUsbEngine
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ProductTest {

    private class RecordingListener : ProductRegistry.Listener<ExampleProduct> {
        /**
         * The list is a concurrent one because removal events arrive on other threads while the
         * test thread polls it in waitUntil.
         */
        val events: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
        override fun onProductAdded(product: ExampleProduct) { events += "added ${product.infos().serialNumber}" }
        override fun onProductRemoved(product: ExampleProduct) { events += "removed ${product.infos().serialNumber}" }
    }

    private class RecordingModule : UsbProductModuleInterface {
        /**
         * Set by register, as the same instance as the product's opened device shows; reading it
         * before register throws.
         */
        override lateinit var openedDeviceFlow: StateFlow<UsbOpenedDevice?>
        val events = mutableListOf<String>()
        override fun onMount(usbDevice: UsbDevice) { events += "mount" }
        override fun onUnmount() { events += "unmount" }
    }

    @Test
    fun `registry follows boards plugged and unplugged`() {
        val engine = StubUsbEngine()
        val first = StubDfuBoard(engine, "SN-A").also { it.plugIn() }
        val registry = com.veltanix.sdk.example.ExampleRegistry(engine)
        val listener = RecordingListener().also { registry.addListener(it) }

        // The board plugged in before start is reported as soon as start returns.
        registry.start()
        assertEquals(listOf("added SN-A"), listener.events)
        val productA = registry.products().single()

        // Unplugged while idle: removed at once.
        first.unplug()
        // Removal arrives without the test waiting for it, so the test polls until the second
        // event appears.
        waitUntil("idle product removed") { listener.events.size == 2 }
        assertEquals(listOf("added SN-A", "removed SN-A"), listener.events)
        assertTrue(registry.products().isEmpty())

        // Unplugged while running and back within the window: the same product, on the new device.
        val second = StubDfuBoard(engine, "SN-B").also { it.plugIn() }
        val productB = registry.products().single()
        assertNotSame(productA, productB)
        val release = CompletableDeferred<Unit>()
        // A job that stays running until release completes keeps the product busy through the
        // unplug.
        val running = productB.execute { release.await(); Result.success(Unit) }
        second.unplug()
        // The device is unmounted at once, but the product stays in the registry within the
        // removal window, so plugging the board in again mounts the new device on the same
        // product.
        assertNull(productB.mountedDevice().value)
        second.plugIn()
        assertSame(productB, registry.products().single())
        assertSame(second.device, productB.mountedDevice().value)
        release.complete(Unit)
        runBlocking { running.await() }
        // The short pause lets any removal still pending show itself; the product is still there
        // once the job has ended with the board back.
        Thread.sleep(100)
        assertSame(productB, registry.products().single())

        // stop removes every product, unmounts and drops its open device, and reports the removal
        // to the listener.
        registry.stop()
        assertTrue(registry.products().isEmpty())
        assertNull(productB.mountedDevice().value)
        assertNull(productB.openDevice().value)
        assertEquals(listOf("added SN-A", "removed SN-A", "added SN-B", "removed SN-B"), listener.events)
    }

    @Test
    fun `product mounts a device and keeps its identity`() {
        val engine = StubUsbEngine()
        val board = StubDfuBoard(engine, "SN-0001")
        // Built without a registry, so mounting is driven by hand; infos throws until a device is
        // mounted.
        val product = ExampleProduct(engine)
        val opens = product.openAtEachMount()
        assertFailsWith<IllegalStateException> { product.infos() }

        val module = RecordingModule()
        // Registered before mount, so the module sees the first mount and gets its opened device.
        product.register(module)
        val device = board.plugIn()
        product.mount(device)
        assertEquals(UsbProductInfo(0x1209, 0x0001, 0x0100, "SN-0001", "Stub Board", "Stub Devices"), product.infos())
        assertFalse(product.isDfu())
        val opened = assertNotNull(product.openDevice().value)
        assertSame(opened, module.openedDeviceFlow.value)
        // A second mount of a product that already has one throws.
        assertFailsWith<IllegalStateException> { product.mount(device) }

        // Reopening gives a new opened device; transfers on the old one fail, and the module sees
        // an unmount followed by a mount.
        assertTrue(product.reopenConnection().isSuccess)
        assertNotSame(opened, product.openDevice().value)
        assertTrue(opened.controlTransfer(0x21, 0, 0, 0, null, 100).isFailure)
        assertEquals(listOf("mount", "unmount", "mount"), module.events)

        product.unmount(device)
        assertEquals("unmount", module.events.last())
        assertNull(module.openedDeviceFlow.value)
        board.unplug()
        product.mount(board.plugIn(inDfuMode = true))
        assertTrue(product.isDfu())
        assertEquals(listOf(true, true, true), opens)
    }

    @Test
    fun `work on a product runs one job at a time`() = runBlocking<Unit> {
        val rig = Rig()
        val product = rig.product
        val order = mutableListOf<String>()
        val gates = List(2) { CompletableDeferred<Unit>() }
        // Two jobs are queued; canReleaseFlow stays false while any job is running or waiting, and
        // turns true only after both end. The recorded order shows the second job starts only
        // after the first ends.
        val jobs = gates.mapIndexed { i, gate ->
            product.execute { order += "start $i"; gate.await(); order += "end $i"; Result.success(i) }
        }
        assertFalse(product.canReleaseFlow.value)
        gates[0].complete(Unit)
        assertEquals(Result.success(0), jobs[0].await())
        assertFalse(product.canReleaseFlow.value)
        gates[1].complete(Unit)
        assertEquals(Result.success(1), jobs[1].await())
        assertTrue(product.canReleaseFlow.value)
        assertEquals(listOf("start 0", "end 0", "start 1", "end 1"), order)
        val ran = mutableListOf<Int>()
        // Fifty jobs queued together run in the order they were submitted.
        List(50) { i -> product.execute { ran += i; Result.success(i) } }.awaitAll()
        assertEquals(List(50) { it }, ran)
        // A throwing job rethrows from await, and the next job still runs and succeeds.
        val failed = product.execute<Unit> { throw IllegalStateException("once") }
        assertIs<IllegalStateException>(runCatching { failed.await() }.exceptionOrNull())
        assertEquals(Result.success(2), product.execute { Result.success(2) }.await())
        assertTrue(product.canReleaseFlow.value)

        // The operation runs with the opened device; the context keeps its last attempt under the
        // operation's key, so the result can be read back afterwards.
        val serial = product.dfuModule().withOpenedDeviceOperation<ExampleProduct, String?>("serial") { device, _, _ ->
            Result.success(device.serialNumber())
        }
        val context = OperationsContext()
        assertEquals(Result.success("SN-0001"), product.executeOperation(serial, context).await())
        assertEquals(Result.success("SN-0001"), context.getLastAttemptForKey(serial.key).result)

        // Once the registry has stopped the product has no open device, so the suspending and
        // blocking accessors and any operation all fail with NoOpenDeviceException.
        rig.registry.stop()
        val module = product.dfuModule()
        assertIs<UsbProductModuleInterface.NoOpenDeviceException>(
            module.withOpenedDevice { Result.success(1) }.exceptionOrNull())
        assertIs<UsbProductModuleInterface.NoOpenDeviceException>(
            module.withOpenedDeviceBlocking { Result.success(1) }.exceptionOrNull())
        assertIs<UsbProductModuleInterface.NoOpenDeviceException>(
            product.executeOperation(serial).await().exceptionOrNull())
    }
}
