package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * A file handed to recognition: its stored url and name, optionally its bytes, and the pages
 * (sub files) it was split into; invoiceInfo holds invoice data already read from the file itself.
 */
public class FormFileEntity {

    private String fileUrl;
    private String fileName;
    private byte[] fileByte;
    private int fileSize;
    private String fileHash;
    private String fileType;
    private boolean signatureFlag;
    private JSONObject invoiceInfo;
    private List<FormFileEntity> subFileList;

    public FormFileEntity(String fileUrl, String fileName) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getFileByte() {
        return fileByte;
    }

    public void setFileByte(byte[] fileByte) {
        this.fileByte = fileByte;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public boolean isSignatureFlag() {
        return signatureFlag;
    }

    public void setSignatureFlag(boolean signatureFlag) {
        this.signatureFlag = signatureFlag;
    }

    public JSONObject getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(JSONObject invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    /** The pages of the file, or null when it was not split. */
    public List<FormFileEntity> getSubFileList() {
        return subFileList;
    }

    public void setSubFileList(List<FormFileEntity> subFileList) {
        this.subFileList = subFileList;
    }

    public void addSubFile(FormFileEntity subFile) {
        if (subFileList == null) {
            subFileList = new ArrayList<>();
        }
        subFileList.add(subFile);
    }
}
