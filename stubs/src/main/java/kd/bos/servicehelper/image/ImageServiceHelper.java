/* Stand-in for the kd.bos platform: image records kept in memory, one per bill id. */
package kd.bos.servicehelper.image;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.id.ID;
import kd.bos.image.pojo.ImageInfo;

public class ImageServiceHelper {
    private static final Map<String, ImageInfo> IMAGES = new ConcurrentHashMap<>();

    /** The stored record for the same bill id, or null. */
    public static ImageInfo getImageInfoInside(ImageInfo info) {
        return info.getBillId() == null ? null : IMAGES.get(info.getBillId());
    }

    /** Stores the record under its bill id and returns its image number; a bill keeps its first number. */
    public static String createImageInfo(ImageInfo info) {
        ImageInfo stored = IMAGES.computeIfAbsent(info.getBillId(), id -> {
            info.setImageNo("IMG" + ID.genLongId());
            return info;
        });
        return stored.getImageNo();
    }
}
