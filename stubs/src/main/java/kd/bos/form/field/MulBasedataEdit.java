/* Stand-in for the kd.bos platform: a multi-select basedata field control. */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
