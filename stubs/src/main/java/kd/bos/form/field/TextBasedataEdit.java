/* Stand-in for the kd.bos platform: a text basedata field control. */
package kd.bos.form.field;

public class TextBasedataEdit extends BasedataEdit {
}
