/*
 * Declares a result type with no fields or methods, so its instances carry no data.
 */
package kd.imc.rim.common.billmatch.model;

public class MatchResultDTO {
}
