/*
 * Holds the input for one RecognitionService call: the file's bytes as a stream, the caller's
 * extMap, and the settings that steer caching and the remote call. The constructor sets only the
 * stream and extMap, and the rest stay null or 0 until set. The stream has no setter, so a param
 * always refers to the file it was built with. RecognitionService.fileHash uses localHash when
 * present and otherwise hashes the stream, and saveRecognition stores fileUrl, falling back to
 * localUrl.
 */
package kd.imc.rim.common.invoice.recognitionnew.model;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * One file (or one page of a file) to recognise, with the caller's values (extMap: eid, taxNo,
 * orgId, ...) and the settings of rim_recog_check.
 */
public class RecognitionParam {

    /**
     * Shared by the hash step and the upload. fileHash resets it before and after reading, so a
     * later read starts again from the stream's mark.
     */
    private ByteArrayInputStream fileByteArrayInputStream;
    private Map<String, Object> extMap;
    private String fileName;
    private String localUrl;
    /**
     * When set, it is used as the cache key instead of hashing the content.
     */
    private String localHash;
    /**
     * When null, SaleListRecognitionService reads rim_recog_check itself.
     */
    private Map<String, String> recogConfigMap;
    private String fileUrl;
    /**
     * Part of the cache key together with the file hash and the service type; it is 0 until set.
     */
    private int pageNo;
    /** Hours a stored result is reused; 0 turns the reuse off. */
    private int cacheHour;
    private String recogType;

    public RecognitionParam(ByteArrayInputStream fileByteArrayInputStream, Map<String, Object> extMap) {
        this.fileByteArrayInputStream = fileByteArrayInputStream;
        this.extMap = extMap;
    }

    public ByteArrayInputStream getFileByteArrayInputStream() {
        return fileByteArrayInputStream;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getLocalHash() {
        return localHash;
    }

    public void setLocalHash(String localHash) {
        this.localHash = localHash;
    }

    public Map<String, String> getRecogConfigMap() {
        return recogConfigMap;
    }

    public void setRecogConfigMap(Map<String, String> recogConfigMap) {
        this.recogConfigMap = recogConfigMap;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getCacheHour() {
        return cacheHour;
    }

    public void setCacheHour(int cacheHour) {
        this.cacheHour = cacheHour;
    }

    public String getRecogType() {
        return recogType;
    }

    public void setRecogType(String recogType) {
        this.recogType = recogType;
    }
}
