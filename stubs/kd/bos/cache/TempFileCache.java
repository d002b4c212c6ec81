/* Stand-in for the host platform's temporary-file cache: keeps the file on this machine and hands out its url. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class TempFileCache {

    private TempFileCache() {
    }

    public static String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            Path file = Files.createTempDirectory("tempfile").resolve(fileName);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            file.toFile().deleteOnExit();
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
