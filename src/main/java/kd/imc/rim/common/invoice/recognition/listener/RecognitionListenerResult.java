/*
 * Carries one progress step to IRecognitionListener.handle: the file's url and name, the step's
 * index out of the file's size, and the invoices recognised and those whose import failed in that
 * step. It is a plain mutable holder with no checks, so every value is passed on exactly as it was
 * set.
 */
package kd.imc.rim.common.invoice.recognition.listener;

import com.alibaba.fastjson.JSONArray;

/**
 * One progress step of a file: the invoices recognised (or failed) in this step, and the step's
 * index out of the file's size.
 */
public class RecognitionListenerResult {

    private String fileUrl;
    private String fileName;
    /**
     * Read together with recognitionIndex to report how far through the file this step is.
     */
    private int recognitionSize;
    private int recognitionIndex;
    /**
     * Null until set, so a listener must allow for a step that carries no recognised or failed
     * invoices.
     */
    private JSONArray recognitionInvoice;
    private JSONArray importFailInvoice;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getRecognitionSize() {
        return recognitionSize;
    }

    public void setRecognitionSize(int recognitionSize) {
        this.recognitionSize = recognitionSize;
    }

    public int getRecognitionIndex() {
        return recognitionIndex;
    }

    public void setRecognitionIndex(int recognitionIndex) {
        this.recognitionIndex = recognitionIndex;
    }

    public JSONArray getRecognitionInvoice() {
        return recognitionInvoice;
    }

    public void setRecognitionInvoice(JSONArray recognitionInvoice) {
        this.recognitionInvoice = recognitionInvoice;
    }

    public JSONArray getImportFailInvoice() {
        return importFailInvoice;
    }

    public void setImportFailInvoice(JSONArray importFailInvoice) {
        this.importFailInvoice = importFailInvoice;
    }
}
