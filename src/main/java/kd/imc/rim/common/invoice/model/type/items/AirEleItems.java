/*
 * Holds one air itinerary line as twelve private fields, each behind a getter and setter that
 * store and return the value unchanged, with no checks between fields. Every field carries two key
 * lists, one under RecognitionConvert and one under CheckConvert, giving the source key names tied
 * to that field. Dates are held as Date objects and the departure time as a String, so the two are
 * kept apart.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 电子机票发票明细对象
 *
 */
@SdkDeprecated
public class AirEleItems {

    /**
     * Both key lists include the field's own name alongside other spellings. Every field in this
     * class does the same except carrierDate and airTime, whose lists use invoiceDate and
     * takePlaneTime instead.
     */
    @RecognitionConvert(keys = {"DepartureStation", "placeOfDeparture"})
    @CheckConvert(keys = {"placeOfDeparture", "sfz"})
    private String placeOfDeparture;// 始发站:
    @RecognitionConvert(keys = {"DestinationStation", "destination"})
    @CheckConvert(keys = {"destination", "mdz"})
    private String destination;// 目的站:
    @RecognitionConvert(keys = {"FlightSegment", "flightSegment"})
    @CheckConvert(keys = {"flightSegment", "hd"})
    private String flightSegment;// 航段
    @RecognitionConvert(keys = {"Carrier", "carrier"})
    @CheckConvert(keys = {"carrier", "cyr"})
    private String carrier;// 承运人
    @RecognitionConvert(keys = {"Flight", "flightNum"})
    @CheckConvert(keys = {"flightNum", "hbh"})
    private String flightNum;// 航班号
    @RecognitionConvert(keys = {"Class", "seatGrade"})
    @CheckConvert(keys = {"seatGrade", "zwdj"})
    private String seatGrade;// 座位等级
    /**
     * This is typed as Date, while the departure time at airTime stays a String. The date and the
     * time are held separately and nothing here joins them.
     */
    @RecognitionConvert(keys = {"CarrierDate", "invoiceDate"})
    @CheckConvert(keys = {"invoiceDate", "cyrq"})
    private Date carrierDate;// 承运日期
    /**
     * The Java name airTime appears in neither key list. Renaming the field leaves its keys
     * unchanged, and a search by key must look for takePlaneTime.
     */
    @RecognitionConvert(keys = {"DepartureTime", "takePlaneTime"})
    @CheckConvert(keys = {"takePlaneTime", "qfsj"})
    private String airTime;// 起飞时间
    @RecognitionConvert(keys = {"FareBasis", "fareBasis"})
    @CheckConvert(keys = {"fareBasis", "kpjbkplb"})
    private String fareBasis;// 客票级别/客票类别
    /**
     * effectiveDate and expirationDate are independent Date fields. Nothing here checks that one
     * comes before the other or that either is set.
     */
    @RecognitionConvert(keys = {"EffectiveDate", "effectiveDate"})
    @CheckConvert(keys = {"effectiveDate", "kpsxrq"})
    private Date effectiveDate;// 生效日期
    @RecognitionConvert(keys = {"ExpirationDate", "expirationDate"})
    @CheckConvert(keys = {"expirationDate", "yxjzrq"})
    private Date expirationDate;// 失效日期
    @RecognitionConvert(keys = {"FreeBaggageAllowance", "freeBaggageAllowance"})
    @CheckConvert(keys = {"freeBaggageAllowance", "mfxle"})
    private String freeBaggageAllowance;// 免费行李额

    public String getPlaceOfDeparture() {
        return placeOfDeparture;
    }

    public void setPlaceOfDeparture(String placeOfDeparture) {
        this.placeOfDeparture = placeOfDeparture;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getFlightSegment() {
        return flightSegment;
    }

    public void setFlightSegment(String flightSegment) {
        this.flightSegment = flightSegment;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }
    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    /**
     * Returns the stored Date object itself, not a copy, so a caller that changes it also changes
     * this item. The other Date getters in this class behave the same way.
     */
    public Date getCarrierDate() {
        return carrierDate;
    }

    /**
     * Stores the given reference as is, null included. Later changes the caller makes to that Date
     * show through getCarrierDate.
     */
    public void setCarrierDate(Date carrierDate) {
        this.carrierDate = carrierDate;
    }

    public String getAirTime() {
        return airTime;
    }

    /**
     * Any string is accepted here, and no time format is enforced.
     */
    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getFareBasis() {
        return fareBasis;
    }

    public void setFareBasis(String fareBasis) {
        this.fareBasis = fareBasis;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getFreeBaggageAllowance() {
        return freeBaggageAllowance;
    }

    public void setFreeBaggageAllowance(String freeBaggageAllowance) {
        this.freeBaggageAllowance = freeBaggageAllowance;
    }
}
