/*
 * Declares an empty class with no fields or methods.
 */
package app.track;

public class TrackConstants {
}
