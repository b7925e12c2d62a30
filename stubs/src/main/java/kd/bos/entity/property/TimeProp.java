/* Stand-in for the kd.bos platform: a time-of-day field, held as an Integer of seconds. */
package kd.bos.entity.property;

public class TimeProp extends IntegerProp {
}
