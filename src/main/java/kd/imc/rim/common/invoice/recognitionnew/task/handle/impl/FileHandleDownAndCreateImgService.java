package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Download and image creation: the invoice's files are stored here as by the invoice download,
 * then the image of the stored PDF is made and linked.
 */
public class FileHandleDownAndCreateImgService extends FileHandleInvoiceDownService {

    @Override
    public void insert(String fileId, JSONObject object) {
        insert(fileId, object, DOWN_TYPE_IMG2);
    }

    @Override
    public boolean doBusiness(DynamicObject object) {
        Map<String, String> links = downloadLinks(object);
        if (links == null || StringUtils.isEmpty(links.get("pdf_url"))) {
            return false;
        }
        String imageUrl = FileHandleCreateImgService.createImage(links.get("pdf_url"));
        if (StringUtils.isEmpty(imageUrl)) {
            return false;
        }
        links.putAll(FileHandleCreateImgService.imageLinks(imageUrl));
        updateInvoiceFile(object.getString("serial_no"), links);
        return true;
    }
}
