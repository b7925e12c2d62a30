/* Stand-in for the kd.bos platform: a basedata field control. */
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
    private String displayProp;

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
