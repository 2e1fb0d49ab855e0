/*
 * Declares no members of its own; everything comes from TrackConstants.
 */
package app.track;

public class TrackRecord extends TrackConstants {
}
