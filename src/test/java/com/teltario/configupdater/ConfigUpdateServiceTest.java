/*
 * Runs ConfigUpdateService and ConfigUpdater end to end under Robolectric against a local HTTP
 * server that serves files from stubs/config-server. Before each test the server starts on a free
 * port, each UpdateConfig.baseUrls entry is pointed at it and each localDirs entry at a numbered
 * subfolder of a temporary folder. After each test the saved copies are written back, because
 * these arrays are static and shared by every test. The tests then read the saved config files
 * with ConfigFile and check the install calls that InstallerShadow recorded.
 */
package com.teltario.configupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

/** Runs the service against stubs/config-server, served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallerShadow.class)
public class ConfigUpdateServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * Copies are taken at construction, before serveStubs edits the shared static arrays, so
     * restore can put the original values back.
     */
    private final String[] baseUrls = UpdateConfig.baseUrls.clone();
    private final String[] localDirs = UpdateConfig.localDirs.clone();
    /**
     * A test sets this to a file name to make the stub server answer 404 for that file even though
     * it exists.
     */
    private String missing = "";

    @Before
    public void serveStubs() throws Exception {
        ShadowLog.stream = System.out;
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URLs are rewritten.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/config-server" + exchange.getRequestURI().getPath());
            boolean served = file.isFile() && !file.getName().equals(missing);
            byte[] body = served ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 means no body follows; passing 0 would make HttpServer switch to
            // chunked encoding, so an empty body is always sent as -1.
            exchange.sendResponseHeaders(served ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        for (int i = 0; i < baseUrls.length; i++) {
            UpdateConfig.baseUrls[i] = baseUrls[i].replaceFirst("//[^/]+", "//127.0.0.1:" + server.getAddress().getPort());
            // Each index gets its own directory, e.g. index 1 saves under <tmp>/1/, keeping the
            // updaters' files apart.
            UpdateConfig.localDirs[i] = tmp.getRoot() + "/" + i + "/";
        }
    }

    @After
    public void restore() {
        // Stopping with delay 0 closes the port at once so the next test can start its own server.
        server.stop(0);
        System.arraycopy(baseUrls, 0, UpdateConfig.baseUrls, 0, baseUrls.length);
        System.arraycopy(localDirs, 0, UpdateConfig.localDirs, 0, localDirs.length);
    }

    private void runService() throws InterruptedException {
        // startCommand hands the intent to IntentService, whose worker thread runs onHandleIntent
        // and then stops the service itself.
        ConfigUpdateService service = Robolectric.buildService(ConfigUpdateService.class).create().startCommand(0, 1).get();
        ShadowService shadow = Shadow.extract(service);
        // Polls at most 200 times, 100 ms apart, so the run gets about 20 seconds to reach that
        // self-stop.
        for (int waited = 0; !shadow.isStoppedBySelf() && waited < 200; waited++) {
            Thread.sleep(100);
        }
        assertTrue("service did not finish", shadow.isStoppedBySelf());
    }

    private static List<String> names(ConfigFile file) {
        List<String> names = new ArrayList<>();
        for (PackageEntry entry : file.getPackages()) {
            names.add(entry.packageName);
        }
        return names;
    }

    @Test
    public void savesNewBaseWithPatchesAndFallbackFeature() throws Exception {
        runService();
        // Index 1 must end at version 3 on base 1, meaning patches were applied on top of the
        // base; index 2 must have saved nothing.
        ConfigFile advanced = new ConfigFile(UpdateConfig.localDirs[1] + UpdateConfig.configFileNames[1]);
        assertEquals("1", advanced.getBaseVersion());
        assertEquals("3", advanced.getVersion());
        assertEquals(Arrays.asList("com.example.chat", "com.example.maps"), names(advanced));
        ConfigFile doze = new ConfigFile(UpdateConfig.localDirs[6] + UpdateConfig.configFileNames[6]);
        assertEquals(Arrays.asList("com.example.clock"), names(doze));
        assertFalse(new File(UpdateConfig.localDirs[2] + UpdateConfig.configFileNames[2]).exists());
    }

    @Test
    public void reinstallsInstalledPackageOfChangedEntry() throws Exception {
        InstallerShadow.install("com.example.chat", "1.2.5");
        runService();
        InstallerShadow installer = Shadow.extract(RuntimeEnvironment.getApplication().getPackageManager());
        // The chat package was installed at 1.2.5 beforehand, so exactly one reinstall with flags
        // 2 and its own name as installer is expected.
        assertEquals(Arrays.asList("file:///data/app/com.example.chat 2 com.example.chat"), installer.installs);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AsusConfigUpdater")) {
            logged |= item.msg.equals("com.example.chat reinstalled!! > 1");
        }
        assertTrue(logged);
    }

    @Test
    public void keepsNewBaseAndStopsAtAPatchThatFailsToDownload() throws Exception {
        InstallerShadow.install("com.example.chat", "1.2.5");
        // Every file named 2.xml now answers 404, whatever directory it is requested from.
        missing = "2.xml";
        // Runs index 1 directly on a plain thread instead of through the service, so the test can
        // interrupt it.
        Thread updater = new Thread(() -> new ConfigUpdater(RuntimeEnvironment.getApplication(), 1, false).start());
        updater.start();
        while (updater.isAlive()) { // cuts the 30 s waits between retries short
            updater.interrupt();
            Thread.sleep(1);
        }
        ConfigFile advanced = new ConfigFile(UpdateConfig.localDirs[1] + UpdateConfig.configFileNames[1]);
        // The new base is kept at version 1 with its own package list, and chat was still
        // reinstalled once before the failing patch.
        assertEquals("1", advanced.getVersion());
        assertEquals(Arrays.asList("com.example.chat", "com.example.mail"), names(advanced));
        InstallerShadow installer = Shadow.extract(RuntimeEnvironment.getApplication().getPackageManager());
        assertEquals(Arrays.asList("file:///data/app/com.example.chat 2 com.example.chat"), installer.installs);
    }
}
