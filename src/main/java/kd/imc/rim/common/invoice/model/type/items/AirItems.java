/*
 * Holds one flight line as seven private fields with plain getters and setters that store and
 * return values unchanged, null included. Each field carries only a RecognitionConvert key list,
 * and no CheckConvert keys are declared for this type. Every list names three keys except the one
 * for entryCarrier, which names two.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AirItems {
    /**
     * Most lists mix a lower-case key, the field's own name and a capitalized key. The capitalized
     * ones, such as Flight and DepartureStation, also appear among the recognition keys of
     * AirEleItems.
     */
    @RecognitionConvert(keys = {"flight_number", "entryFlightNum", "Flight"})
    private String entryFlightNum;
    @RecognitionConvert(keys = {"from", "entryDeparture", "DepartureStation"})
    private String entryDeparture;
    @RecognitionConvert(keys = {"to", "entryDestination", "DestinationStation"})
    private String entryDestination;
    @RecognitionConvert(keys = {"class_name", "entrySeatGrade", "Class"})
    private String entrySeatGrade;
    @RecognitionConvert(keys = {"carrier", "entryCarrier"})
    private String entryCarrier;
    /**
     * The date is a Date while the time at entryTime stays a String. getEntryDate returns the
     * stored object itself, so changes a caller makes to it alter this item.
     */
    @RecognitionConvert(keys = {"date", "entryDate", "CarrierDate"})
    private Date entryDate;
    @RecognitionConvert(keys = {"time", "entryTime", "DepartureTime"})
    private String entryTime;


    public String getEntryFlightNum() {
        return entryFlightNum;
    }

    public void setEntryFlightNum(String entryFlightNum) {
        this.entryFlightNum = entryFlightNum;
    }

    public String getEntryDeparture() {
        return entryDeparture;
    }

    public void setEntryDeparture(String entryDeparture) {
        this.entryDeparture = entryDeparture;
    }

    public String getEntryDestination() {
        return entryDestination;
    }

    public void setEntryDestination(String entryDestination) {
        this.entryDestination = entryDestination;
    }

    public String getEntrySeatGrade() {
        return entrySeatGrade;
    }

    public void setEntrySeatGrade(String entrySeatGrade) {
        this.entrySeatGrade = entrySeatGrade;
    }

    public String getEntryCarrier() {
        return entryCarrier;
    }

    public void setEntryCarrier(String entryCarrier) {
        this.entryCarrier = entryCarrier;
    }

    public Date getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public String getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(String entryTime) {
        this.entryTime = entryTime;
    }
}
