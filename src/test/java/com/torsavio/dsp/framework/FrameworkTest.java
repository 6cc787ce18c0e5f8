package com.torsavio.dsp.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.torsavio.android.dsp.service.log.AndroidLogHandler;
import com.torsavio.android.dsp.sysinfo.AndroidAssetsSystemInfo;
import com.torsavio.android.dsp.sysinfo.AndroidSystemInfo;
import com.torsavio.dsp.framework.impl.EventAdminImpl;
import com.torsavio.dsp.framework.impl.LogServiceImpl;
import com.torsavio.dsp.framework.impl.ThreadPoolExecutor;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.dsp.service.log.LogListener;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service framework, set up and started as SyncManagerImpl does: the framework loaded by class
 * name, the core services registered by class name on the system context.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

	/** The probes started, and what the handlers and tasks saw, in order. */
	static final List<Probe> started = Collections.synchronizedList(new ArrayList<Probe>());
	static final List<Object> seen = Collections.synchronizedList(new ArrayList<Object>());

	private SystemBundle fSystem;
	private BundleContext ctx;

	/** A service and event handler the framework creates by class name. */
	public static class Probe implements BundleActivator, EventHandler {
		BundleContext startedWith;

		public void start(BundleContext context) {
			startedWith = context;
			started.add(this);
		}

		public void stop(BundleContext context) {
		}

		/** Records its "name" property; fails the event when its "fail" property is set. */
		public void handleEvent(Event event, ServiceReference ref) {
			seen.add(ref.getProperty("name"));
			if (ref.getProperty("fail") != null) {
				event.setResult(new Event(null, null, null, Event.RESULT_FAILED));
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		started.clear();
		seen.clear();
		Context app = RuntimeEnvironment.getApplication();
		// The installed app's version differs from system.properties' device_software_version.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionName = "9.9";

		fSystem = framework(new Vector<BundleActivator>());
		ctx = fSystem.getContext();
		ctx.registerService(Context.class.getName(), app);
		ServiceReference sr = ctx.registerService(ExecutorService.class.getName(),
				ThreadPoolExecutor.class.getName(), null, -1, ExecutorService.EXECUTOR_SERVICE_PID);
		sr.setProperty("numthreads", 10);
		ctx.registerService(EventAdmin.class.getName(), EventAdminImpl.class.getName());
		sr = ctx.registerService(LogService.class.getName(), LogServiceImpl.class.getName(), null, 0);
		sr.setProperty("logger.level", "" + 800);
		ctx.registerService(LogListener.class.getName(), AndroidLogHandler.class.getName());
		ctx.registerService(SystemInfo.class.getName(), AndroidSystemInfo.class.getName());
		ctx.registerService(SystemInfo.class.getName(), AndroidAssetsSystemInfo.class.getName())
				.setServiceRanking(1000);
		fSystem.start();
	}

	@After
	public void tearDown() throws Exception {
		fSystem.stop();
	}

	@Test
	public void servicesAreCreatedOnFirstUseStartedWithTheSystemContextAndSharedWithinAGroup() {
		ctx.registerService("probe.a", Probe.class.getName(), null, 0);
		ctx.registerService("probe.b", Probe.class.getName(), null, 0);
		ctx.registerService("probe.c", Probe.class.getName());
		assertTrue("created before first use", started.isEmpty());

		Probe a = (Probe) ctx.getService("probe.a");
		assertSame(ctx, a.startedWith);
		assertSame(a, ctx.getService("probe.a"));
		assertSame("same group, same class", a, ctx.getService("probe.b"));
		assertNotSame("no group", a, ctx.getService("probe.c"));
		assertEquals(2, started.size());
	}

	@Test
	public void handlersRunByRankingAndAfterAFailureOnlyThoseFlaggedForFailedEvents() {
		// Registered out of ranking order.
		handler("late", -10, false, false);
		handler("first", 10, false, false);
		handler("flagged", -20, true, false);
		handler("failing", 0, false, true);
		handler("otherTopic", 5, true, false).setProperty("event.topics", new String[] { "test/other" });

		ctx.sendEvent(new Event("test/topic/one", null, null));

		assertEquals(Arrays.asList("first", "failing", "flagged"), new ArrayList<Object>(seen));
	}

	@Test
	public void anEventAdminStartedAsActivatorDeliversTheFrameworksEvents() throws Exception {
		SystemBundle system = framework(new Vector<BundleActivator>(Arrays.asList(new EventAdminImpl())));
		system.start();
		ServiceReference sr = system.getContext().registerService(EventHandler.class.getName(), Probe.class.getName());
		sr.setProperty("event.topics", new String[] { "test/topic" });
		sr.setProperty("name", "only");

		system.getContext().sendEvent(new Event("test/topic/one", null, null));
		system.stop();

		assertEquals(Arrays.asList("only"), new ArrayList<Object>(seen));
	}

	/** The framework loaded by class name and set up with the given activators. */
	private static SystemBundle framework(Vector<BundleActivator> activators) throws Exception {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("systembundle.activators", activators);
		SystemBundle system = (SystemBundle) Class.forName("com.torsavio.dsp.framework.impl.Framework").newInstance();
		system.init(table);
		return system;
	}

	private ServiceReference handler(String name, int ranking, boolean handlesFailed, boolean fails) {
		ServiceReference sr = ctx.registerService(EventHandler.class.getName(), Probe.class.getName());
		sr.setProperty("event.topics", new String[] { "test/topic" });
		sr.setProperty("name", name);
		if (handlesFailed) {
			sr.setProperty("event.handle.fail.events", true);
		}
		if (fails) {
			sr.setProperty("fail", true);
		}
		sr.setServiceRanking(ranking);
		return sr;
	}

	@Test
	public void executorRunsTasksOfOneQueueOneAfterAnotherAndCallsItsListener() throws Exception {
		ExecutorService executor = (ExecutorService) ctx.getService(ExecutorService.class.getName());
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(4);
		Recorder first = new Recorder("first", done);
		Recorder second = new Recorder("second", done);
		Recorder other = new Recorder("other", done);
		Recorder failing = new Recorder("failing", done);

		executor.execute(new Runnable() {
			public void run() {
				seen.add("first runs");
				await(release);
			}
		}, first, "q");
		executor.execute(new Runnable() {
			public void run() {
				seen.add("second runs");
			}
		}, second, "q");
		final RuntimeException failure = new RuntimeException("task failure");
		executor.execute(new Runnable() {
			public void run() {
				throw failure;
			}
		}, failing, "other");
		executor.execute(new Runnable() {
			public void run() {
			}
		}, other, "other");
		// Another queue runs while the first task holds queue q.
		assertTrue(other.executed.await(10, TimeUnit.SECONDS));
		assertTrue("second waits for first", !seen.contains("second runs"));

		release.countDown();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		List<Object> queueQ = new ArrayList<Object>();
		for (Object o : seen.toArray()) {
			if (o.toString().startsWith("first") || o.toString().startsWith("second")) {
				queueQ.add(o);
			}
		}
		assertEquals(Arrays.asList("first started", "first runs", "first executed", "second started",
				"second runs", "second executed"), queueQ);
		assertTrue(seen.contains("failing started"));
		assertSame(failure, failing.failure);
		assertTrue(!seen.contains("failing executed"));
	}

	/** An ExecutorListener that records its calls. */
	static class Recorder implements ExecutorListener {
		final String name;
		final CountDownLatch done;
		final CountDownLatch executed = new CountDownLatch(1);
		volatile Exception failure;

		Recorder(String name, CountDownLatch done) {
			this.name = name;
			this.done = done;
		}

		public void taskStarted() {
			seen.add(name + " started");
		}

		public void taskExecuted() {
			seen.add(name + " executed");
			executed.countDown();
			done.countDown();
		}

		public void taskFailed(Exception e) {
			failure = e;
			done.countDown();
		}
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void propertiesComeFromTheSystemPropertiesAssetFirstThenFromTheDevice() {
		assertEquals("android", ctx.getProperty("platform"));
		// The device answers 9.9 too, but the asset ranks higher.
		assertEquals("1.0", ctx.getProperty(SystemInfo.DEVICE_SOFTWARE_VERSION));
		assertEquals(Build.MODEL, ctx.getProperty(SystemInfo.DEVICE_MODEL));
	}
}
