/* Stand-in for the kd.bos platform: file services over the folder in system property kd.bos.fileservice.dir. */
package kd.bos.fileservice;

import java.nio.file.Paths;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        String dir = System.getProperty("kd.bos.fileservice.dir",
                Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice").toString());
        return new FileService(Paths.get(dir));
    }
}
