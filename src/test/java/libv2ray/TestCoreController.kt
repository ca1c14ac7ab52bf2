package libv2ray

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A core for the service's tests: startLoop returns without error, the loop then runs only when
 * [runs] is true, and the first start waits for [release], as a slow start does.
 */
class TestCoreController(private val runs: Boolean, private val release: CountDownLatch = CountDownLatch(0)) : CoreController(null) {
    val starts = AtomicInteger()
    @Volatile private var running = false

    override fun startLoop(configJson: String?, tunFd: Int) {
        if (starts.incrementAndGet() == 1) release.await(15, TimeUnit.SECONDS)
        running = runs
    }

    override fun stopLoop() {
        running = false
    }

    override fun isRunning() = running
}
