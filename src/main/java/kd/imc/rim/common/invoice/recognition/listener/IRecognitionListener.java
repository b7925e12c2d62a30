package kd.imc.rim.common.invoice.recognition.listener;

/**
 * Receives the progress of a file being recognised or imported, one result per handled part.
 */
public interface IRecognitionListener {

    void handle(RecognitionListenerResult recognitionListenerResult);
}
