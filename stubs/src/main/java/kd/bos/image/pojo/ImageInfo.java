/* Stand-in for the kd.bos platform: the image record of a bill. */
package kd.bos.image.pojo;

public class ImageInfo {
    private String billId;
    private String billtype;
    private String billNo;
    private String creator;
    private String orgId;
    private String imageNo;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }
}
