/*
 * Tests download resources from a local HTTP server that serves "zipdata" at /a.zip and records
 * each request. ResourceDownloadThread is started and joined, then checked through isError and the
 * file it wrote. ResourceDownloadHelper.download is called directly to see which exception each
 * failure throws. DownloadThread from the file package is checked to write the same bytes through
 * the helper. Relative file names end up in the app's external files dir.
 */
package jp.co.obraria.android.lib.social.download;

import android.content.Context;

import jp.co.obraria.LocalServer;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.social.file.DownloadThread;

import org.apache.http.HttpException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadHelperTest {
    private LocalServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Only /a.zip is set up; the tests use /none.zip as the path whose request fails.
        server.reply("/a.zip", 200, "zipdata");
        dir = ctx.getExternalFilesDir(null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ResourceDownloadThread thread(String path, String file) throws Exception {
        ResourceDownloadThread thread = new ResourceDownloadThread(ctx, server.url(path), file);
        thread.start();
        // Joining means isError and the file on disk are final when the helper returns.
        thread.join();
        return thread;
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void threadWritesTheFileInTheExternalDir() throws Exception {
        assertFalse(thread("/a.zip", "a.zip").isError());
        assertEquals("zipdata", read(new File(dir, "a.zip")));
        // await(1) takes the first recorded request; the download sends the launcher's user agent.
        assertEquals(CyLauncherManager.getInstance().getUserAgent(), server.await(1).header("User-Agent"));
    }

    @Test
    public void httpAndFileErrorsAndCancel() throws Exception {
        assertTrue(thread("/none.zip", "b.zip").isError());
        // The HTTP request succeeds, but writing into a directory that does not exist fails, so
        // isError is true.
        assertTrue(thread("/a.zip", dir + "/no/such/b.zip").isError());
        ResourceDownloadHelper helper = new ResourceDownloadHelper(ctx);
        helper.setFilePath("c.zip");
        helper.setUrl(server.url("/none.zip"));
        try {
            // An HTTP failure surfaces from download as HttpException.
            helper.download();
            fail();
        } catch (HttpException expected) {
        }
        helper.setUrl(server.url("/a.zip"));
        // Cancelling before download makes even the good URL fail with InterruptedIOException.
        helper.cancel();
        try {
            helper.download();
            fail();
        } catch (InterruptedIOException expected) {
        }
    }

    @Test
    public void fileDownloadThreadDownloadsThroughTheHelper() throws Exception {
        File file = new File(dir, "d.zip");
        // DownloadThread gets the full path rather than a name relative to the external dir.
        DownloadThread thread = new DownloadThread(ctx, server.url("/a.zip"), file.getPath());
        thread.start();
        thread.join();
        assertEquals("zipdata", read(file));
    }
}
