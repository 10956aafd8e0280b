/*
 * Checks that MD5Util gives the same lowercase hex digest for a string and for a file holding its
 * UTF-8 bytes, and checks the known digest of the empty string.
 */
package b00li.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

public class MD5UtilTest {
    @Test
    public void lowerCaseHexOfAStringAndAFile() throws Exception {
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", MD5Util.MD5("The quick brown fox jumps over the lazy dog"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.MD5(""));
        File f = File.createTempFile("md5", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8));
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", MD5Util.getFileMD5String(f));
        // Deleted at once as well; deleteOnExit covers an assertion failure above.
        f.delete();
    }
}
