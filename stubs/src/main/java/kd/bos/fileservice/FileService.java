/* Stand-in for the kd.bos platform: file storage in a local folder. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDException;

public class FileService {
    private final Path root;

    FileService(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new KDException("file not readable: " + path + " (" + e + ")");
        }
    }

    public boolean exists(String path) {
        return Files.isRegularFile(resolve(path));
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new KDException("file not deleted: " + path + " (" + e + ")");
        }
    }

    /** Writes the item's stream to its path under the folder and returns the path. */
    public String upload(FileItem item) {
        Path target = resolve(item.getPath());
        try {
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDException("file not uploaded: " + item.getPath() + " (" + e + ")");
        }
        return item.getPath();
    }

    private Path resolve(String path) {
        String relative = path == null ? "" : path.replaceFirst("^[/\\\\]+", "");
        Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new KDException("bad file path: " + path);
        }
        return file;
    }
}
