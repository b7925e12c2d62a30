/*
 * Stand-in for the platform's open API end that serves this module's temporary files
 * (kapi/v2/rim/billmatch/getfileinfo, the URL TempFileService.getDownLoadUrl builds): it refuses a
 * sign other than the rim_bill_match setting openApiSign and an unknown fileId, and answers the
 * bytes of the rim_temp_file row's path from the platform file service.
 */
package outside.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.common.service.TempFileService;
import kd.imc.rim.common.utils.ImcConfigUtil;

public final class TempFileRoutes {

    public static final String FILE_INFO_PATH = "/kapi/v2/rim/billmatch/getfileinfo";

    private TempFileRoutes() {
    }

    public static void register() {
        StubServer.route(FILE_INFO_PATH, TempFileRoutes::fileInfo);
    }

    /** ?fileId&openApiSign to the file's bytes; 403 for a wrong sign, 404 for an unknown file. */
    private static Object fileInfo(StubRequest request) {
        if (!Objects.equals(request.query("openApiSign"), ImcConfigUtil.getValue("rim_bill_match", "openApiSign"))) {
            return error(403, "invalid openApiSign");
        }
        DynamicObject file;
        try {
            file = new TempFileService().getFilePathById(Long.valueOf(request.query("fileId")));
        } catch (NumberFormatException e) {
            file = null;
        }
        if (file == null) {
            return error(404, "unknown fileId " + request.query("fileId"));
        }
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getString("path"))) {
            return in.readAllBytes();
        } catch (IOException e) {
            return error(500, e.toString());
        }
    }

    private static StubServer.StubResponse error(int status, String text) {
        return new StubServer.StubResponse(status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }
}
