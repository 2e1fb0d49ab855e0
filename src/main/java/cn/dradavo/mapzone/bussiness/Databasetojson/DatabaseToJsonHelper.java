/*
 * Declares an empty helper class with no fields or methods.
 */
package cn.dradavo.mapzone.bussiness.Databasetojson;

public class DatabaseToJsonHelper {
}
