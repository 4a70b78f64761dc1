/*
 * Tests Utils.unZip on archives built in a temporary folder. Entries are written flat into the
 * destination, and __MACOSX and .DS_Store entries are skipped. A zip path or an entry that climbs
 * out with ".." makes it return false.
 */
package jp.co.obraria.android.lib.social.file;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes empty entries with the given names into dir/zip and unzips into dir, with a trailing
     * separator added. Returns the sorted listing, or an empty array when unZip fails.
     */
    private static String[] unZip(File dir, String zip, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, zip)))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
            }
        }
        String[] files = Utils.unZip(zip, dir.getPath() + File.separator) ? dir.list() : new String[0];
        Arrays.sort(files);
        return files;
    }

    @Test
    public void unZipFlattensSkipsMacFilesAndRefusesPathsOutside() throws Exception {
        File dest = tmp.newFolder("dest");
        assertArrayEquals(new String[] {"a.txt", "b.txt", "t.zip"},
                unZip(dest, "t.zip", "b.txt", "dir/", "dir/a.txt", "__MACOSX/dir/._a.txt", "dir/.DS_Store"));
        // A zip name with ".." is refused.
        assertArrayEquals(new String[0], unZip(tmp.newFolder("d2"), "../t.zip", "c.txt"));
        File d3 = tmp.newFolder("d3");
        assertArrayEquals(new String[0], unZip(d3, "u.zip", "ok.txt", "d/.."));
        // ok.txt does not remain after "d/.." is refused; only the archive is left.
        assertArrayEquals(new String[] {"u.zip"}, d3.list());
    }
}
